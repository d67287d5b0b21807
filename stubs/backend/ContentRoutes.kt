// Stand-in for the app's backend: reading, banners, system messages and personal notifications,
// daily sign-in, feedback tickets. Not part of the app.
package stub.backend

import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun StubBackend.contentRoutes() {
    val seed = store.seed
    val articles = seed.getJSONArray("articles").objects()
    val categories = seed.getJSONArray("reading_categories").objects()
    val reading = seed.getJSONObject("reading")
    val readTokens = mutableMapOf<String, Triple<String, String, Long>>() // token -> user, article, issued at

    fun entry(a: JSONObject) = a.copyOf().apply {
        remove("body")
        put("category_name", categories.firstOrNull { it.getString("id") == a.getString("category_id") }?.getString("name"))
    }
    fun article(id: String) = articles.firstOrNull { it.getString("id") == id } ?: throw ApiError(30000, "文章不存在", 404)
    fun likes(call: Call): JSONArray = call.me.optJSONArray("liked_articles") ?: JSONArray().also { call.me.put("liked_articles", it) }
    fun claimedReads(call: Call): JSONArray = call.me.optJSONArray("read_claims") ?: JSONArray().also { call.me.put("read_claims", it) }
    fun JSONArray.has(id: String) = (0 until length()).any { getString(it) == id }

    route("GET", "/app/reading/categories") {
        categories.map { c -> c.copyOf().put("entry_count", articles.count { it.getString("category_id") == c.getString("id") }) }
    }
    route("GET", "/app/reading") {
        val query = q("q")
        var list = articles.filter { a ->
            (q("category_id") == null || a.getString("category_id") == q("category_id")) &&
                (query == null || a.getString("title").contains(query) || a.optString("summary").contains(query))
        }
        if (q("sort") == "hot") list = list.sortedByDescending { it.getInt("view_count") }
        if (q("direction") == "asc") list = list.reversed()
        paged(list.map(::entry), filters = categories.filter { c -> articles.any { it.getString("category_id") == c.getString("id") } }
            .map { it.getString("id") to it.getString("name") })
    }
    route("GET", "/app/reading/recommendations") {
        val list = if (q("sort") == "latest") articles.sortedByDescending { it.getString("updated_at") } else articles.sortedByDescending { it.getInt("view_count") }
        paged(list.map(::entry))
    }
    route("GET", "/app/reading/{id}") { (id) ->
        val a = article(id)
        a.put("view_count", a.getInt("view_count") + 1)
        val claimed = claimedReads(this).has(id)
        val token = if (claimed) null else UUID.randomUUID().toString().also { readTokens[it] = Triple(uid, id, System.currentTimeMillis()) }
        entry(a).put("body", a.getString("body")).put("liked", likes(this).has(id))
            .put("read_reward", JSONObject().put("enabled", store.feature("content_read_reward_enabled"))
                .put("claimed", claimed).put("remain_sec", if (claimed) 0 else reading.getInt("min_stay_sec"))
                .put("read_token", token).put("min_stay_sec", reading.getInt("min_stay_sec")))
    }
    route("GET", "/app/reading/{id}/next") { (id) ->
        val a = article(id)
        val same = articles.filter { it.getString("category_id") == a.getString("category_id") }
        same.getOrNull(same.indexOf(a) + 1)?.let(::entry)
    }
    route("POST", "/app/reading/{id}/like") { (id) ->
        val a = article(id)
        if (!likes(this).has(id)) { likes(this).put(id); a.put("like_count", a.getInt("like_count") + 1) }
        JSONObject().put("liked", true).put("like_count", a.getInt("like_count"))
    }
    route("DELETE", "/app/reading/{id}/like") { (id) ->
        val a = article(id)
        val list = likes(this)
        val at = (0 until list.length()).firstOrNull { list.getString(it) == id }
        if (at != null) { list.remove(at); a.put("like_count", a.getInt("like_count") - 1) }
        JSONObject().put("liked", false).put("like_count", a.getInt("like_count"))
    }
    route("POST", "/app/reading/{id}/read-claim") { (id) ->
        article(id)
        val result = JSONObject().put("granted", false).put("amount", 0).put("duplicated", false).put("held", false)
        if (claimedReads(this).has(id)) return@route result.put("duplicated", true)
        if (!store.feature("content_read_reward_enabled")) throw refused("阅读奖励暂未开放")
        val token = readTokens[str("read_token")]
        if (token == null || token.first != uid || token.second != id) throw badRequest("阅读凭证无效")
        if (System.currentTimeMillis() - token.third < reading.getInt("min_stay_sec") * 1000L) throw refused("阅读时间不足")
        if (store.countToday(uid, "READ_REWARD") >= reading.getInt("daily_limit")) throw refused("今日阅读奖励已领完")
        readTokens.remove(str("read_token"))
        claimedReads(this).put(id)
        val tx = store.move(uid, reading.getInt("reward_amount"), "READ_REWARD", article(id).getString("title"))
        result.put("granted", true).put("amount", tx.getInt("amount"))
    }

    fun banners() = seed.getJSONArray("banners").objects() // read per request, so a test may add slides
    route("GET", "/app/banners") { banners() }
    route("GET", "/app/banners/{id}") { (id) -> banners().firstOrNull { it.getString("id") == id } ?: throw notFound("轮播内容不存在") }

    val messages = seed.getJSONArray("messages").objects()
    val messageCategories = messages.map { it.getString("category_code") to it.getString("category_name") }.distinct()
    route("GET", "/app/messages") {
        val list = messages.filter { q("category_code") == null || it.getString("category_code") == q("category_code") }
            .sortedByDescending { it.optBoolean("pinned") }
        paged(list.map { it.copyOf().apply { remove("body") } }, filters = messageCategories)
    }
    route("GET", "/app/messages/{id}") { (id) -> messages.firstOrNull { it.getString("id") == id } ?: throw notFound("消息不存在") }
    fun notes(call: Call) = store.notifications.getOrPut(call.uid) { mutableListOf() }
    fun note(call: Call, id: String) = notes(call).firstOrNull { it.getString("id") == id } ?: throw notFound("通知不存在")
    route("GET", "/app/notifications") { paged(notes(this)) }
    route("GET", "/app/notifications/unread") { JSONObject().put("count", notes(this).count { it.isNull("read_at") }) }
    route("GET", "/app/notifications/{id}") { (id) -> note(this, id) }
    route("POST", "/app/notifications/{id}/read") { (id) ->
        note(this, id).apply { if (isNull("read_at")) put("read_at", stamp()) }
    }

    signInRoutes()
    feedbackRoutes()
}

