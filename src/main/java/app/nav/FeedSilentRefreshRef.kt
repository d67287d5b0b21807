/*
 * A no-argument function object that calls silentRefresh on the wrapped FeedViewModel2.
 */
package app.nav

import app.ui.task.FeedViewModel2
import app.ui.task.silentRefresh

private class FeedSilentRefreshRef(private val receiver: FeedViewModel2) : () -> Unit {
    override fun invoke() = receiver.silentRefresh()
}
