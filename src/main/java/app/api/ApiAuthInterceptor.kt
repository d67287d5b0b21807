package app.api

import app.invite2.AdSession
import okhttp3.Interceptor
import okhttp3.Response

/** Tag ApiClient puts on each request: the session token the request was built for. */
class BindWechatState(val generation: String)

/**
 * Sends the token as "Authorization: Bearer <token>". It is the token of the request's tag, so
 * the header matches the snapshot ApiClient compares against; a blank token sends no header.
 */
class ApiAuthInterceptor(private val session: AdSession) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = request.tag(BindWechatState::class.java)?.generation ?: session.authToken()
        if (token.isBlank()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
