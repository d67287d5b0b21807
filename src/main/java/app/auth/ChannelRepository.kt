/*
 * Wraps the channel endpoints of ApiClient in suspend calls that each run inside callSafely and
 * return a Result. Reads parse JSON into channel models, with paged lists going through
 * Page.parse, and the two leader writes send ChannelRates as JSON. No state is kept beyond the
 * client, so calls may come in any order, and the fetch functions forward to the get ones.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiClient
import app.api.callSafely
import app.model.ChannelCommission
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.ChannelProfile
import app.model.ChannelRates
import app.model.JsonHelper
import app.model.Page

class ChannelRepository(private val api: ApiClient) {

    // GET /app/channel/me
    suspend fun getMe(): Result<ChannelProfile?> = callSafely {
        ChannelProfile.parser.parse(api.getJsonObject("/app/channel/me"))
    }

    // GET /app/channel/tree, flattened to the leaders of every node
    suspend fun getTree(): Result<List<ChannelLeader>> = callSafely {
        // Only the leaders of each node are returned, concatenated in node order, so nodes with 2
        // and 3 leaders give a list of 5.
        api.getArrayDefaults("/app/channel/tree").flatMap { node ->
            JsonHelper.optJsonObjectList(node, "leaders").map { ChannelLeader.parse(it) }
        }
    }

    // GET /app/channel/members (paginated); a blank search is not sent
    suspend fun getMembers(page: Int, leaderId: String?, search: String): Result<Page<ChannelMember>> = callSafely {
        // A search of only spaces maps to a null q, as a null leaderId does, and the page number
        // is sent as text.
        api.getJsonObjectWithParams(
            "/app/channel/members",
            mapOf("page" to page.toString(), "leader_id" to leaderId, "q" to if (search.isBlank()) null else search)
        )
            .let { Page.parse(it, ChannelMember::from) }
    }

    // GET /app/channel/commissions (paginated)
    suspend fun getCommissions(page: Int): Result<Page<ChannelCommission>> = callSafely {
        api.getJsonObjectWithParams("/app/channel/commissions", mapOf("page" to page.toString()))
            .let { Page.parse(it, ChannelCommission::from) }
    }

    // POST /app/channel/leaders (add user as leader)
    suspend fun addLeader(userId: String, rates: ChannelRates): Result<Unit> = callSafely {
        // The user_id is put into the rates JSON, so one body carries both the rates and the user.
        api.post("/app/channel/leaders", rates.toJson().put("user_id", userId))
    }

    // PUT /app/channel/leaders/{id}/rates
    suspend fun updateLeaderRates(leaderUserId: String, rates: ChannelRates): Result<Unit> = callSafely {
        api.put("/app/channel/leaders/$leaderUserId/rates", rates.toJson())
    }

    suspend fun fetchMe() = getMe()
    suspend fun fetchLeaderTree() = getTree()
    suspend fun fetchMembers(page: Int, leaderId: String?, search: String) = getMembers(page, leaderId, search)
    suspend fun fetchCommissions(page: Int) = getCommissions(page)
}
