package app.nav

import app.ui.task.CheckInViewModel

/**
 * It does not override equals, so instances compare by identity. Keep one instance to keep the
 * callback stable.
 */
private class FeedRefreshRef(private val receiver: CheckInViewModel) : () -> Unit {
    override fun invoke() = receiver.startSyncing()
}
