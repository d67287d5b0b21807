// Stand-in for the app's backend: invites (codes, binding, stages, milestones), coupon activities and
// claims, channel management (tree, members, commissions, leaders, rates). Not part of the app.
package stub.backend

import java.time.OffsetDateTime
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the invite, coupon and channel routes, each keeping its state in memory on user
 * objects or local lists. Binding an invite code pays both the new user and the inviter. A credit
 * listener then pays the inviter for each configured stage once, when the invitee's credits other
 * than the registration reward reach that stage's threshold. A coupon claim is recorded once per
 * user and activity, and only while the activity has not ended. Channel routes are open only to
 * active agents and leaders. Another credit listener records a pending commission for a member's
 * leader on task, ad and marketing income. Agents appoint leaders, with rates capped by the
 * agent's own rates.
 */
fun StubBackend.socialRoutes() {
    inviteRoutes()
    couponRoutes()
    channelRoutes()
}

private fun StubBackend.inviteRoutes() {
    val invite = store.seed.getJSONObject("invite")
    fun invitees(userId: String) = store.users.filter { it.optString("inviter_id") == userId }
    fun earned(userId: String) = store.wallet(userId).transactions.filter { it.getString("type") == "CREDIT" && it.getString("reason") != "REGISTER_REWARD" }.sumOf { it.getInt("amount") }
    fun paidStages(invitee: JSONObject): JSONArray = invitee.optJSONArray("paid_stages") ?: JSONArray().also { invitee.put("paid_stages", it) }
    fun paid(invitee: JSONObject, stageNo: Int) = paidStages(invitee).let { a -> (0 until a.length()).any { a.getInt(it) == stageNo } }
    fun stages(invitee: JSONObject) = JSONArray(invite.getJSONArray("stages").objects().map { s ->
        s.copyOf().put("progress", earned(invitee.getString("id")))
            .put("status", if (paid(invitee, s.getInt("stage_no"))) "UNLOCKED" else "LOCKED")
    })
    fun inviteeRow(u: JSONObject): JSONObject {
        val st = stages(u).objects()
        return JSONObject().put("user_id", u.getString("id")).put("nickname", u.optString("nickname")).put("avatar_url", u.optString("avatar_url"))
            .put("is_guest", u.optBoolean("is_guest")).put("joined_at", u.optString("invited_at")).put("earned", earned(u.getString("id")))
            .put("unlocked_amount", st.filter { it.getString("status") == "UNLOCKED" }.sumOf { it.getInt("amount") })
            .put("locked_amount", st.filter { it.getString("status") != "UNLOCKED" }.sumOf { it.getInt("amount") })
            .put("stages", JSONArray(st))
    }
    fun payInviter(invitee: JSONObject, amount: Int, remark: String) {
        val inviterId = invitee.getString("inviter_id")
        store.move(inviterId, amount, "INVITE_REWARD", remark)
        store.notify(inviterId, "邀请收入", "${invitee.optString("nickname")} $remark", "invite.income",
            JSONObject().put("nickname", invitee.optString("nickname")).put("source", "邀请").put("amount", amount))
    }

    // an invitee's income unlocks the inviter's stage rewards, once each
    store.onCredit += { userId, _, reason ->
        val u = store.users.firstOrNull { it.getString("id") == userId }
        if (u != null && u.has("inviter_id") && reason != "INVITE_REWARD") {
            invite.getJSONArray("stages").objects().forEach { s ->
                if (!paid(u, s.getInt("stage_no")) && earned(userId) >= s.getInt("threshold")) {
                    paidStages(u).put(s.getInt("stage_no"))
                    payInviter(u, s.getInt("amount"), "好友达成第 ${s.getInt("stage_no")} 阶段")
                }
            }
        }
    }

    route("GET", "/app/invite/me") {
        if (!store.feature("invite_enabled")) throw ApiError(80000, "邀请活动暂未开放", 404)
        val list = invitees(uid)
        val rows = list.map(::inviteeRow)
        // on the base the app called (its base_url, which its link check compares with); the request URL names the host by its looked-up name
        val base = "${url.scheme}://${headers("Host")}/invite.html".toHttpUrl().newBuilder().addQueryParameter("code", me.optString("invite_code")).build()
        JSONObject().put("code", if (me.has("invite_applied_at")) me.optString("invite_code") else null)
            .put("share_url", base.toString()).put("share_origin", "${base.scheme}://${base.host}:${base.port}")
            .put("bound", me.has("inviter_id")).put("applied_at", me.opt("invite_applied_at"))
            .put("invitee_count", list.size)
            .put("reward_total", store.wallet(uid).transactions.filter { it.getString("reason") == "INVITE_REWARD" }.sumOf { it.getInt("amount") })
            .put("unlocked", rows.sumOf { it.getInt("unlocked_amount") }).put("locked", rows.sumOf { it.getInt("locked_amount") })
            .put("stages", invite.getJSONArray("stages"))
            .put("milestones", JSONArray(invite.getJSONArray("milestones").objects().map { m ->
                m.copyOf().put("reached", list.size >= m.getInt("threshold"))
            }))
            .put("invitees", JSONArray(rows.take(q("preview_size")?.toIntOrNull() ?: 20)))
    }
    route("GET", "/app/invite/invitees") { paged(invitees(uid).map(::inviteeRow)) }
    route("POST", "/app/invite/apply") {
        member()
        if (!me.has("invite_applied_at")) me.put("invite_applied_at", stamp())
        JSONObject().put("code", me.optString("invite_code"))
    }
    route("POST", "/app/invite/bind") {
        val code = str("code")
        if (me.has("inviter_id")) throw refused("已绑定过邀请人")
        val inviter = store.users.firstOrNull { it.optString("invite_code") == code && it.has("invite_applied_at") } ?: throw badRequest("邀请码不存在")
        if (inviter === me) throw refused("不能填写自己的邀请码")
        if (OffsetDateTime.parse(me.getString("created_at")).plusDays(7).isBefore(now())) throw refused("仅新用户可填写邀请码")
        me.put("inviter_id", inviter.getString("id")).put("invited_at", stamp())
        val reward = invite.getInt("new_user_reward_amount")
        store.move(uid, reward, "REGISTER_REWARD", "填写邀请码 $code")
        payInviter(me, invite.getInt("bind_reward_amount"), "接受了你的邀请")
        invite.getJSONArray("milestones").objects().filter { it.getInt("threshold") == invitees(inviter.getString("id")).size }.forEach { m ->
            store.move(inviter.getString("id"), m.getInt("amount"), "INVITE_REWARD", "邀请满 ${m.getInt("threshold")} 人")
        }
        JSONObject().put("inviter_nickname", inviter.optString("nickname")).put("new_user_reward_amount", reward).put("stages", stages(me))
    }
}

