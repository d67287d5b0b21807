/*
 * Filters a JSON event flow down to invite-income and feedback-reply notifications and shows them
 * as batched messages. Matching events go into a shared list. One delayed coroutine, held in a
 * shared job reference, empties that list once the revocation list's notice delay has passed.
 */
package app.nav

import app.bootstrap.SdkHost
import app.config.AppConfig
import app.ui.components.AppMessageState
import app.ui.components.formatCompactInt
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class NotificationCollector(
    private val events: MutableList<JSONObject>,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val sdkHost: SdkHost,
    private val messageState: AppMessageState,
) : FlowCollector<JSONObject> {
    override suspend fun emit(json: JSONObject) {
        if (json.optString("type") in setOf("invite.income", "feedback.reply")) {
            events.add(json)
            // A null reference or a finished job starts a new batch timer; otherwise the event
            // just joins the pending batch.
            if (jobRef.element?.isActive != true) {
                // Events arriving during the delay are shown together as one message
                jobRef.element = scope.launch {
                    delay(sdkHost.revocationList.noticeDelayMillis())
                    val toShow = events.toList()
                    events.clear()
                    // For example, three events arriving within one delay produce a single message
                    // carrying the count 3.
                    if (toShow.size > 1) {
                        messageState.show("收到 ${toShow.size} 条新通知，可在消息中心查看")
                    } else toShow.firstOrNull()?.let { first ->
                        val p = first.optJSONObject("payload")
                        // For a single invite event, the message shows the nickname, the source
                        // and the compact-formatted amount, or a dash when there is no payload.
                        val msg = if (first.optString("type") == "invite.income") {
                            "${p?.optString("nickname")} 通过${p?.optString("source")}收入 ${p?.let { formatCompactInt(it.optInt("amount")) } ?: "—"} ${AppConfig.instance.brandName}"
                        } else "收到新的客服回复"
                        messageState.show(msg)
                    }
                }
            }
        }
    }
}
