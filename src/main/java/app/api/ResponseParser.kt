package app.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Reads the backend's envelope {"code": 0, "message": "...", "data": ...}. Code 0 gives data
 * (JSON null as null); any other code becomes ApiException(code, message). A body that is no
 * envelope fails with -2 and the HTTP status in subCode.
 */
object ResponseParser {
    class Parsed(private val code: Int, private val message: String, private val data: Any?) {
        fun value(): Any? = if (code == 0) data else throw ApiException(code, message)
    }

    fun parse(text: String, httpStatus: Int): Parsed {
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (json == null || !json.has("code")) throw ApiException(-2, "服务响应异常", httpStatus)
        val code = json.optInt("code", -2)
        val message = json.optString("message").takeIf { it.isNotBlank() && code != 0 } ?: if (code == 0) "" else "请求失败（$code）"
        val data = json.opt("data").takeIf { it != JSONObject.NULL }
        return Parsed(code, message, data)
    }
}

/** Only an expired or missing token (10001) is worth a session refresh and one retry. */
object RetryPolicy {
    fun isRetryable(error: ApiException): Boolean = error.code == 10001
}

internal fun String.toJsonRequestBody(): RequestBody = toRequestBody("application/json; charset=utf-8".toMediaType())