private fun StubBackend.couponRoutes() {
    val activities = store.seed.getJSONArray("coupon_activities").objects()
    val claims = mutableListOf<JSONObject>()

    fun activity(call: Call, a: JSONObject): JSONObject {
        val over = OffsetDateTime.parse(a.getString("ends_at")).isBefore(now())
        return a.copyOf().put("can_claim", !over && claims.none { it.getString("owner") == call.uid && it.getString("activity_id") == a.getString("id") })
    }
    fun find(id: String) = activities.firstOrNull { it.getString("id") == id } ?: throw notFound("活动不存在")
    fun out(c: JSONObject) = c.copyOf().apply { remove("owner"); remove("activity_id") }

    route("GET", "/app/coupons/activities") {
        paged(activities.filter { q("category") == null || it.getString("category") == q("category") }.map { activity(this, it) },
            filters = activities.map { it.getString("category") to it.getString("category_label") }.distinct())
    }
    route("GET", "/app/coupons/activities/{id}") { (id) -> activity(this, find(id)) }
    route("POST", "/app/coupons/activities/{id}/claim") { (id) ->
        val a = find(id)
        if (OffsetDateTime.parse(a.getString("ends_at")).isBefore(now())) throw refused("活动已结束")
        if (claims.any { it.getString("owner") == uid && it.getString("activity_id") == id }) throw refused("已领取过该活动")
        if (str("request_id").isEmpty()) throw badRequest("缺少请求编号")
        val claim = JSONObject().put("id", store.nextId("cc")).put("owner", uid).put("activity_id", id)
            .put("snapshot", a.copyOf().put("can_claim", false)).put("status", "CLAIMED").put("orders", JSONArray()).put("created_at", stamp())
        claims += claim
        JSONObject().put("claim_id", claim.getString("id")).put("redirect_url", a.getString("redirect_url"))
    }
    route("GET", "/app/coupons/claims") { paged(claims.filter { it.getString("owner") == uid }.reversed().map(::out)) }
    route("GET", "/app/coupons/claims/{id}") { (id) ->
        out(claims.firstOrNull { it.getString("id") == id && it.getString("owner") == uid } ?: throw notFound("领取记录不存在"))
    }
}

