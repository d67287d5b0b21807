/*
 * Wraps the family endpoints of ApiClient as suspend calls, each run inside ApiCalls.callSafely
 * and returning a Result of a parsed model. Reads go through getJsonObject with query maps, and
 * writes go through postForJsonObject with a JSON body. The two money-moving calls, dissolve and
 * extract, also send an Idempotency-Key header. They check the parsed reply and throw ApiException
 * with code -1 when it lacks the expected outcome. The class holds no state beyond the client.
 */
package app.auth

import app.bootstrap.Result
import android.net.Uri

import app.api.ApiCalls
import app.api.ApiClient
import app.api.ApiException
import app.model.FamilyFundActionResult
import app.model.FamilyFundRow
import app.model.FamilyMe
import app.model.FamilyMemberDetail
import app.model.FamilyMemberRow
import app.model.FamilyPeek
import app.model.Page

import org.json.JSONObject

/**
 * 家族 API 轻封装：
 *  - getMe(): 自己的家庭信息
 *  - peekFamily(familyNo): 预览家庭
 *  - createFamily(name): 建立家庭
 *  - joinFamily(familyNo): 申请加入家庭
 *  - dissolveFamily(familyNo, idempotencyKey): 解散家庭
 *  - leaveFamily(): 退出家庭
 *  - extractFunds(amount, idempotencyKey): 从家庭资金中提取
 *  - getFunds(page, pageSize): 家庭资金流水（分页）
 *  - getMembers(page, pageSize): 成员列表（分页）
 *  - getMember(memberId, page, pageSize): 成员详情
 */
class FamilyApi(private val api: ApiClient) {

    /**
     * A null reply is parsed as an empty JSONObject rather than passed on as null, the same
     * pattern that peek, create, join, leave and getMember use.
     */
    suspend fun getMe(): Result<FamilyMe> = ApiCalls.callSafely {
        FamilyMe.parse(api.getJsonObject("/app/family/me") ?: JSONObject())
    }

    suspend fun peekFamily(familyNo: String): Result<FamilyPeek> = ApiCalls.callSafely {
        val data = api.getJsonObject(
            "/app/family/peek",
            mapOf("family_no" to familyNo),
        )
        FamilyPeek.parse(data ?: JSONObject())
    }

    suspend fun createFamily(name: String): Result<FamilyMe> = ApiCalls.callSafely {
        val body = JSONObject().put("name", name)
        FamilyMe.parse(api.postForJsonObject("/app/family/create", body) ?: JSONObject())
    }

    suspend fun joinFamily(familyNo: String): Result<FamilyMe> = ApiCalls.callSafely {
        val body = JSONObject().put("family_no", familyNo)
        FamilyMe.parse(api.postForJsonObject("/app/family/join", body) ?: JSONObject())
    }

    /**
     * Leaving posts an empty JSON object as the body, so the request names no family number.
     */
    suspend fun leaveFamily(): Result<FamilyMe> = ApiCalls.callSafely {
        val body = JSONObject()
        FamilyMe.parse(api.postForJsonObject("/app/family/leave", body) ?: JSONObject())
    }

    /**
     * The caller supplies the key, which is sent unchanged as the Idempotency-Key header, while
     * the family number goes in the body.
     */
    suspend fun dissolveFamily(familyNo: String, idempotencyKey: String): Result<FamilyFundActionResult> {
        return ApiCalls.callSafely {
            val body = JSONObject().put("family_no", familyNo)
            val data = api.postForJsonObject(
                "/app/family/dissolve",
                body,
                mapOf("Idempotency-Key" to idempotencyKey),
            )
            val result = FamilyFundActionResult.parse(data)
            // Any parsed kind other than "dissolved" counts as an incomplete result and is thrown
            // instead of returned.
            if (result.kind != "dissolved") {
                throw ApiException(-1, "家庭解散结果不完整，请确认原请求结果")
            }
            result
        }
    }

    suspend fun extractFunds(amount: Int, idempotencyKey: String): Result<FamilyFundActionResult> {
        return ApiCalls.callSafely {
            val body = JSONObject().put("amount", amount)
            val data = api.postForJsonObject(
                "/app/family/extract",
                body,
                mapOf("Idempotency-Key" to idempotencyKey),
            )
            val result = FamilyFundActionResult.parse(data)
            // Only these three kinds are accepted as a finished extraction outcome.
            val validKind = result.kind in setOf("extracted", "skipped", "held")
            // The raw reply is checked as well as the parsed one. A null reply fails, and so does
            // an amount sent as the string "5", even if parsing would coerce it, because opt does
            // not return a Number. A parsed amount below zero, such as -1, also fails.
            if (!validKind || data?.opt("amount") !is Number || result.amount < 0) {
                throw ApiException(-1, "家庭提取结果不完整，请确认原请求结果")
            }
            result
        }
    }

    /**
     * page and pageSize are sent as the string query parameters page and page_size, and each row
     * of the returned page is built by FamilyFundRow.parse.
     */
    suspend fun getFunds(page: Int, pageSize: Int): Result<Page<FamilyFundRow>> = ApiCalls.callSafely {
        Page.parse(
            api.getJsonObject(
                "/app/family/funds",
                mapOf("page" to page.toString(), "page_size" to pageSize.toString()),
            ),
        ) { o -> FamilyFundRow.parse(o) }
    }

    suspend fun getMembers(page: Int, pageSize: Int): Result<Page<FamilyMemberRow>> = ApiCalls.callSafely {
        Page.parse(
            api.getJsonObject(
                "/app/family/members",
                mapOf("page" to page.toString(), "page_size" to pageSize.toString()),
            ),
        ) { o -> FamilyMemberRow.parse(o) }
    }

    /**
     * page and pageSize default to 1 and 20 and are sent as query parameters alongside the member
     * path.
     */
    suspend fun getMember(memberId: String, page: Int = 1, pageSize: Int = 20): Result<FamilyMemberDetail> = ApiCalls.callSafely {
        // Uri.encode escapes the id so it stays a single path segment, for example "a/b" becomes
        // "a%2Fb".
        val path = "/app/family/members/" + Uri.encode(memberId)
        FamilyMemberDetail.parse(
            api.getJsonObject(path, mapOf("page" to page.toString(), "page_size" to pageSize.toString())) ?: JSONObject(),
        )
    }
}
