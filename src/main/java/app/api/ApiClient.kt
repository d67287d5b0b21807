/*
 * Sends JSON requests over OkHttp, turns the responses into values through ResponseParser, and
 * stops a result from being used if the session's token or account changed during the call. Every
 * verb method ends in sendRequest. sendRequest records the token (the "generation") and the
 * account, then runs executeRequest. On an ApiException it does one of three things: maps the
 * error to -4, reports code 20010 to accountInvalidHandler, or calls refreshHandler once and
 * retries. executeRequest compares the token with the generation before sending, after reading the
 * body, and after leaving the IO dispatcher.
 */
package app.api

import app.config.AppConfig
import app.invite2.AdSession
import app.model.JsonHelper
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApiClient(
    private val session: AdSession,
    client: OkHttpClient? = null
) {
    /**
     * Receives the token the failed request used. While this is null, no refresh or retry is
     * attempted.
     */
    var refreshHandler: (suspend (String?) -> Unit)? = null
    var accountInvalidHandler: ((String) -> Unit)? = null
    /**
     * An injected client is used as is, so the auth interceptor and these timeouts apply only to
     * the default client.
     */
    private val client: OkHttpClient = client ?: OkHttpClient.Builder()
        .addInterceptor(ApiAuthInterceptor(session))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun getJsonObject(path: String, params: Map<String, String?> = emptyMap()): JSONObject? =
        get(path, params) as? JSONObject

    /**
     * A result that is not a JSONArray reaches toJsonObjectList as null.
     */
    suspend fun getArray(path: String, params: Map<String, String?> = emptyMap()): List<JSONObject> =
        JsonHelper.toJsonObjectList(get(path, params) as? JSONArray)

    suspend fun get(path: String, params: Map<String, String?> = emptyMap()): Any? =
        sendRequest("GET", path, params, null, emptyMap())

    suspend fun postForJsonObject(path: String, body: JSONObject?, headers: Map<String, String> = emptyMap()): JSONObject? =
        post(path, body, headers) as? JSONObject

    suspend fun post(path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): Any? =
        sendRequest("POST", path, emptyMap(), body, headers)

    /**
     * Sends an empty JSON object as the body, not a missing body.
     */
    suspend fun postEmpty(path: String, headers: Map<String, String> = emptyMap()): Any? =
        sendRequest("POST", path, emptyMap(), JSONObject(), headers)

    suspend fun patch(path: String, body: JSONObject?): Any? =
        sendRequest("PATCH", path, emptyMap(), body, emptyMap())

    suspend fun put(path: String, body: JSONObject?): Any? =
        sendRequest("PUT", path, emptyMap(), body, emptyMap())

    suspend fun delete(path: String): Any? =
        sendRequest("DELETE", path, emptyMap(), null, emptyMap())

    // The same requests under the names the repositories call them by.
    suspend fun getJsonObjectWithQuery(path: String, params: Map<String, String?> = emptyMap()) = getJsonObject(path, params)
    suspend fun getJsonObjectWithParams(path: String, params: Map<String, String?> = emptyMap()) = getJsonObject(path, params)
    suspend fun fetchJson(path: String, params: Map<String, String?> = emptyMap()) = getJsonObject(path, params)
    /**
     * Throws IllegalArgumentException when the response is not a JSONObject. callSafely turns that
     * into a -3 Failure.
     */
    suspend fun getRequiredJsonObject(path: String, params: Map<String, String?> = emptyMap()): JSONObject =
        requireNotNull(getJsonObject(path, params))
    suspend fun getArrayDefaults(path: String, params: Map<String, String?> = emptyMap()) = getArray(path, params)
    suspend fun postEmptyDefaults(path: String, headers: Map<String, String> = emptyMap()) = postEmpty(path, headers)
    suspend fun postJsonObject(path: String, body: JSONObject?, headers: Map<String, String> = emptyMap()) =
        postForJsonObject(path, body, headers)

    /**
     * The path is joined to baseUrl by plain string concatenation, and an unparsable result throws
     * -1. Null or blank values are dropped: {page=2, q=""} adds only page=2.
     */
    fun buildUrl(path: String, params: Map<String, String?>): String {
        val parsed = (AppConfig.instance.baseUrl + path).toHttpUrlOrNull() ?: throw ApiException(-1, "接口地址非法")
        val builder = parsed.newBuilder()
        params.forEach { (key, value) ->
            if (!value.isNullOrBlank()) builder.addQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    private suspend fun sendRequest(
        method: String,
        path: String,
        params: Map<String, String?>,
        body: JSONObject?,
        headers: Map<String, String>
    ): Any? {
        // These snapshots identify the session the request started under.
        val generation = session.authToken()
        val account = session.accountId()
        return try {
            executeRequest(method, path, params, body, headers, generation)
        } catch (e: ApiException) {
            // The account or token changed while the request was running
            if (session.accountId() != account || (session.authToken() != generation && !RetryPolicy.isRetryable(e))) {
                throw ApiException(-4, "账户状态已更新，请重试")
            }
            // Code 20010 is reported to the handler and rethrown, and is never retried.
            if (e.code == 20010) {
                accountInvalidHandler?.invoke(e.message)
                throw e
            }
            val handler = refreshHandler
            // Paths under /app/auth/ are never refreshed and retried.
            if (!RetryPolicy.isRetryable(e) || path.startsWith("/app/auth/") || handler == null) {
                throw e
            }
            // Refresh once, then retry with the new token
            handler(generation)
            // The retry uses whatever token the refresh left in the session.
            val retryGeneration = session.authToken()
            if (session.accountId() != account) {
                throw ApiException(-4, "账户状态已更新，请重新确认操作")
            }
            // Errors from this second attempt are not caught here, so there is at most one retry.
            executeRequest(method, path, params, body, headers, retryGeneration)
        }
    }

    private suspend fun executeRequest(
        method: String,
        path: String,
        params: Map<String, String?>,
        body: JSONObject?,
        headers: Map<String, String>,
        generation: String
    ): Any? {
        val value = withContext(Dispatchers.IO) {
            // Checked before any network work, so a stale generation never sends a request.
            if (session.authToken() != generation) throw ApiException(-4, "账户状态已更新，请重试")
            val builder = Request.Builder()
                .url(buildUrl(path, params))
                .tag(BindWechatState::class.java, BindWechatState(generation))
            headers.forEach { (name, value) -> builder.header(name, value) }
            // Any method other than GET, DELETE, PUT or PATCH is sent as POST. A null body becomes
            // {}.
            when (method) {
                "GET" -> builder.get()
                "DELETE" -> builder.delete()
                "PUT" -> builder.put((body ?: JSONObject()).toString().toJsonRequestBody())
                "PATCH" -> builder.patch((body ?: JSONObject()).toString().toJsonRequestBody())
                else -> builder.post((body ?: JSONObject()).toString().toJsonRequestBody())
            }
            // Any failure to execute the call becomes code -1, using the exception message if
            // present.
            val response = try {
                client.newCall(builder.build()).execute()
            } catch (e: Exception) {
                throw ApiException(-1, e.message ?: "网络请求失败")
            }
            // use closes the response even when parsing or a check below throws.
            response.use { httpResponse ->
                val text = try {
                    httpResponse.body?.string().orEmpty()
                } catch (e: Exception) {
                    throw ApiException(-1, e.message ?: "网络请求失败")
                }
                // Checked after the body is read, so a response that arrived after a token change
                // is discarded.
                if (session.authToken() != generation) throw ApiException(-4, "账户状态已更新，请重试")
                // Any 5xx status fails with -2 and the HTTP code as subCode, without parsing the
                // body. Other statuses go to ResponseParser together with the code.
                if (httpResponse.code >= 500) throw ApiException(-2, "服务暂时不可用", httpResponse.code)
                ResponseParser.parse(text, httpResponse.code).value()
            }
        }
        // Checked once more after returning from Dispatchers.IO, since the token may change during
        // the switch.
        if (session.authToken() != generation) throw ApiException(-4, "账户状态已更新，请重试")
        return value
    }

    suspend fun getJson(path: String) = getJsonObject(path)
}
