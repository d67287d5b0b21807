package app.nav

import app.ui.task.CheckInViewModel

/**
 * A null type is passed unchanged to selectType. Instances compare by identity.
 */
private class FeedSelectTypeRef(private val receiver: CheckInViewModel) : (String?) -> Unit {
    override fun invoke(type: String?): Unit = receiver.selectCategory(type)
}
