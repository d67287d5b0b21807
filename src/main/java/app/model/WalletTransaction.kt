/*
 * Models one wallet ledger entry parsed from JSON. It holds a type, a reason code, an amount and
 * the resulting balance. reasonLabel maps reason codes to fixed display text, and isCredit
 * separates credits from every other type.
 */
package app.model

import app.config.AppConfig
import org.json.JSONObject

data class WalletTransaction(
    val id: String,
    val type: String,
    val reason: String,
    val amount: Int,
    val balanceAfter: Int,
    val createdAt: String?,
    val remark: String?,
) {
    /**
     * An unrecognized reason gets a generic label built from AppConfig.brandName. This includes
     * the empty string that a null reason lookup becomes.
     */
    val reasonLabel: String
        get() = when (reason) {
            "SIGN_IN_REWARD" -> "签到奖励"
            "READ_REWARD" -> "阅读奖励"
            "TASK_REWARD" -> "任务奖励"
            "REGISTER_REWARD" -> "新人奖励"
            "INVITE_REWARD" -> "邀请奖励"
            "SHOP_EXCHANGE" -> "好物兑换"
            "SHOP_REFUND" -> "兑换退回"
            "COUPON_REWARD" -> "优惠券使用奖励"
            "ADJUST" -> "平台调整"
            "MARKETING_BONUS" -> "运营奖励"
            "FAMILY_TRANSFER_OUT" -> "收入划入家庭"
            "FAMILY_EXTRACT_IN" -> "家庭提取"
            "CHANNEL_REBATE" -> "渠道返佣"
            "REGION_REBATE" -> "区域返佣"
            else -> "${AppConfig.brandName}变动"
        }

    /**
     * Matching is exact and case-sensitive. An empty type or any other value counts as not a
     * credit.
     */
    val isCredit: Boolean
        get() = type == "CREDIT"

    companion object {
        /**
         * id, type and reason become empty strings when the lookup gives null. amount and
         * balance_after fall back to 0 through optIntOrDefault.
         */
        fun fromJson(json: JSONObject): WalletTransaction {
            return WalletTransaction(
                id = JsonUtils.optStringValue(json, "id").orEmpty(),
                type = JsonUtils.optStringValue(json, "type").orEmpty(),
                reason = JsonUtils.optStringValue(json, "reason").orEmpty(),
                amount = JsonUtils.optIntOrDefault(json, "amount", 0),
                balanceAfter = JsonUtils.optIntOrDefault(json, "balance_after", 0),
                createdAt = JsonUtils.optNonBlankString(json, "created_at"),
                remark = JsonUtils.optNonBlankString(json, "remark")
            )
        }
    }
}
