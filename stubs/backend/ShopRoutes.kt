// Stand-in for the app's backend: shop (categories, products, addresses, regions, orders), wallet and
// its ledger, family plan with its fund. Not part of the app.
package stub.backend

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the shop, wallet and family routes and keeps all of their state in memory. Products
 * come from the seed and have their stock and sales changed in place. Orders live in the store's
 * order list, and addresses are kept on the caller's user object. Placing an order checks
 * quantity, stock and blocked provinces, then debits coins through store.move. Virtual goods are
 * marked DONE at once, while physical ones stay PENDING until Store.ship and then the user's
 * confirmation. Cancelling a pending order refunds the coins and restores stock, and a repeated
 * idempotency key returns the earlier order. The family routes add a credit listener that moves a
 * share of a formed family member's income into the family fund. Leader-only extract and dissolve
 * calls move that fund back into the leader's wallet.
 */
fun StubBackend.shopRoutes() {
    val seed = store.seed
    val products = seed.getJSONArray("products").objects()
    val orders = store.orders

    fun product(id: String) = products.firstOrNull { it.getString("id") == id } ?: throw notFound("商品不存在")
    fun addresses(call: Call): JSONArray = call.me.optJSONArray("addresses") ?: JSONArray().also { call.me.put("addresses", it) }
    fun address(call: Call, id: String) = addresses(call).objects().firstOrNull { it.getString("id") == id } ?: throw notFound("地址不存在")
    fun order(call: Call, id: String) = orders.firstOrNull { (it.getString("id") == id || it.getString("order_no") == id) && it.getString("owner") == call.uid } ?: throw notFound("订单不存在")
    fun out(o: JSONObject) = o.copyOf().apply { remove("owner"); remove("idempotency_key") }
    fun checkAddress(call: Call) {
        if (call.str("receiver").isEmpty()) throw badRequest("请填写收货人")
        if (!Regex("1\\d{10}").matches(call.str("phone"))) throw badRequest("手机号格式不正确")
        if (call.str("province").isEmpty() || call.str("city").isEmpty() || call.str("district").isEmpty()) throw badRequest("请选择所在地区")
        if (call.str("detail").isEmpty()) throw badRequest("请填写详细地址")
    }
    fun saveAddress(call: Call, a: JSONObject): JSONObject {
        checkAddress(call)
        listOf("receiver", "phone", "province", "city", "district", "detail").forEach { a.put(it, call.str(it)) }
        val list = addresses(call)
        if (call.body.optBoolean("is_default") || list.length() == 0) list.objects().forEach { it.put("is_default", false) }
        a.put("is_default", call.body.optBoolean("is_default") || list.length() == 0 || a.optBoolean("is_default"))
        return a
    }

    route("GET", "/app/shop/categories") { seed.getJSONArray("shop_categories").objects() }
    route("GET", "/app/shop/products") {
        val query = q("q")
        var list = products.filter { p ->
            (q("category_id") == null || p.getString("category_id") == q("category_id")) &&
                (query == null || p.getString("title").contains(query)) &&
                (q("recommended") != "true" || p.optBoolean("recommended"))
        }
        list = when (q("sort")) {
            "price_asc" -> list.sortedBy { it.getInt("coin_price") }
            "price_desc" -> list.sortedByDescending { it.getInt("coin_price") }
            "sales" -> list.sortedByDescending { it.getInt("sales_count") }
            else -> list
        }
        val categories = store.seed.getJSONArray("shop_categories").objects().filter { c -> products.any { it.getString("category_id") == c.getString("id") } }
        paged(list.map { it.copyOf().put("sold_out", it.getInt("stock") <= 0) }, filters = categories.map { it.getString("id") to it.getString("name") })
    }
    route("GET", "/app/shop/products/{id}") { (id) -> product(id).copyOf().put("sold_out", product(id).getInt("stock") <= 0) }
    route("GET", "/app/shop/regions") { seed.getJSONObject("regions") }
    route("GET", "/app/shop/addresses") { JSONObject().put("items", addresses(this)) }
    route("POST", "/app/shop/addresses") {
        val a = saveAddress(this, JSONObject().put("id", store.nextId("ad")))
        addresses(this).put(a)
        a
    }
    route("PATCH", "/app/shop/addresses/{id}") { (id) -> saveAddress(this, address(this, id)) }
    route("DELETE", "/app/shop/addresses/{id}") { (id) ->
        val list = addresses(this)
        list.remove(list.objects().indexOf(address(this, id)))
        null
    }
    route("POST", "/app/shop/orders") {
        member()
        val key = str("idempotency_key").ifEmpty { throw badRequest("缺少幂等键") }
        orders.firstOrNull { it.getString("owner") == uid && it.optString("idempotency_key") == key }?.let { return@route out(it) }
        val p = product(str("product_id"))
        val quantity = body.optInt("quantity", 1)
        if (quantity !in 1..p.optInt("max_per_order", 99)) throw badRequest("兑换数量不正确")
        if (p.getInt("stock") < quantity) throw refused("库存不足")
        val virtual = p.optString("product_type") == "VIRTUAL"
        val addr = if (virtual) null else address(this, str("address_id").ifEmpty { throw badRequest("请选择收货地址") })
        if (addr != null && addr.getString("province") in p.optJSONArray("blocked_provinces").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getString(it) } }) {
            throw refused("该地区暂不发货")
        }
        val cost = p.getInt("coin_price") * quantity
        val orderNo = "SO" + System.currentTimeMillis() + store.nextId("")
        store.move(uid, -cost, "SHOP_EXCHANGE", "$orderNo ${p.getString("title")}")
        p.put("stock", p.getInt("stock") - quantity).put("sales_count", p.getInt("sales_count") + quantity)
        val o = JSONObject().put("id", store.nextId("o")).put("order_no", orderNo).put("owner", uid).put("idempotency_key", key)
            .put("product", JSONObject().put("id", p.getString("id")).put("title", p.getString("title")).put("cover", p.opt("cover"))
                .put("coin_price", p.getInt("coin_price")).put("product_type", p.optString("product_type", "PHYSICAL")))
            .put("quantity", quantity).put("coin_amount", cost).put("address", addr?.copyOf())
            .put("status", if (virtual) "DONE" else "PENDING").put("created_at", stamp())
        if (virtual) o.put("delivery_content", "兑换码 ${orderNo.takeLast(8)}").put("completed_at", stamp())
        orders += o
        out(o)
    }
    route("GET", "/app/shop/orders") {
        paged(orders.filter { it.getString("owner") == uid && (q("status") == null || it.getString("status") == q("status")) }.reversed().map(::out),
            filters = listOf("PENDING" to "待发货", "SHIPPED" to "已发货", "DONE" to "已完成"))
    }
    route("GET", "/app/shop/orders/{id}") { (id) -> out(order(this, id)) }
    route("POST", "/app/shop/orders/{id}/complete") { (id) ->
        val o = order(this, id)
        if (o.getString("status") != "SHIPPED") throw refused("当前状态不可确认收货")
        out(o.put("status", "DONE").put("completed_at", stamp()))
    }
    route("POST", "/app/shop/orders/{id}/cancel") { (id) ->
        val o = order(this, id)
        if (o.getString("status") != "PENDING") throw refused("当前状态不可取消")
        store.move(uid, o.getInt("coin_amount"), "SHOP_REFUND", o.getString("order_no"))
        product(o.getJSONObject("product").getString("id")).apply { put("stock", getInt("stock") + o.getInt("quantity")) }
        out(o.put("status", "CANCELED").put("refunded_at", stamp()))
    }

    route("GET", "/app/wallet") { store.summary(uid) }
    route("GET", "/app/wallet/transactions") {
        val list = store.wallet(uid).transactions.filter {
            (q("type") == null || it.getString("type") == q("type")) && (q("reason") == null || it.getString("reason") == q("reason"))
        }
        paged(list, filters = store.wallet(uid).transactions.map { it.getString("reason") }.distinct().map { it to it })
    }
    route("GET", "/app/wallet/transactions/{id}") { (id) ->
        store.wallet(uid).transactions.firstOrNull { it.getString("id") == id } ?: throw notFound("流水不存在")
    }

    familyRoutes()
}

