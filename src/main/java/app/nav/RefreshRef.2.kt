/*
 * Function object whose every invocation calls refresh on the wrapped view model.
 */
package app.nav

import app.ui.discover.FeedViewModel

internal class RefreshRef(
  private val receiver: FeedViewModel,
) : () -> Unit {
  override fun invoke() = receiver.refresh()
}
