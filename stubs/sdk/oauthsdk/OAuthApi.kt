// Stand-in for the WeChat sign-in SDK (a sign-in service that can't be had here). It opens no app: every auth
// request is answered on the main thread with errCode 0 and a code that stays the same on one install, which
// the backend stand-in exchanges at POST /app/wechat/bind. Only the members app.wechat.WechatAuth calls.
package oauthsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class OAuthApi(context: Context) {
    private val prefs = context.getSharedPreferences("oauth-sdk", Context.MODE_PRIVATE)

    /** No WeChat app runs beside the stand-in. */
    fun isAppInstalled(): Boolean = false

    fun sendAuth(scope: String, state: String, onResp: (errCode: Int, code: String?) -> Unit): Boolean {
        val installId = prefs.getString("install_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }
        Handler(Looper.getMainLooper()).post { onResp(0, "mock_$installId") }
        return true
    }
}
