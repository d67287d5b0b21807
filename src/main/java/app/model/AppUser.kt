/*
 * Builds a member identity from a server JSON object, filling each field through the JsonHelper
 * lookups and handing the nested channel identity and support objects to their own parsers.
 */
package app.model

import app.model.JsonHelper.optBooleanOrDefault
import app.model.JsonHelper.optNonBlankString
import app.model.JsonHelper.optObject
import app.model.JsonHelper.optStringValue
import org.json.JSONObject

/** 会员身份. */
data class AppUser(
    val id: String,
    val phone: String?,
    val nickname: String,
    val avatarUrl: String?,
    val inviteCode: String?,
    val status: String,
    val isGuest: Boolean,
    val createdAt: String?,
    /** 人可读会员编号. */
    val userNo: String?,
    /** 渠道身份（可空）. */
    val channelIdentity: ChannelIdentity?,
    val support: Platform
) {
    companion object {
        /**
         * Gives the same result as parse, so both names share one construction path.
         */
        fun fromJson(d: JSONObject?): AppUser = parse(d)
        /**
         * A missing id or status becomes an empty string, a missing nickname shows 游客, and
         * is_guest defaults to true, so a record without that flag counts as a guest.
         */
        fun parse(d: JSONObject?): AppUser = AppUser(
            id = d.optStringValue("id") ?: "",
            phone = d.optNonBlankString("phone"),
            nickname = d.optNonBlankString("nickname") ?: "游客",
            avatarUrl = d.optNonBlankString("avatar_url"),
            inviteCode = d.optNonBlankString("invite_code"),
            status = d.optStringValue("status") ?: "",
            isGuest = d.optBooleanOrDefault("is_guest", true),
            createdAt = d.optNonBlankString("created_at"),
            userNo = d.optNonBlankString("user_no"),
            channelIdentity = ChannelIdentity.parse(d.optObject("channel_identity")),
            support = Platform.parse(d.optObject("support"))
        )
    }
}
