/*
 * Maps reward status codes to Chinese labels. PENDING gets a different label when pending is true,
 * and unknown codes are returned unchanged.
 */
package app.model

fun localizeStatus(status: String, pending: Boolean = false): String {
    return when (status) {
        "PENDING" -> if (pending) "待审核" else "待确认"
        "SETTLED" -> "第三方已结算"
        "CLAIMED" -> "已领取"
        "PAID" -> "已发放"
        "USED" -> "已使用"
        "REJECTED" -> "已驳回"
        "CANCELLED" -> "已撤销"
        "NOT_REQUIRED" -> "无需奖励"
        else -> status
    }
}