private fun StubBackend.channelRoutes() {
    val commissions = mutableListOf<JSONObject>() // owner = the manager it is paid to
    fun identity(u: JSONObject) = u.optJSONObject("channel_identity") ?: JSONObject().put("role", "MEMBER")
    fun manager(call: Call): JSONObject {
        val id = identity(call.me)
        if (!id.optBoolean("active") || id.optString("role") !in setOf("AGENT", "LEADER")) throw ApiError(80000, "暂无渠道管理权限", 403)
        return id
    }
    fun rates(u: JSONObject) = u.optJSONObject("channel_rates") ?: JSONObject().put("ad_rate_bp", 0).put("task_rate_bp", 0).put("marketing_rate_bp", 0)
    fun leadersOf(agentId: String) = store.users.filter { identity(it).optString("role") == "LEADER" && identity(it).optString("agent_id") == agentId }
    fun membersOf(leaderId: String) = store.users.filter { identity(it).optString("leader_id") == leaderId }
    fun leaderRow(u: JSONObject) = JSONObject().put("id", u.getString("id")).put("user_id", u.getString("id"))
        .put("name", u.optString("nickname")).put("member_count", membersOf(u.getString("id")).size).put("rates", rates(u))
    fun checkRates(call: Call, cap: JSONObject): JSONObject {
        val out = JSONObject()
        listOf("ad_rate_bp", "task_rate_bp", "marketing_rate_bp").forEach { k ->
            val v = call.body.optInt(k, -1)
            if (v !in 0..10000) throw badRequest("比例需在 0-100% 之间")
            if (v > cap.optInt(k, 10000)) throw refused("比例不能高于你自己的比例")
            out.put(k, v)
        }
        return out
    }

    // a member's task, ad and marketing income earns the member's leader a commission
    store.onCredit += { userId, amount, reason ->
        val u = store.users.firstOrNull { it.getString("id") == userId }
        val leader = u?.let { identity(it).optString("leader_id") }?.takeIf { it.isNotEmpty() }?.let { id -> store.users.firstOrNull { it.getString("id") == id } }
        val category = mapOf("TASK_REWARD" to "TASK", "AD_REWARD" to "AD", "MARKETING_BONUS" to "MARKETING")[reason]
        if (leader != null && category != null) {
            val cut = amount * rates(leader).optInt("${category.lowercase()}_rate_bp") / 10000
            if (cut > 0) commissions.add(0, JSONObject().put("id", store.nextId("cm")).put("owner", leader.getString("id"))
                .put("member_user_id", userId).put("category", category).put("amount", cut).put("status", "PENDING").put("created_at", stamp()))
        }
    }

    route("GET", "/app/channel/me") {
        val id = manager(this)
        val mine = commissions.filter { it.getString("owner") == uid }
        JSONObject().put("role", id.getString("role")).put("name", me.optString("nickname"))
            .put("member_count", if (id.getString("role") == "AGENT") leadersOf(uid).sumOf { membersOf(it.getString("id")).size } else membersOf(uid).size)
            .put("rates", rates(me)).put("pending_amount", mine.filter { it.getString("status") == "PENDING" }.sumOf { it.getInt("amount") })
            .put("paid_amount", mine.filter { it.getString("status") == "PAID" }.sumOf { it.getInt("amount") })
    }
    route("GET", "/app/channel/tree") {
        val id = manager(this)
        val leaders = if (id.getString("role") == "AGENT") leadersOf(uid) else listOf(me)
        listOf(JSONObject().put("id", uid).put("name", me.optString("nickname")).put("leaders", JSONArray(leaders.map(::leaderRow))))
    }
    route("GET", "/app/channel/members") {
        val id = manager(this)
        val leaderId = q("leader_id")
        if (id.getString("role") == "LEADER" && leaderId != null && leaderId != uid) throw ApiError(80000, "暂无渠道管理权限", 403)
        if (id.getString("role") == "AGENT" && leaderId != null && leadersOf(uid).none { it.getString("id") == leaderId }) throw notFound("团长不存在")
        val query = q("q")
        val scope = when {
            leaderId != null -> membersOf(leaderId)
            id.getString("role") == "AGENT" -> store.users.filter { it !== me && identity(it).optString("agent_id") == uid }
            else -> membersOf(uid)
        }
        val list = scope.filter { query == null || it.optString("nickname").contains(query) || it.optString("phone").contains(query) || it.optString("user_no").contains(query) }
        paged(list.map { u ->
            val earned = store.wallet(u.getString("id")).transactions.filter { it.getString("type") == "CREDIT" }
            JSONObject().put("user_id", u.getString("id")).put("user_no", u.optString("user_no")).put("user_nickname", u.optString("nickname"))
                .put("user_phone", u.opt("phone")).put("role", identity(u).optString("role", "MEMBER")).put("created_at", u.opt("created_at"))
                .put("user_avatar_url", u.opt("avatar_url"))
                .put("today_earned", store.summary(u.getString("id")).getInt("today_earned")).put("total_earned", earned.sumOf { it.getInt("amount") })
                .put("commission_amount", commissions.filter { it.getString("member_user_id") == u.getString("id") }.sumOf { it.getInt("amount") })
                .put("can_promote", id.getString("role") == "AGENT" && identity(u).optString("role", "MEMBER") == "MEMBER")
        })
    }
    route("GET", "/app/channel/commissions") {
        manager(this)
        paged(commissions.filter { it.getString("owner") == uid }.map { it.copyOf().apply { remove("owner") } })
    }
    route("POST", "/app/channel/leaders") {
        val id = manager(this)
        if (id.getString("role") != "AGENT") throw refused("只有代理可以添加团长")
        val u = store.users.firstOrNull { it.getString("id") == str("user_id") } ?: throw notFound("用户不存在")
        if (identity(u).optString("leader_id") != uid && identity(u).optString("role", "MEMBER") != "MEMBER") throw refused("该用户不能设为团长")
        u.put("channel_rates", checkRates(this, rates(me)))
        u.put("channel_identity", JSONObject().put("role", "LEADER").put("agent_id", uid).put("active", true))
        leaderRow(u)
    }
    route("PUT", "/app/channel/leaders/{id}/rates") { (leaderId) ->
        val id = manager(this)
        val u = leadersOf(uid).firstOrNull { it.getString("id") == leaderId }
        if (id.getString("role") != "AGENT" || u == null) throw notFound("团长不存在")
        u.put("channel_rates", checkRates(this, rates(me)))
        leaderRow(u)
    }
}
