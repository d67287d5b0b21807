// Stand-in for the app's backend: the in-memory state (accounts, sessions, wallets, files, realtime
// sockets) that the endpoint files of this folder work on. Not part of the app.
package stub.backend

import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class Wallet(var balance: Int, var locked: Int = 0) {
    val transactions = mutableListOf<JSONObject>()
}

class Store(val seed: JSONObject) {
    private var seq = 1000
    fun nextId(prefix: String) = "$prefix${++seq}"

    val users: MutableList<JSONObject> = seed.getJSONArray("users").objects().map { it.copyOf() }.toMutableList()
    val tokens = mutableMapOf<String, String>()          // access token -> user id
    val smsCodes = mutableMapOf<String, Pair<String, Long>>() // phone -> code, sent at (ms)
    val wallets = mutableMapOf<String, Wallet>()
    val files = mutableMapOf<String, ByteArray>()
    val tickets = mutableMapOf<String, String>()         // realtime ticket -> user id
    val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    val notifications = mutableMapOf<String, MutableList<JSONObject>>()
    val enrollments = mutableListOf<JSONObject>() // task enrolments: id, task_id, owner, status, answers
    val executions = mutableListOf<JSONObject>()  // in the shape app.model.EnrollmentDetail reads, plus owner/issue_id
    val orders = mutableListOf<JSONObject>()      // shop orders, plus owner/idempotency_key
    val feedback = mutableListOf<JSONObject>()    // feedback tickets with their messages, plus owner
    /** Results already given per idempotency key, so a retry gets the same answer. */
    val idempotent = mutableMapOf<String, Any?>()
    /** Called after every credit (user id, amount, reason): family share, invite stages, channel commissions. */
    val onCredit = mutableListOf<(String, Int, String) -> Unit>()

