package app.wechat

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.login.LoginEvent
import app.login.WechatAuthState
import app.model.WechatClientConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import oauthsdk.OAuthApi
import java.util.UUID

/**
 * The app's WeChat OAuth client. startAuth() asks for a code to bind, authState() for a code to log
 * in; the answer comes back on events() as BindEvent.Code or LoginEvent.Response. The switches come
 * from the client config's "wechat" block, handed in through configure().
 */
class WechatAuth(context: Context) {
    private val api = OAuthApi(context)
    @Volatile private var config: WechatClientConfig = WechatClientConfig.DEFAULT
    private val events = MutableSharedFlow<Any>(extraBufferCapacity = 8)

    // A request is out; the app was left after it; the app came back with no answer yet.
    @Volatile private var pending = false
    @Volatile private var away = false
    @Volatile private var returned = false
    // The request in flight, with the answer it expects; an answer to an older request is dropped.
    @Volatile private var request = 0
    @Volatile private var answerOf: ((Int, String?) -> Any)? = null

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) { if (pending) away = true }
            override fun onActivityResumed(activity: Activity) {
                if (!pending || !away) return
                // Back in the app with no answer: the user left WeChat without authorizing. The
                // request ends as cancelled (errCode -2), and hasReturned() stays true until a code
                // arrives, so the login screen offers its mock confirm next.
                returned = true
                pending = false
                away = false
                val answer = answerOf ?: return
                request++
                events.tryEmit(answer(ERR_USER_CANCEL, null))
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun configure(config: WechatClientConfig) {
        this.config = config
    }

    fun isOauthEnabled(): Boolean = config.oauthEnabled

    fun isEnabled(): Boolean = isOauthEnabled()

    fun isWeChatInstalled(): Boolean = api.isAppInstalled()

    fun events(): Flow<Any> = events

    /** Starts an authorization whose answer is a [BindEvent.Code]. */
    fun startAuth(): WechatAuthResult = launch { code, token -> BindEvent.Code(code, token) }

    /** Starts an authorization whose answer is a [LoginEvent.Response]. */
    fun authState(): WechatAuthState = when (val result = launch { code, token -> LoginEvent.Response(code, token) }) {
        WechatAuthResult.Redirected -> WechatAuthState.Launched
        is WechatAuthResult.Failed -> WechatAuthState.Failed(result.message)
    }

    fun hasReturned(): Boolean = returned

    /** The answer is taken: forgets the request and the return. */
    fun acknowledge() {
        pending = false
        away = false
        returned = false
    }

    /** Ends the request in flight; a return without a code is still remembered (see hasReturned). */
    fun reset() {
        pending = false
        away = false
    }

    private fun launch(answer: (Int, String?) -> Any): WechatAuthResult {
        if (!isOauthEnabled()) return WechatAuthResult.Failed("微信登录暂未开通，请稍后再试")
        pending = true
        away = false
        answerOf = answer
        val id = ++request
        val sent = api.sendAuth(config.oauthScope, UUID.randomUUID().toString()) { code, token ->
            if (id == request) {
                pending = false
                away = false
                if (code == 0) returned = false
                events.tryEmit(answer(code, token))
            }
        }
        if (!sent) {
            acknowledge()
            return WechatAuthResult.Failed("无法打开微信授权，请稍后重试")
        }
        return WechatAuthResult.Redirected
    }

    private companion object {
        const val ERR_USER_CANCEL = -2
    }
}
