/*
 * Wraps the coupon endpoints of ApiClient. Each method builds a path and an optional query or
 * body, makes one request inside callSafely, and parses the JSON with the model's factory into a
 * Result. The methods share only the api client and need no call order.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiClient
import app.api.callSafely
import app.model.CouponActivity
import app.model.CouponClaim
import app.model.Page
import org.json.JSONObject

class CouponService(
    private val api: ApiClient,
) {
    suspend fun fetchActivities(
        page: Int,
        category: String? = null
    ): Result<Page<CouponActivity>> = callSafely {
        val params = buildMap {
            put("page", page.toString())
            // Category is sent only when it is non-null and not blank, so "" or "  " leaves page
            // as the only query parameter.
            category?.takeIf { !it.isBlank() }?.let { put("category", it) }
        }
        val response = api.getJsonObject("/app/coupons/activities", params)
        Page.parse(response, CouponActivity::from)
    }

    suspend fun fetchActivityDetail(id: String): Result<CouponActivity> = callSafely {
        val response = api.getJsonObject("/app/coupons/activities/$id")
        CouponActivity.from(response)
    }

    /**
     * requestId is sent in the body as request_id, and the result is the redirect_url string. A
     * null response reaches error(), which throws inside callSafely.
     */
    suspend fun claimCoupon(activityId: String, requestId: String): Result<String> = callSafely {
        val body = JSONObject().put("request_id", requestId)
        val response = api.postForJsonObject("/app/coupons/activities/$activityId/claim", body)
        (response?.getString("redirect_url")
            ?: error("领取响应缺少链接"))
    }

    suspend fun fetchClaimDetail(id: String): Result<CouponClaim> = callSafely {
        val response = api.getJsonObject("/app/coupons/claims/$id")
        CouponClaim.from(response)
    }

    /**
     * The page number is sent as a string query parameter, with no category filter.
     */
    suspend fun fetchClaims(page: Int): Result<Page<CouponClaim>> = callSafely {
        val response = api.getJsonObject("/app/coupons/claims", mapOf("page" to page.toString()))
        Page.parse(response, CouponClaim::from)
    }
}
