package app.nav

import app.ui.task.RewardViewModel

/**
 * A callable wrapper so refresh can be passed as a () -> Unit callback.
 */
class RefreshReference(private val receiver: RewardViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
