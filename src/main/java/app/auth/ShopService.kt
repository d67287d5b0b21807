/*
 * Wraps the shop's HTTP endpoints on an ApiClient as suspend calls, each running inside callSafely
 * and returning a Result. Each method builds a path plus a query map or a JSON body, sends it, and
 * turns the reply into model objects with fromJson or Page.parse. Several methods swap a null or
 * wrong-typed reply for an empty JSONObject or JSONArray before parsing. Region data is fetched
 * once and then kept in a field that later calls reuse.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiClient
import app.api.ApiException
import app.api.callSafely
import app.model.Page
import app.model.JsonHelper
import app.model.ShopAddress
import app.model.ShopCategory
import app.model.ShopOrder
import app.model.ShopProduct
import org.json.JSONArray
import org.json.JSONObject

class ShopService(private val api: ApiClient) {

    suspend fun listCategories(): Result<List<ShopCategory>> = callSafely {
        // A null or non-array reply yields an empty list, and mapNotNull drops any element that is
        // not an object, so [{...}, 5, {...}] gives two categories.
        val array = api.get("/app/shop/categories") as? JSONArray ?: JSONArray()
        (0 until array.length()).mapNotNull { index ->
            (array.opt(index) as? JSONObject)?.let(ShopCategory::fromJson)
        }
    }

    suspend fun listProducts(
        page: Int = 1,
        pageSize: Int = 20,
        categoryId: String? = null,
        query: String? = null,
        sort: String? = "default",
        recommended: Boolean? = null
    ): Result<Page<ShopProduct>> = callSafely {
        // categoryId, query and recommended stay null unless given, and sort is "default" unless
        // the caller passes another value or null; recommended goes out as "true" or "false".
        val response = api.getJsonObject(
            "/app/shop/products",
            mapOf(
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "category_id" to categoryId,
                "q" to query,
                "sort" to sort,
                "recommended" to recommended?.toString()
            )
        )
        Page.parse(response, ShopProduct::fromJson)
    }

    suspend fun getProduct(productId: String): Result<ShopProduct> = callSafely {
        // A null reply is parsed as an empty object, so the product fields fall back to whatever
        // ShopProduct.fromJson uses for absent keys.
        ShopProduct.fromJson(api.getJsonObject("/app/shop/products/${productId}") ?: JSONObject())
    }

    suspend fun listAddresses(): Result<List<ShopAddress>> = callSafely {
        val response = api.getJsonObject("/app/shop/addresses")
        JsonHelper.optJsonObjectList(response, "items").map { ShopAddress.fromJson(it) }
    }

    suspend fun createAddress(body: JSONObject): Result<ShopAddress> = callSafely {
        ShopAddress.fromJson(api.postForJsonObject("/app/shop/addresses", body) ?: JSONObject())
    }

    suspend fun updateAddress(addressId: String, body: JSONObject): Result<ShopAddress> = callSafely {
        ShopAddress.fromJson(api.patch("/app/shop/addresses/${addressId}", body) as? JSONObject ?: JSONObject())
    }

    suspend fun deleteAddress(addressId: String): Result<Unit> = callSafely {
        api.delete("/app/shop/addresses/${addressId}")
    }

    suspend fun placeOrder(
        productId: String,
        quantity: Int,
        addressId: String?,
        idempotencyKey: String
    ): Result<ShopOrder> = callSafely {
        // The caller's idempotency key goes with every order request, and address_id is added only
        // when one is given.
        val body = JSONObject()
            .put("product_id", productId)
            .put("quantity", quantity)
            .put("idempotency_key", idempotencyKey)
        if (addressId != null) {
            body.put("address_id", addressId)
        }
        val order = ShopOrder.fromJson(api.postForJsonObject("/app/shop/orders", body) ?: JSONObject())
        // 校验关键字段
        if (order.orderNo.isNullOrBlank()) {
            // A reply with a null or blank order number ends in an ApiException with code -1
            // instead of returning a partial order.
            throw ApiException(-1, "兑换结果不完整，请确认原兑换结果")
        }
        order
    }

    suspend fun listOrders(
        page: Int = 1,
        pageSize: Int = 20,
        status: String? = null
    ): Result<Page<ShopOrder>> = callSafely {
        val response = api.getJsonObject(
            "/app/shop/orders",
            mapOf(
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "status" to status
            )
        )
        Page.parse(response, ShopOrder::fromJson)
    }

    suspend fun getOrder(orderId: String): Result<ShopOrder> = callSafely {
        ShopOrder.fromJson(api.getJsonObject("/app/shop/orders/${orderId}") ?: JSONObject())
    }

    suspend fun completeOrder(orderId: String): Result<ShopOrder> = callSafely {
        // Any reply that is not an object becomes an empty one before parsing, and the same holds
        // for cancelOrder.
        ShopOrder.fromJson(api.postEmpty("/app/shop/orders/${orderId}/complete") as? JSONObject ?: JSONObject())
    }

    suspend fun cancelOrder(orderId: String): Result<ShopOrder> = callSafely {
        ShopOrder.fromJson(api.postEmpty("/app/shop/orders/${orderId}/cancel") as? JSONObject ?: JSONObject())
    }

    /**
     * Once set, this is never cleared, so all later loadRegions calls on this instance return the
     * same object.
     */
    private var regionCache: JSONObject? = null

    suspend fun loadRegions(): Result<JSONObject> = callSafely {
        // On a cache hit the lambda returns early with the stored object and makes no request.
        regionCache?.let { return@callSafely it }
        // A null reply throws before the assignment, so the cache never holds null and the next
        // call tries again.
        val response = api.getJsonObject("/app/shop/regions")
            ?: throw IllegalStateException("地区数据为空")
        regionCache = response
        response
    }

    suspend fun regions() = loadRegions()
}
