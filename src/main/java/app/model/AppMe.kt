/*
 * Turns the current user's JSON payload into an immutable profile. Flat fields are read directly,
 * and each nested section (real name, level, entitlements, new-user reward, today's reading, risk,
 * channel identity, support) goes to that type's own parser. Two derived views sit on top: a
 * masked phone number and a check of whether the account is recent.
 */
package app.model

import app.util.DateFormatter
import org.json.JSONObject

/** 当前用户资料 */
data class AppMe(
    val id: String,
    val phone: String?,
    val nickname: String,
    val avatarUrl: String?,
    val status: String,
    val isGuest: Boolean,
    val realName: MeRealName,
    val inviteCode: String?,
    val inviteAppliedAt: String?,
    val createdAt: String?,
    val level: MeLevel?,
    val entitlements: Map<String, Boolean>,
    val newUserReward: NewUserReward?,
    val readToday: ReadToday?,
    val risk: MeRisk,
    val userNo: String?,
    val channelIdentity: ChannelIdentity?,
    val support: Support,
) {
    companion object {
        /**
         * Alias of fromJson; both accept a null object.
         */
        fun parse(json: JSONObject?): AppMe = fromJson(json)
        /**
         * An absent id or status becomes an empty string and an absent nickname becomes "游客".
         * is_guest is read with true as its fallback, so a sparse payload reads as a guest.
         */
        fun fromJson(json: JSONObject?): AppMe = AppMe(
            id = JsonFields.readString(json, "id").orEmpty(),
            phone = JsonFields.readOptionalString(json, "phone"),
            nickname = JsonFields.readOptionalString(json, "nickname") ?: "游客",
            avatarUrl = JsonFields.readOptionalString(json, "avatar_url"),
            status = JsonFields.readString(json, "status").orEmpty(),
            isGuest = JsonFields.readBoolean(json, "is_guest", true),
            inviteCode = JsonFields.readOptionalString(json, "invite_code"),
            inviteAppliedAt = JsonFields.readOptionalString(json, "invite_applied_at"),
            realName = MeRealName.from(JsonFields.readObject(json, "real_name")),
            createdAt = JsonFields.readOptionalString(json, "created_at"),
            level = MeLevel.from(JsonFields.readObject(json, "level")),
            entitlements = JsonFields.toStringBooleanMap(JsonFields.readObject(json, "entitlements")),
            newUserReward = NewUserReward.from(JsonFields.readObject(json, "new_user_reward")),
            readToday = ReadToday.parser.from(JsonFields.readObject(json, "read_today")),
            risk = MeRisk.from(JsonFields.readObject(json, "risk")),
            userNo = JsonFields.readOptionalString(json, "user_no"),
            channelIdentity = ChannelIdentity.from(JsonFields.readObject(json, "channel_identity")),
            support = Support.parser.from(JsonFields.readObject(json, "support")),
        )
    }

    /** 抹位后的手机号（非 11 位或无则 null） */
    val maskedPhone: String?
        get() = phone?.takeIf { it.length == 11 }?.let { "${it.take(3)}****${it.takeLast(4)}" }

    /** 注册时间是否在最近 days 天内（按毫秒计算，创建时间晚于当前时间则为 false） */
    fun isCreatedWithinDays(days: Int, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // A zero or negative window always answers false.
        if (days <= 0) return false
        // If createdAt is null or DateFormatter cannot parse it, the answer is false.
        val createdMillis = DateFormatter.parseInstant(createdAt)?.toEpochMilli() ?: return false
        // The window is half-open. With days = 3 the limit is 259,200,000 ms, so an account 2 days
        // old (172,800,000 ms) passes, one exactly 3 days old fails, and a future createdAt fails
        // the first test. The L suffix keeps the product in Long.
        return nowMillis >= createdMillis && nowMillis - createdMillis < days * 86400000L
    }
}