    init {
        users.forEach { u ->
            wallets[u.getString("id")] = Wallet(u.optInt("balance"))
            notify(u.getString("id"), "欢迎加入", "完成任务、阅读和签到都能获得金币，金币可在好物商城兑换。")
        }
        // the update package the version check points at, with its sha256
        val apk = "stand-in update package ${seed.getJSONObject("version").optString("version_name")}".toByteArray()
        files["app-update.apk"] = apk
        seed.getJSONObject("version").put("file_hash", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        // one small solid picture for every seeded image URL (/files/placeholder.png)
        files["placeholder.png"] = Base64.getDecoder().decode(PLACEHOLDER_PNG)
    }

    fun user(id: String): JSONObject = users.firstOrNull { it.getString("id") == id } ?: throw notFound("用户不存在")
    fun userForToken(token: String): JSONObject? = tokens[token]?.let { id -> users.firstOrNull { it.getString("id") == id } }
    fun wallet(userId: String): Wallet = wallets.getOrPut(userId) { Wallet(0) }

    fun newUser(guest: Boolean, phone: String? = null): JSONObject {
        val id = nextId("u")
        val user = JSONObject()
            .put("id", id).put("user_no", "NO$id").put("is_guest", guest).put("status", "ACTIVE")
            .put("nickname", if (guest) "游客${id.takeLast(4)}" else "用户${id.takeLast(4)}")
            .put("avatar_url", "/files/placeholder.png")
            .put("invite_code", (100000 + seq * 7 % 900000).toString())
            .put("created_at", stamp())
            .put("channel_identity", JSONObject().put("role", "MEMBER").put("active", true))
        if (phone != null) user.put("phone", phone)
        users += user
        wallets[id] = Wallet(0)
        notify(id, "欢迎加入", "完成任务、阅读和签到都能获得金币，金币可在好物商城兑换。")
        return user
    }

    /** A new access token for the user, in the shape app.model.AppSession reads. */
    fun session(user: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.getString("id")
        return JSONObject().put("access_token", token).put("user", appUser(user))
    }

    fun revokeTokens(userId: String) = tokens.values.removeAll { it == userId }

    fun appUser(u: JSONObject): JSONObject = JSONObject()
        .put("id", u.getString("id")).put("user_no", u.optString("user_no")).put("nickname", u.optString("nickname"))
        .put("phone", u.opt("phone")).put("avatar_url", u.optString("avatar_url")).put("invite_code", u.opt("invite_code"))
        .put("status", u.optString("status", "ACTIVE")).put("is_guest", u.optBoolean("is_guest"))
        .put("created_at", u.opt("created_at")).put("channel_identity", u.opt("channel_identity"))
        .put("support", seed.getJSONObject("client_config").opt("platform"))

    /** /app/me: the account with its level, entitlements, read-reward count and new-user reward. */
    fun me(u: JSONObject): JSONObject {
        val id = u.getString("id")
        val earned = wallet(id).transactions.filter { it.getString("type") == "CREDIT" }.sumOf { it.getInt("amount") }
        val levels = seed.getJSONArray("levels").objects()
        val level = levels.last { earned >= it.getInt("min_earned") }
        val next = levels.firstOrNull { it.getInt("min_earned") > earned }
        val reading = seed.getJSONObject("reading")
        return appUser(u)
            .put("real_name", u.optJSONObject("real_name") ?: JSONObject().put("verified", false))
            .put("invite_applied_at", u.opt("invite_applied_at"))
            .put("level", level.copyOf().put("next", next?.copyOf()?.put("gap", next.getInt("min_earned") - earned)))
            .put("entitlements", seed.getJSONObject("entitlements"))
            .put("new_user_reward", newUserRewardEnds(u)?.let { ends ->
                JSONObject().put("amount", seed.getJSONObject("invite").getInt("new_user_reward_amount")).put("expires_at", stamp(ends)) })
            .put("read_today", JSONObject().put("claimed", countToday(id, "READ_REWARD")).put("daily_limit", reading.getInt("daily_limit")))
            .put("risk", JSONObject().put("pending_rewards", 0).put("pending_amount", 0).put("restrictions", JSONArray()))
    }

    /** A member without an inviter may still bind a code for the new-user reward in the first 7 days. */
    fun newUserRewardEnds(u: JSONObject): OffsetDateTime? {
        val ends = OffsetDateTime.parse(u.getString("created_at")).plusDays(7)
        return ends.takeIf { !u.has("inviter_id") && !u.optBoolean("is_guest") && it.isAfter(now()) }
    }

    /** A client feature switch (client_config.features) as the app sees it. */
    fun feature(name: String): Boolean = seed.getJSONObject("client_config").getJSONObject("features").optBoolean(name)

    fun countToday(userId: String, reason: String): Int =
        wallet(userId).transactions.count { it.getString("reason") == reason && it.getString("created_at").startsWith(LocalDate.now(CHINA).toString()) }

    /** Moves coins and writes the ledger line app.model.WalletTransaction reads; debits refuse a short balance. */
    fun move(userId: String, amount: Int, reason: String, remark: String? = null): JSONObject {
        val wallet = wallet(userId)
        if (amount < 0 && wallet.balance + amount < 0) throw refused("余额不足")
        wallet.balance += amount
        val tx = JSONObject().put("id", nextId("tx")).put("type", if (amount >= 0) "CREDIT" else "DEBIT")
            .put("reason", reason).put("amount", kotlin.math.abs(amount)).put("balance_after", wallet.balance)
            .put("created_at", stamp()).put("remark", remark)
        wallet.transactions.add(0, tx)
        push(userId, "wallet.changed", JSONObject().put("balance", wallet.balance).put("transaction_id", tx.getString("id")))
        if (amount > 0) onCredit.toList().forEach { it(userId, amount, reason) }
        return tx
    }

    fun summary(userId: String): JSONObject {
        val w = wallet(userId)
        val today = LocalDate.now(CHINA).toString()
        return JSONObject().put("balance", w.balance).put("locked", w.locked)
            .put("today_earned", w.transactions.filter { it.getString("type") == "CREDIT" && it.getString("created_at").startsWith(today) }.sumOf { it.getInt("amount") })
    }

    /** Stores an uploaded Base64 file and returns its id (served at /files/{id}). */
    fun saveFile(base64: String): String {
        val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) throw badRequest("文件内容为空")
        val id = nextId("f")
        files[id] = bytes
        return id
    }

    /** A personal notification (/app/notifications) and, for online users, a realtime push of its type. */
    fun notify(userId: String, title: String, body: String, pushType: String? = null, payload: JSONObject = JSONObject()) {
        notifications.getOrPut(userId) { mutableListOf() }.add(0,
            JSONObject().put("id", nextId("")).put("title", title).put("body", body).put("created_at", stamp()).put("read_at", JSONObject.NULL))
        push(userId, pushType ?: "notification.created", payload)
    }

    fun push(userId: String, type: String, payload: JSONObject = JSONObject()) {
        val text = JSONObject().put("id", nextId("evt")).put("type", type).put("payload", payload).toString()
        sockets[userId].orEmpty().toList().forEach { it.send(text) }
    }

    companion object {
        private const val PLACEHOLDER_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPYsO8oSYhhVMOohuGrAQA4kjMf26XwGQAAAABJRU5ErkJggg=="
    }
}
