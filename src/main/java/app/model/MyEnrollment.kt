/*
 * Parses an enrollment record and maps its status code to a Chinese display label.
 */
package app.model

import org.json.JSONObject

data class MyEnrollment(
    val id: String,
    val status: String,
    val rejectReason: String?,
    val rewardAmount: Int?,
) {
    /**
     * Codes are matched exactly and case-sensitively; any unlisted or missing status falls to the
     * default else label.
     */
    val statusLabel: String
        get() = when (status) {
            "APPROVED" -> "验收已通过"
            "SUBMITTED" -> "已提交·等待验收"
            "RETURNED" -> "待补充材料"
            "REJECTED" -> "未通过"
            "CANCELED" -> "已取消"
            "EXPIRED" -> "已过期"
            "ENROLLED" -> "报名资格有效"
            "PENDING_REVIEW" -> "待报名审核"
            "ENROLLMENT_REJECTED" -> "报名未通过"
            "ABANDONED" -> "已放弃执行"
            "IN_PROGRESS" -> "执行中"
            else -> "进行中"
        }

    companion object {
        fun fromJson(json: JSONObject): MyEnrollment = parse(json)
        /**
         * The reason key feeds rejectReason, and rewardAmount stays nullable instead of defaulting
         * to a number.
         */
        fun parse(json: JSONObject) = MyEnrollment(
            id = JsonUtils.optStringValue(json, "id") ?: "",
            status = JsonUtils.optStringValue(json, "status") ?: "",
            rejectReason = JsonUtils.optNonBlankString(json, "reason"),
            rewardAmount = JsonUtils.optInteger(json, "reward_amount"),
        )
    }
}