/** Staff ships a pending order; the user can then confirm receipt. */
internal fun Store.ship(orderNo: String, logisticsNo: String) {
    val o = orders.first { it.getString("order_no") == orderNo }
    if (o.getString("status") != "PENDING") throw refused("当前状态不可发货")
    o.put("status", "SHIPPED").put("logistics_no", logisticsNo).put("confirmed_at", stamp()).put("shipped_at", stamp())
}

private fun StubBackend.familyRoutes() {
    val config = store.seed.getJSONObject("family")
    val families = mutableListOf<JSONObject>() // family_no, name, status, leader, members[{user_id, role, joined_at, left, contributed_total}], balance, funds[]
    val roleLabels = mapOf("leader" to "家长", "member" to "成员")

    fun mine(userId: String) = families.firstOrNull { f -> f.getString("status") != "DISSOLVED" && f.getJSONArray("members").objects().any { it.getString("user_id") == userId && !it.getBoolean("left") } }
    fun active(f: JSONObject) = f.getJSONArray("members").objects().filter { !it.getBoolean("left") }
    fun info(f: JSONObject): JSONObject {
        val count = active(f).size
        return JSONObject().put("family_no", f.getString("family_no")).put("name", f.getString("name"))
            .put("status", f.getString("status")).put("status_label", if (f.getString("status") == "DISSOLVED") "已解散" else if (f.has("formed_at")) "已成团" else "组队中")
            .put("member_count", count).put("form_size", config.getInt("form_size")).put("max_size", config.getInt("max_size"))
            .put("formed", f.has("formed_at")).put("formed_at", f.opt("formed_at"))
    }
    fun row(call: Call, m: JSONObject) = JSONObject().put("user_id", m.getString("user_id")).put("member_id", m.getString("user_id"))
        .put("nickname", store.users.firstOrNull { it.getString("id") == m.getString("user_id") }?.optString("nickname"))
        .put("avatar_url", store.users.firstOrNull { it.getString("id") == m.getString("user_id") }?.optString("avatar_url"))
        .put("role", m.getString("role").uppercase()).put("role_label", roleLabels[m.getString("role")])
        .put("contributed_total", m.getInt("contributed_total")).put("joined_at", m.getString("joined_at"))
        .put("left", m.getBoolean("left")).put("is_me", m.getString("user_id") == call.uid)
    fun me(call: Call): JSONObject {
        val f = mine(call.uid)
        val m = f?.getJSONArray("members")?.objects()?.first { it.getString("user_id") == call.uid && !it.getBoolean("left") }
        return JSONObject().put("enabled", store.feature("family_enabled")).put("state", m?.getString("role") ?: "none").put("config", config)
            .put("family", f?.let(::info)).put("balance", f?.getInt("balance"))
            .put("my", m?.let { JSONObject().put("role", it.getString("role").uppercase()).put("role_label", roleLabels[it.getString("role")])
                .put("contributed_total", it.getInt("contributed_total")).put("joined_at", it.getString("joined_at")) })
    }
    fun member(userId: String, role: String) = JSONObject().put("user_id", userId).put("role", role)
        .put("joined_at", stamp()).put("left", false).put("contributed_total", 0)
    fun fund(f: JSONObject, kind: String, label: String, amount: Int, userId: String?, remark: String?) {
        f.put("balance", f.getInt("balance") + amount)
        f.put("funds", JSONArray(listOf(JSONObject().put("id", store.nextId("ff")).put("kind", kind).put("kind_label", label)
            .put("amount", amount).put("balance_after", f.getInt("balance")).put("user_id", userId)
            .put("nickname", userId?.let { id -> store.users.firstOrNull { it.getString("id") == id }?.optString("nickname") })
            .put("remark", remark).put("created_at", stamp())) + f.getJSONArray("funds").objects()))
    }
    fun peek(no: String, userId: String): JSONObject {
        val f = families.firstOrNull { it.getString("family_no") == no }
        val reason = when {
            f == null -> "not_found"
            f.getString("status") == "DISSOLVED" -> "dissolved"
            mine(userId) != null -> "already_in_family"
            active(f).size >= config.getInt("max_size") -> "full"
            else -> null
        }
        return JSONObject().put("found", f != null).put("can_join", reason == null).put("reason", reason).put("family", f?.let(::info))
    }
    fun leaderFamily(call: Call): JSONObject {
        val f = mine(call.uid) ?: throw ApiError(80000, "你还没有加入家庭", 404)
        if (f.getString("leader") != call.uid) throw refused("只有家长可以操作")
        return f
    }

    // a formed family takes its share of each member's income into the fund
    store.onCredit += { userId, amount, reason ->
        val f = mine(userId)
        val share = amount * config.getInt("income_ratio_bp") / 10000
        if (f != null && f.has("formed_at") && share > 0 && reason !in setOf("FAMILY_EXTRACT_IN", "SHOP_REFUND")) {
            store.move(userId, -share, "FAMILY_TRANSFER_OUT", f.getString("name"))
            f.getJSONArray("members").objects().first { it.getString("user_id") == userId && !it.getBoolean("left") }
                .apply { put("contributed_total", getInt("contributed_total") + share) }
            fund(f, "contribution", "成员贡献", share, userId, null)
        }
    }

    route("GET", "/app/family/me") { me(this) }
    route("GET", "/app/family/peek") { peek(q("family_no") ?: throw badRequest("请输入家庭编号"), uid) }
    route("POST", "/app/family/create") {
        member()
        if (mine(uid) != null) throw ApiError(120002, "你已在一个家庭中")
        val name = str("name")
        if (name.length !in 2..12) throw badRequest("家庭名称需为 2-12 个字")
        families += JSONObject().put("family_no", (20000000 + (families.size + 1) * 7919).toString()).put("name", name)
            .put("status", "ACTIVE").put("leader", uid).put("members", JSONArray().put(member(uid, "leader")))
            .put("balance", 0).put("funds", JSONArray()).put("created_at", stamp())
        me(this)
    }
    route("POST", "/app/family/join") {
        member()
        val p = peek(str("family_no"), uid)
        when (p.optString("reason")) {
            "not_found" -> throw ApiError(120000, "没找到这个家庭", 404)
            "full" -> throw ApiError(120001, "该家庭已满员")
            "already_in_family" -> throw ApiError(120002, "你已在一个家庭中")
            "dissolved" -> throw ApiError(120004, "该家庭已解散")
        }
        val f = families.first { it.getString("family_no") == str("family_no") }
        f.getJSONArray("members").put(member(uid, "member"))
        if (!f.has("formed_at") && active(f).size >= config.getInt("form_size")) f.put("formed_at", stamp())
        me(this)
    }
    route("POST", "/app/family/leave") {
        val f = mine(uid) ?: throw ApiError(80000, "你还没有加入家庭", 404)
        if (f.getString("leader") == uid) throw refused("家长不能退出，可以解散家庭")
        f.getJSONArray("members").objects().first { it.getString("user_id") == uid && !it.getBoolean("left") }.put("left", true)
        me(this)
    }
    route("POST", "/app/family/dissolve") {
        val key = "dissolve:$uid:" + (headers("Idempotency-Key") ?: throw badRequest("缺少幂等键"))
        store.idempotent[key]?.let { return@route (it as JSONObject).copyOf().put("already", true) }
        val f = leaderFamily(this)
        if (f.getString("family_no") != str("family_no")) throw badRequest("家庭编号不符")
        val rest = f.getInt("balance")
        if (rest > 0) {
            fund(f, "extract", "解散提取", -rest, uid, null)
            store.move(uid, rest, "FAMILY_EXTRACT_IN", "解散 ${f.getString("name")}")
        }
        f.put("status", "DISSOLVED")
        JSONObject().put("kind", "dissolved").put("amount", rest).put("already", false).also { store.idempotent[key] = it }
    }
    route("POST", "/app/family/extract") {
        val key = "extract:$uid:" + (headers("Idempotency-Key") ?: throw badRequest("缺少幂等键"))
        store.idempotent[key]?.let { return@route (it as JSONObject).copyOf().put("already", true) }
        val f = leaderFamily(this)
        val amount = body.optInt("amount")
        if (amount <= 0) throw badRequest("提取数量需大于 0")
        if (amount > f.getInt("balance")) throw refused("家庭资金不足")
        fund(f, "extract", "家长提取", -amount, uid, null)
        store.move(uid, amount, "FAMILY_EXTRACT_IN", f.getString("name"))
        JSONObject().put("kind", "extracted").put("amount", amount).put("already", false).also { store.idempotent[key] = it }
    }
    route("GET", "/app/family/funds") {
        val f = mine(uid) ?: throw ApiError(80000, "你还没有加入家庭", 404)
        paged(f.getJSONArray("funds").objects().map { it.copyOf().apply { remove("user_id") } })
    }
    route("GET", "/app/family/members") {
        val f = mine(uid) ?: throw ApiError(80000, "你还没有加入家庭", 404)
        paged(f.getJSONArray("members").objects().map { row(this, it) })
    }
    route("GET", "/app/family/members/{id}") { (id) ->
        val f = mine(uid) ?: throw ApiError(80000, "你还没有加入家庭", 404)
        val m = f.getJSONArray("members").objects().lastOrNull { it.getString("user_id") == id } ?: throw notFound("成员不存在")
        val visible = f.getString("leader") == uid || id == uid
        val records = f.getJSONArray("funds").objects().filter { it.getString("kind") == "contribution" && it.optString("user_id") == id }
            .map { JSONObject().put("id", it.getString("id")).put("amount", it.getInt("amount")).put("created_at", it.getString("created_at")) }
        JSONObject().put("member", row(this, m)).put("records_visible", visible).put("history_complete", true)
            .put("records", paged(if (visible) records else emptyList()))
    }
}