private fun StubBackend.signInRoutes() {
    val rules = store.seed.getJSONObject("sign_in")
    val ladder = rules.getJSONArray("ladder")
    fun rewardFor(streakDay: Int) = ladder.getInt((streakDay - 1).mod(ladder.length()))
    fun signed(call: Call): JSONObject = call.me.optJSONObject("sign_ins") ?: JSONObject().also { call.me.put("sign_ins", it) } // date -> "normal"/"makeup"
    fun streakEndingAt(call: Call, day: LocalDate): Int {
        var n = 0
        while (signed(call).has(day.minusDays(n.toLong()).toString())) n++
        return n
    }
    fun continuous(call: Call): Int {
        val today = LocalDate.now(CHINA)
        return if (signed(call).has(today.toString())) streakEndingAt(call, today) else streakEndingAt(call, today.minusDays(1))
    }
    fun makeupsLeft(call: Call): Int {
        val month = LocalDate.now(CHINA).toString().take(7)
        return rules.getInt("makeup_days") - signed(call).keySet().count { it.startsWith(month) && signed(call).getString(it) == "makeup" }
    }
    fun day(call: Call, date: LocalDate): JSONObject {
        val today = LocalDate.now(CHINA)
        val kind = signed(call).optString(date.toString())
        val status = when {
            kind.isNotEmpty() -> "signed"
            date == today -> "today"
            date < today -> "missed"
            else -> "future"
        }
        return JSONObject().put("date", date.toString()).put("day", date.dayOfMonth).put("status", status)
            .put("reward_coin", if (kind.isNotEmpty() || date >= today) rewardFor(streakEndingAt(call, date.minusDays(1)) + 1) else 0)
            .put("continuous_days", if (kind.isNotEmpty()) streakEndingAt(call, date) else 0)
            .put("can_makeup", status == "missed" && date.month == today.month && makeupsLeft(call) > 0)
            .put("can_sign", status == "today").put("makeup", kind == "makeup")
    }
    fun bonus(call: Call): JSONObject {
        val b = rules.getJSONObject("bonus")
        val achieved = continuous(call) >= b.getInt("days")
        return b.copyOf().put("achieved", achieved).put("status", if (achieved) "CREDITED" else "NONE")
    }
    fun status(call: Call): JSONObject {
        val today = LocalDate.now(CHINA)
        val streak = continuous(call)
        val signedToday = signed(call).has(today.toString())
        return JSONObject().put("signed_today", signedToday).put("continuous_days", streak)
            .put("today_reward", rewardFor(if (signedToday) streak else streak + 1))
            .put("tomorrow_reward", rewardFor(if (signedToday) streak + 1 else streak + 2))
            .put("makeup_days", makeupsLeft(call)).put("ladder", ladder)
            .put("makeup_ad_type", "reward").put("makeup_ad_slot_code", store.seed.getJSONObject("ads").getString("reward_slot"))
            .put("today", today.toString())
            .put("days", JSONArray((6 downTo 0).map { day(call, today.minusDays(it.toLong())) }))
            .put("bonus", bonus(call))
    }
    /** Signs one date; a streak reaching the bonus length earns the bonus once per streak. */
    fun sign(call: Call, date: LocalDate, kind: String): JSONObject {
        signed(call).put(date.toString(), kind)
        val streak = streakEndingAt(call, date)
        val reward = rewardFor(streak)
        val tx = store.move(call.uid, reward, "SIGN_IN_REWARD", if (kind == "makeup") "补签 $date" else "签到 $date")
        val b = rules.getJSONObject("bonus")
        val bonusCoin = if (continuous(call) == b.getInt("days")) b.getInt("reward_coin") else 0
        if (bonusCoin > 0) store.move(call.uid, bonusCoin, "SIGN_IN_REWARD", "连续签到 ${b.getInt("days")} 天奖励")
        return JSONObject().put("already", false).put("continuous_days", continuous(call)).put("reward_coin", reward)
            .put("credited_coin", reward).put("balance_after", store.wallet(call.uid).balance)
            .put("tomorrow_reward", rewardFor(continuous(call) + 1)).put("bonus_reward_coin", bonusCoin)
            .put("held", false).put("bonus_held", false).put("transaction_id", tx.getString("id"))
    }

    route("GET", "/app/sign-in") { status(this) }
    route("POST", "/app/sign-in") {
        val today = LocalDate.now(CHINA)
        if (signed(this).has(today.toString())) {
            JSONObject().put("already", true).put("continuous_days", continuous(this)).put("reward_coin", 0)
                .put("balance_after", store.wallet(uid).balance).put("tomorrow_reward", rewardFor(continuous(this) + 1))
        } else sign(this, today, "normal")
    }
    route("GET", "/app/sign-in/calendar") {
        val today = LocalDate.now(CHINA)
        val first = LocalDate.of(q("year")?.toIntOrNull() ?: today.year, q("month")?.toIntOrNull() ?: today.monthValue, 1)
        JSONObject().put("year", first.year).put("month", first.monthValue).put("makeup_days", makeupsLeft(this))
            .put("signed_today", signed(this).has(today.toString())).put("continuous_days", continuous(this))
            .put("today_reward", status(this).getInt("today_reward")).put("ladder", ladder)
            .put("days", JSONArray((0 until first.lengthOfMonth()).map { day(this, first.plusDays(it.toLong())) }))
    }
    route("POST", "/app/sign-in/makeup") {
        val date = runCatching { LocalDate.parse(str("sign_date")) }.getOrNull() ?: throw badRequest("补签日期不正确")
        if (!day(this, date).getBoolean("can_makeup")) throw refused("该日期不可补签")
        val adId = str("ad_request_id")
        val watched = me.optJSONArray("ad_watches").objects().any { (it.getString("id") == adId || it.optString("trans_id") == adId) && (it.optBoolean("rewarded") || it.getBoolean("completed") || it.optBoolean("shown")) && !it.optBoolean("used") }
        if (!watched) throw refused("请先完整观看激励视频")
        me.getJSONArray("ad_watches").objects().filter { it.getString("id") == adId || it.optString("trans_id") == adId }.forEach { it.put("used", true) }
        sign(this, date, "makeup")
    }
}

