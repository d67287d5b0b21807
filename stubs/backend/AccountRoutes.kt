// Stand-in for the app's backend: accounts and sessions, /app/me, WeChat binding, client config,
// legal documents, about, version check, ads and the reward box, realtime ticket. Not part of the app.
package stub.backend

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun StubBackend.accountRoutes() {
    route("POST", "/app/auth/guest", open = true) {
        store.session(store.newUser(guest = true))
    }
    route("POST", "/app/auth/sms/send", open = true) {
        val phone = str("phone")
        if (!Regex("1\\d{10}").matches(phone)) throw badRequest("手机号格式不正确")
        val last = store.smsCodes[phone]
        if (last != null && System.currentTimeMillis() - last.second < 60_000) throw refused("发送过于频繁，请稍后再试")
        val code = (100000..999999).random().toString()
        store.smsCodes[phone] = code to System.currentTimeMillis()
        log("短信验证码 $phone (${str("scene")}): $code")
        JSONObject().put("sent", true).put("cooldown_seconds", 60)
    }
    route("POST", "/app/auth/phone", open = true) {
        val phone = str("phone")
        val sent = store.smsCodes[phone]
        if (sent == null || sent.first != str("sms_code") || System.currentTimeMillis() - sent.second > 300_000) {
            throw badRequest("验证码错误或已过期")
        }
        store.smsCodes.remove(phone)
        val owner = store.users.firstOrNull { it.optString("phone") == phone }
        val caller = user
        if (caller != null && !caller.optBoolean("is_guest")) {
            // a signed-in member binds the phone to the account it has
            if (caller.optString("phone") == phone) return@route store.session(caller)
            if (caller.has("phone")) throw ApiError(30002, "当前账号已绑定手机号")
            if (owner != null) throw ApiError(30001, "该手机号已被其他账号使用")
            caller.put("phone", phone)
            return@route store.session(caller)
        }
        val account = owner ?: store.newUser(guest = false, phone = phone)
        if (account.optString("status") == "BANNED") throw ApiError(20010, "账号已被封禁", 403)
        if (str("nickname").isNotEmpty() && owner == null) account.put("nickname", str("nickname"))
        store.session(account)
    }
    route("POST", "/app/auth/logout") {
        val token = headers("Authorization")?.removePrefix("Bearer")?.trim()
        store.tokens.remove(token)
        null
    }

    route("GET", "/app/me") { store.me(me) }
    route("PATCH", "/app/me") {
        val nickname = str("nickname")
        if (body.has("nickname")) {
            if (nickname.isEmpty() || nickname.length > 32) throw badRequest("昵称需要1–32字")
            me.put("nickname", nickname)
        }
        if (body.optBoolean("reset_avatar")) me.put("avatar_url", "/files/placeholder.png")
        store.me(me)
    }
    route("DELETE", "/app/me") {
        member()
        me.put("status", "DELETED")
        store.users.remove(me)
        store.revokeTokens(uid)
        null
    }
    route("POST", "/app/me/avatar") {
        val id = store.saveFile(str("data"))
        me.put("avatar_url", "/files/$id")
        JSONObject().put("avatar_url", "/files/$id")
    }
    // the verification channel's part: the number is checked, only its masked form is kept
    route("POST", "/app/me/real-name") {
        if (me.optJSONObject("real_name")?.optBoolean("verified") == true) throw ApiError(30003, "已完成实名认证")
        val name = str("name").ifEmpty { throw badRequest("请填写真实姓名") }
        val idCard = str("id_card").uppercase()
        if (!validIdCard(idCard)) throw ApiError(30004, "身份证号码校验未通过，请核对后重试")
        val realName = JSONObject().put("verified", true).put("name_masked", "*".repeat(name.length - 1) + name.last())
            .put("id_card_masked", idCard.take(4) + "*".repeat(10) + idCard.takeLast(4)).put("verified_at", stamp())
        me.put("real_name", realName)
        realName
    }

    route("GET", "/app/wechat/bind") { wechatBinding(me) }
    route("POST", "/app/wechat/bind") {
        val code = str("code").ifEmpty { throw badRequest("缺少授权码") }
        // the WeChat stand-in's code names the WeChat account it signed in
        val openid = "wx_$code"
        val owner = store.users.firstOrNull { it.optJSONObject("wechat")?.optString("openid") == openid }
        val binding = JSONObject().put("openid", openid).put("nickname", "微信用户${code.takeLast(4)}")
            .put("avatar_url", "/files/placeholder.png").put("bound_at", stamp())
        val account = when {
            owner != null && owner !== me -> owner
            else -> me.apply {
                put("wechat", binding) // a bound account that authorizes another WeChat is rebound to it
                if (optBoolean("is_guest")) put("is_guest", false).put("nickname", binding.getString("nickname"))
            }
        }
        wechatBinding(account).put("account_switched", account !== me).put("session", store.session(account))
    }
    route("DELETE", "/app/wechat/bind") {
        member().remove("wechat")
        wechatBinding(me)
    }

    route("GET", "/app/config/client", open = true) {
        store.seed.getJSONObject("client_config").copyOf().put("server_time", stamp())
    }
    route("GET", "/app/legal", open = true) {
        JSONObject().put("items", store.seed.getJSONArray("legal"))
    }
    route("GET", "/app/about", open = true) { store.seed.getJSONObject("about") }
    route("GET", "/app/version/check", open = true) {
        val latest = store.seed.getJSONObject("version").copyOf()
        val current = q("version_code")?.toIntOrNull() ?: 0
        latest.put("url", url.newBuilder().encodedPath("/files/app-update.apk").query(null).build().toString())
        val force = current < latest.getInt("min_build")
        JSONObject().put("has_update", current < latest.getInt("version_code")).put("force_update", force)
            .put("latest", latest.put("force_update", force))
    }

    route("GET", "/app/ads/config") {
        store.seed.getJSONObject("ads").getJSONObject("config")
    }
    route("POST", "/app/ads/execution-events") {
        val events = body.optJSONArray("events").objects()
        events.forEach { event -> watchFor(this, event.optString("request_id"), event.optString("slot_code"))
            ?.let { if (event.optString("kind") == "rewarded") it.put("rewarded", true).put("trans_id", event.optString("trans_id"))
                if (event.optString("kind") == "shown") it.put("shown", true) } }
        JSONObject().put("accepted", events.size)
    }
    route("POST", "/app/ads/impression") { JSONObject().put("event_id", str("event_id")) }
    route("POST", "/app/ads/ack") {
        val id = str("event_id")
        val watch = watches(uid).firstOrNull { it.getString("id") == id || it.optString("trans_id") == id }
            ?: watchFor(this, id, str("slot_code")) ?: throw notFound("广告记录不存在")
        if (!watch.getBoolean("completed")) {
            watch.put("completed", true)
            val ads = store.seed.getJSONObject("ads")
            val paid = watches(uid).count { it.optString("status") == "credited" }
            if (paid < ads.getInt("daily_limit")) {
                val tx = store.move(uid, ads.getInt("reward_amount"), "AD_REWARD", "看视频奖励")
                watch.put("status", "credited").put("wallet_amount", tx.getInt("amount")).put("transaction_id", tx.getString("id"))
            } else watch.put("status", "no_reward")
        }
        rewardStatus(this, watch, id)
    }
    route("GET", "/app/ads/reward-status") {
        val id = q("event_id") ?: throw badRequest("缺少 event_id")
        val watch = watches(uid).firstOrNull { it.getString("id") == id || it.optString("trans_id") == id }
        if (watch == null) JSONObject().put("event_id", id).put("status", "pending") else rewardStatus(this, watch, id)
    }
    route("GET", "/app/ads/reward-box") {
        val ads = store.seed.getJSONObject("ads")
        val today = watches(uid)
        val done = today.count { it.getBoolean("completed") }
        val limit = ads.getInt("daily_limit")
        val tomorrow = LocalDate.now(CHINA).plusDays(1).atStartOfDay().atOffset(CHINA)
        JSONObject().put("visible", true).put("fab_enabled", true).put("playable", done < limit)
            .put("reason", if (done < limit) "" else "daily_limit")
            .put("message", if (done < limit) "看视频开盲盒，奖励即时到账" else "今日盲盒已开完，明天再来")
            .put("server_now", stamp()).put("business_day", LocalDate.now(CHINA).toString())
            .put("today_count", done).put("device_today_count", done).put("daily_limit", limit).put("opened_count", done)
            .put("slot_code", ads.getString("reward_slot")).put("reset_at", stamp(tomorrow))
            .put("today_income", today.sumOf { it.optInt("wallet_amount") })
    }
    route("GET", "/app/ads/watch-history") {
        paged(watches(uid).reversed(), pageSize(10))
    }

    route("POST", "/app/realtime/ticket") {
        val ticket = UUID.randomUUID().toString()
        store.tickets[ticket] = uid
        JSONObject().put("ticket", ticket).put("refresh_ms", 500).put("heartbeat_seconds", 20)
            .put("reconnect_max_seconds", 30).put("timeout_seconds", 60)
    }
}

