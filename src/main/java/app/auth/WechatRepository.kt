/*
 * Wraps the WeChat binding endpoint: POST binds with a code, GET reads the status and DELETE
 * unbinds, each inside ApiCalls.callSafely returning a parsed Result.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiCalls
import app.api.ApiClient
import app.model.WechatBinding
import app.model.WechatBindResult
import org.json.JSONObject

class WechatRepository(private val api: ApiClient) {
    suspend fun bindWechat(code: String): Result<WechatBindResult> = ApiCalls.callSafely {
        // The as? cast passes null to fromJson when the response is not a JSONObject.
        WechatBindResult.fromJson(api.post("/app/wechat/bind", JSONObject().put("code", code)) as? JSONObject)
    }

    suspend fun fetchWechatStatus(): Result<WechatBinding> = ApiCalls.callSafely {
        WechatBinding.fromJson(api.getJsonObject("/app/wechat/bind"))
    }

    suspend fun unbindWechat(): Result<WechatBinding> = ApiCalls.callSafely {
        WechatBinding.fromJson(api.delete("/app/wechat/bind") as? JSONObject)
    }

    /**
     * Alias that delegates to fetchWechatStatus.
     */
    suspend fun fetchWechatBinding() = fetchWechatStatus()
}
