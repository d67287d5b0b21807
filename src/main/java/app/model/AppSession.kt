/*
 * Parses a login session into the access token (an empty string when absent) and the nested user
 * object, which goes to AppUser.fromJson.
 */
package app.model

import org.json.JSONObject

/** 会话 */
data class AppSession(
    val accessToken: String,
    val user: AppUser,
) {
    companion object {
        fun parse(json: JSONObject?): AppSession = fromJson(json)
        fun fromJson(json: JSONObject?): AppSession = AppSession(
            accessToken = JsonFields.readString(json, "access_token").orEmpty(),
            user = AppUser.fromJson(JsonFields.readObject(json, "user")),
        )
    }
}
