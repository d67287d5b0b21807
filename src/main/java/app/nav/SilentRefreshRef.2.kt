/*
 * Function object whose every invocation calls silentRefresh on the wrapped view model.
 */
package app.nav

import app.ui.discover.FeedViewModel

internal class SilentRefreshRef(
  private val receiver: FeedViewModel,
) : () -> Unit {
  override fun invoke() = receiver.silentRefresh()
}