private fun StubBackend.feedbackRoutes() {
    val categories = store.seed.getJSONArray("feedback_categories").objects()
    val tickets = store.feedback
    val labels = mapOf("PENDING" to "待处理", "REPLIED" to "已回复", "CLOSED" to "已关闭")

    fun detail(t: JSONObject) = t.copyOf().apply { remove("owner"); put("status_label", labels[getString("status")]) }
    fun ticket(call: Call, id: String) = tickets.firstOrNull { it.getString("id") == id && it.getString("owner") == call.uid } ?: throw notFound("反馈不存在")
    fun images(call: Call): JSONArray {
        val list = call.body.optJSONArray("images") ?: JSONArray()
        if (list.length() > 3) throw badRequest("截图最多 3 张")
        return list
    }
    fun message(author: String, body: String, images: JSONArray) = store.feedbackMessage(author, body, images)

    route("GET", "/app/feedback/categories") { JSONObject().put("items", JSONArray(categories)) }
    route("POST", "/app/feedback/images") {
        JSONObject().put("url", "/files/" + store.saveFile(str("data")))
    }
    route("POST", "/app/feedback") {
        val category = categories.firstOrNull { it.getString("code") == str("category_code") } ?: throw badRequest("请选择反馈类型")
        val content = str("content")
        if (content.length !in 10..500) throw badRequest("反馈内容需为 10-500 字")
        val t = JSONObject().put("id", store.nextId("fb")).put("owner", uid).put("category", category)
            .put("status", "PENDING").put("created_at", stamp()).put("closed_at", JSONObject.NULL)
            .put("messages", JSONArray().put(message("USER", content, images(this))))
        tickets.add(0, t)
        detail(t)
    }
    route("GET", "/app/feedback") {
        val list = tickets.filter { it.getString("owner") == uid && (q("status") == null || it.getString("status") == q("status")) }.map { t ->
            val msgs = t.getJSONArray("messages").objects()
            val first = msgs.first()
            JSONObject().put("id", t.getString("id")).put("category", t.get("category")).put("status", t.getString("status"))
                .put("status_label", labels[t.getString("status")]).put("summary", first.getString("body").take(40))
                .put("last_reply", msgs.lastOrNull { it.getString("author") == "STAFF" }?.let { JSONObject().put("body", it.get("body")).put("images", it.get("images")).put("created_at", it.get("created_at")) })
                .put("image_count", msgs.sumOf { it.getJSONArray("images").length() }).put("message_count", msgs.size)
                .put("last_message_at", msgs.last().get("created_at")).put("created_at", t.get("created_at"))
        }
        paged(list, filters = labels.toList())
    }
    route("GET", "/app/feedback/{id}") { (id) -> detail(ticket(this, id)) }
    route("POST", "/app/feedback/{id}/messages") { (id) ->
        val t = ticket(this, id)
        if (t.getString("status") == "CLOSED") throw refused("反馈已关闭")
        val body = str("body")
        val images = images(this)
        if ((body.isEmpty() && images.length() == 0) || body.length > 500) throw badRequest("请填写 500 字以内的回复")
        t.getJSONArray("messages").put(message("USER", body, images))
        t.put("status", "PENDING")
        detail(t)
    }
}

private fun Store.feedbackMessage(author: String, body: String, images: JSONArray) = JSONObject().put("id", nextId("fm"))
    .put("author", author).put("author_label", if (author == "STAFF") "客服" else "我").put("body", body)
    .put("images", images).put("created_at", stamp())

/** A staff reply to a feedback ticket (pushes feedback.reply to its owner). */
internal fun Store.replyFeedback(ticketId: String, body: String) {
    val t = feedback.first { it.getString("id") == ticketId }
    t.getJSONArray("messages").put(feedbackMessage("STAFF", body, JSONArray()))
    t.put("status", "REPLIED")
    notify(t.getString("owner"), "客服回复了你的反馈", body, "feedback.reply", JSONObject().put("ticket_id", ticketId))
}
