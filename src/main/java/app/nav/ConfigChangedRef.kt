/*
 * Function object whose every invocation calls configurationChanged on the wrapped view model.
 */
package app.nav

import app.ui.discover.FeedViewModel

internal class ConfigChangedRef(
  private val receiver: FeedViewModel,
) : () -> Unit {
  override fun invoke() = receiver.configurationChanged()
}
