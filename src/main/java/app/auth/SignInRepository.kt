/*
 * Wraps the sign-in endpoints of the API client. Each call runs inside ApiCalls.callSafely, which
 * yields a Result, and the JSON reply is parsed into a model. status and fetchCurrentCalendar
 * simply forward to fetchSignInStatus and to fetchCalendar with no year or month.
 */
package app.auth

import app.api.ApiCalls
import app.api.ApiClient
import app.bootstrap.Result
import app.model.SignInCalendar
import app.model.SignInResult
import app.model.SignInStatus
import org.json.JSONObject

internal class SignInRepository(private val api: ApiClient) {
    suspend fun fetchCalendar(year: Int? = null, month: Int? = null): Result<SignInCalendar> =
        ApiCalls.callSafely {
            // Leaving out year or month keeps its key in the map with a null value rather than
            // dropping the key.
            SignInCalendar.parse(api.getJsonObject("/app/sign-in/calendar", mapOf("year" to year?.toString(), "month" to month?.toString())))
        }

    suspend fun makeUpSignIn(signDate: String, rewardedAdRequestId: String?): Result<SignInResult> =
        ApiCalls.callSafely {
            val body = JSONObject().put("sign_date", signDate)
            // ad_request_id is added only when an ad request id is given, so a make-up without an
            // ad sends just sign_date.
            rewardedAdRequestId?.let { body.put("ad_request_id", it) }
            SignInResult.parse(api.postForJsonObject("/app/sign-in/makeup", body))
        }

    suspend fun signIn(): Result<SignInResult> =
        ApiCalls.callSafely {
            SignInResult.parse(api.postForJsonObject("/app/sign-in", JSONObject()))
        }

    suspend fun fetchSignInStatus(): Result<SignInStatus> =
        ApiCalls.callSafely {
            SignInStatus.parse(api.fetchJson("/app/sign-in"))
        }

    suspend fun status() = fetchSignInStatus()
    suspend fun fetchCurrentCalendar() = fetchCalendar()
}
