/*
 * Wraps the reading and discovery endpoints of ApiClient. Each method builds a path, plus a query
 * map or a body where needed, and makes one call inside ApiCalls.callSafely. It then parses the
 * JSON through a model's fromJson, so callers get a Result rather than raw JSON. The class keeps
 * no state besides the client, so the methods need no calling order.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiCalls
import app.api.ApiClient
import app.model.ArticleSummary
import app.model.CategoryItem
import app.model.DiscoveryBanner
import app.model.LikeResult
import app.model.Page
import app.model.ReadClaimResult
import app.model.ReadingDetail
import org.json.JSONObject

class ReadingRepository(private val api: ApiClient) {
    suspend fun fetchBanner(id: String): Result<DiscoveryBanner> = ApiCalls.callSafely {
        // requireNotNull turns a null response into an IllegalArgumentException inside callSafely
        // instead of passing null to the parser.
        DiscoveryBanner.fromJson(requireNotNull(api.getJsonObject("/app/banners/$id")))
    }

    suspend fun fetchBanners(): Result<List<DiscoveryBanner>> = ApiCalls.callSafely {
        api.getArray("/app/banners").map { DiscoveryBanner.fromJson(it) }
    }

    suspend fun fetchReadingCategories(): Result<List<CategoryItem>> = ApiCalls.callSafely {
        api.getArray("/app/reading/categories").map { CategoryItem.fromJson(it) }
    }
    suspend fun listReadings(
        page: Int = 1,
        pageSize: Int = 20,
        query: String? = null,
        categoryId: String? = null,
        sort: String = "default",
        direction: String = "desc",
    ): Result<Page<ArticleSummary>> = ApiCalls.callSafely {
        // With the defaults, the map holds page "1", page_size "20", sort "default" and direction
        // "desc"; q and category_id stay in the map as null entries when not given.
        val params = mapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
            "q" to query,
            "category_id" to categoryId,
            "sort" to sort,
            "direction" to direction,
        )
        // Page.parse is given ArticleSummary::fromJson to build each item of the page.
        api.getRequiredJsonObject("/app/reading", params).let { Page.parse(it, ArticleSummary::fromJson) }
    }

    suspend fun fetchReading(id: String): Result<ReadingDetail> = ApiCalls.callSafely {
        api.getJsonObject("/app/reading/$id").let(ReadingDetail::fromJson)
    }

    suspend fun fetchNextReading(id: String): Result<ArticleSummary?> = ApiCalls.callSafely {
        // Through ?.let, a null response becomes a null summary rather than a failure.
        api.getJsonObject("/app/reading/$id/next")?.let(ArticleSummary::fromJson)
    }

    suspend fun fetchRecommendations(pageSize: Int, sort: String): Result<Page<ArticleSummary>> = ApiCalls.callSafely {
        api.getRequiredJsonObject("/app/reading/recommendations", mapOf("page_size" to pageSize.toString(), "sort" to sort))
            .let { Page.parse(it, ArticleSummary::fromJson) }
    }

    suspend fun likeReading(id: String): Result<LikeResult> = ApiCalls.callSafely {
        LikeResult.fromJson(api.postJsonObject("/app/reading/$id/like", JSONObject()))
    }

    suspend fun unlikeReading(id: String): Result<LikeResult> = ApiCalls.callSafely {
        // The as? cast yields null when the delete response is not a JSONObject.
        LikeResult.fromJson(api.delete("/app/reading/$id/like") as? JSONObject)
    }

    suspend fun claimRead(readingId: String, readToken: String): Result<ReadClaimResult> = ApiCalls.callSafely {
        ReadClaimResult.fromJson(
            api.postJsonObject("/app/reading/$readingId/read-claim", JSONObject().put("read_token", readToken))
        )
    }
}
