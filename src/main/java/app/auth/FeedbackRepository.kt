/*
 * Wraps the feedback endpoints of ApiClient. Each method builds a JSON body or a query map, calls
 * a fixed path under /app/feedback, and turns the JSON reply into model objects inside
 * ApiCalls.callSafely, which yields the Result. No state is kept besides the client, so calls can
 * come in any order. uploadImage returns a URL string, while createFeedback and sendMessage send
 * their images as a plain JSON array of strings.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiCalls
import app.api.ApiClient
import app.api.ApiException
import app.model.FeedbackCategory
import app.model.FeedbackTicket
import app.model.FeedbackTicketDetail
import app.model.JsonFields
import app.model.Page
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class FeedbackRepository(private val api: ApiClient) {
    suspend fun getCategories(): Result<List<FeedbackCategory>> = ApiCalls.callSafely {
        val json = api.getJsonObject("/app/feedback/categories")
        // A null reply, or a missing or non-array "items" field, falls back to an empty array, so
        // the result is an empty list rather than an error. Entries that are not JSON objects are
        // dropped by mapNotNull.
        val array = json?.optJSONArray("items") ?: JSONArray()
        (0 until array.length()).mapNotNull { index ->
            (array.opt(index) as? JSONObject)?.let(FeedbackCategory::fromJson)
        }
    }

    suspend fun createFeedback(categoryCode: String, content: String, images: List<String>): Result<FeedbackTicketDetail> = ApiCalls.callSafely {
        val json = JSONObject()
            .put("category_code", categoryCode)
            .put("content", content)
            .put("images", JSONArray(images))
        val response = api.postForJsonObject("/app/feedback", json)
        FeedbackTicketDetail.fromJson(response)
    }

    suspend fun listFeedbacks(status: String? = null, page: Int = 1, pageSize: Int = 20): Result<Page<FeedbackTicket>> = ApiCalls.callSafely {
        val json = api.getJsonObject(
            "/app/feedback",
            mapOf("status" to status, "page" to page.toString(), "page_size" to pageSize.toString())
        )
        Page.fromJson(json, FeedbackTicket::fromJson)
    }

    suspend fun getFeedback(ticketId: String): Result<FeedbackTicketDetail> = ApiCalls.callSafely {
        val json = api.getJsonObject("/app/feedback/$ticketId")
        FeedbackTicketDetail.fromJson(json)
    }

    suspend fun sendMessage(ticketId: String, body: String, images: List<String>): Result<FeedbackTicketDetail> = ApiCalls.callSafely {
        val json = JSONObject()
            .put("body", body)
            .put("images", JSONArray(images))
        val response = api.postForJsonObject("/app/feedback/$ticketId/messages", json)
        FeedbackTicketDetail.fromJson(response)
    }

    suspend fun uploadImage(bytes: ByteArray): Result<String> = ApiCalls.callSafely {
        // The bytes go as standard padded Base64 text in the "data" field; for example, three
        // bytes become four characters.
        val json = JSONObject().put("data", Base64.getEncoder().encodeToString(bytes))
        val data = api.postForJsonObject("/app/feedback/images", json)
        // A missing or blank "url" throws ApiException with code -2, so callers never get an empty
        // string back.
        JsonFields.optNonBlankString(data, "url")?.takeIf { it.isNotBlank() }
            ?: throw ApiException(-2, "截图上传结果异常，请重试")
    }
}
