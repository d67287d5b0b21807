package app.nav

import app.ui.task.RewardViewModel

/**
 * A callable wrapper so loadMore can be passed as a () -> Unit callback.
 */
class LoadMoreReference(private val receiver: RewardViewModel) : () -> Unit {
    override fun invoke() {
        receiver.loadMore()
    }
}
