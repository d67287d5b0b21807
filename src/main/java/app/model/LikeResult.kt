/*
 * Reads a like or unlike response into the liked flag and the count.
 */
package app.model

import app.model.JsonHelper.optIntOrDefault
import app.model.JsonHelper.optBooleanOrDefault
import org.json.JSONObject

/**
 * 点赞 / 取消赞响应：当前用户是否已点赞以及累计点赞数。
 */
data class LikeResult(
    val liked: Boolean,
    val likeCount: Int,
) {
    class Parser {
        fun parse(json: JSONObject): LikeResult = LikeResult(
            liked = json.optBooleanOrDefault("liked", false),
            likeCount = json.optIntOrDefault("like_count", 0),
        )
    }

    companion object {
        /**
         * A null response is replaced by an empty object, giving liked false and likeCount 0
         * instead of failing.
         */
        fun fromJson(json: JSONObject?): LikeResult = parser.parse(json ?: JSONObject())
        val parser = Parser()
    }
}
