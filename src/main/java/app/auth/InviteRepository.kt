/*
 * Wraps the invite endpoints of ApiClient, turning each JSON reply into an invite model inside
 * ApiCalls.callSafely; the class keeps no state besides the client.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiCalls
import app.api.ApiClient
import app.model.InviteApplyResult
import app.model.InviteBindResult
import app.model.InviteMe
import app.model.InviteeDetail
import app.model.Page
import org.json.JSONObject

class InviteRepository(private val api: ApiClient) {
    suspend fun getMyInvite(previewSize: Int = 20): Result<InviteMe> = ApiCalls.callSafely {
        val json = api.getJsonObject("/app/invite/me", mapOf("preview_size" to previewSize.toString()))
        InviteMe.fromJson(json)
    }

    suspend fun getInvitees(page: Int, pageSize: Int): Result<Page<InviteeDetail>> = ApiCalls.callSafely {
        val json = api.getJsonObject("/app/invite/invitees", mapOf("page" to page.toString(), "page_size" to pageSize.toString()))
        // Invitees in this paged list are parsed with withStages = true.
        Page.fromJson(json) { item -> InviteeDetail.fromJson(item, withStages = true) }
    }

    suspend fun applyInvite(): Result<InviteApplyResult> = ApiCalls.callSafely {
        val json = api.postEmptyDefaults("/app/invite/apply")
        // A reply that is not a JSONObject reaches the parser as null, so the parser decides what
        // an empty or unexpected reply becomes.
        InviteApplyResult.parser.parse(json as? JSONObject)
    }

    suspend fun bindInviteCode(code: String): Result<InviteBindResult> = ApiCalls.callSafely {
        val json = JSONObject().put("code", code)
        val response = api.post("/app/invite/bind", json)
        // Unlike applyInvite, this uses api.post with a body, and its response gets the same
        // null-on-non-object cast before parsing.
        InviteBindResult.parser.parse(response as? JSONObject)
    }

    /**
     * Same call as getMyInvite with its default preview size of 20.
     */
    suspend fun stats() = getMyInvite()
}