/** GB 11643: 17 digits with an existing birth date (yyyyMMdd from the 7th), then the check character of their weighted sum. */
private fun validIdCard(id: String): Boolean {
    // Only the pattern, birth date and check character are tested. The first six digits, which GB
    // 11643 defines as an address code, are accepted whatever they hold.
    if (!Regex("\\d{17}[\\dX]").matches(id)) return false
    if (runCatching { LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.isFailure) return false
    val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    return "10X98765432"[(0 until 17).sumOf { (id[it] - '0') * weights[it] } % 11] == id[17]
}

private fun wechatBinding(user: JSONObject): JSONObject {
    val wx = user.optJSONObject("wechat")
    return JSONObject().put("bound", wx != null).put("nickname", wx?.opt("nickname"))
        .put("avatar_url", wx?.opt("avatar_url")).put("bound_at", wx?.opt("bound_at"))
}

/** Today's reward-video watches of a user, oldest first (kept on the user's record). */
private fun StubBackend.watches(userId: String): List<JSONObject> {
    val today = LocalDate.now(CHINA).toString()
    return store.user(userId).optJSONArray("ad_watches").objects().filter { it.getString("started_at").startsWith(today) }
}

/** The watch record of a reward-slot request, created on its first event. */
private fun StubBackend.watchFor(call: Call, requestId: String, slotCode: String): JSONObject? {
    if (requestId.isBlank() || slotCode != store.seed.getJSONObject("ads").getString("reward_slot")) return null
    val all = call.me.optJSONArray("ad_watches") ?: JSONArray().also { call.me.put("ad_watches", it) }
    return all.objects().firstOrNull { it.getString("id") == requestId } ?: JSONObject()
        .put("id", requestId).put("started_at", stamp()).put("completed", false).put("status", "pending")
        .put("wallet_amount", 0).also { all.put(it) }
}

/** The reward state of a watch, answered under the id it was asked with (trans_id or request_id). */
private fun StubBackend.rewardStatus(call: Call, watch: JSONObject, eventId: String): JSONObject = JSONObject()
    .put("event_id", eventId).put("verified", watch.getBoolean("completed"))
    .put("processed", watch.getString("status") != "pending").put("wallet_amount", watch.optInt("wallet_amount"))
    .put("balance", store.wallet(call.uid).balance).put("status", watch.getString("status"))
    .put("transaction_id", watch.opt("transaction_id"))
