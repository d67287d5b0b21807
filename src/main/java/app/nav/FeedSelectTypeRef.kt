/*
 * A function object that passes a nullable type string to selectType on the wrapped
 * FeedViewModel2.
 */
package app.nav

import app.ui.task.FeedViewModel2
import app.ui.task.selectType

private class FeedSelectTypeRef(private val receiver: FeedViewModel2) : (String?) -> Unit {
    override fun invoke(type: String?): Unit = receiver.selectType(type)
}
