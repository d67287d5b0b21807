/*
 * Wraps the ad endpoints of ApiClient as suspend calls, each run inside callSafely and returning a
 * Result. loadConfig passes the raw config JSON to the injected configureExecution callback before
 * parsing it into AdConfig. load and fetchAdConfig simply delegate to loadConfig. Both
 * watch-history methods hit the same endpoint but differ in query and response shape.
 */
package app.auth

import app.bootstrap.Result
import app.api.ApiClient
import app.api.callSafely
import app.model.AdConfig
import app.model.JsonFields
import app.model.Page
import app.model.QuaviFenState
import app.model.RewardItem
import org.json.JSONObject

class AdsRepository(
    private val api: ApiClient,
    private val configureExecution: (JSONObject?) -> Unit,
) {
    suspend fun loadConfig(): Result<AdConfig> = callSafely {
        val json = api.getJsonObject("/app/ads/config")
        // The callback runs before AdConfig.fromJson, so it has already seen the response even if
        // parsing then throws.
        configureExecution(json)
        AdConfig.fromJson(json)
    }

    suspend fun fetchQuaviFen(): Result<QuaviFenState> = callSafely {
        QuaviFenState.fromJson(api.getJsonObject("/app/ads/reward-box"))
    }

    suspend fun fetchRewardStatus(eventId: String): Result<RewardItem> = callSafely {
        RewardItem.fromJson(
            api.getJsonObjectWithQuery("/app/ads/reward-status", mapOf("event_id" to eventId)),
        )
    }

    /**
     * Fixed count 10 and today_only true; Page.parse maps each entry, where missing id, started_at
     * or completed throw in org.json, missing status becomes "pending", wallet_amount 0, legacy
     * false.
     */
    suspend fun fetchWatchHistory(page: Int = 1) = callSafely {
        Page.parse(
            api.getJsonObjectWithQuery(
                "/app/ads/watch-history",
                mapOf(
                    "count" to "10",
                    "today_only" to "true",
                    "page" to page.toString(),
                ),
            ),
        ) { json ->
            WatchRecord(
                id = json.getString("id"),
                createdAt = json.getString("started_at"),
                completed = json.getBoolean("completed"),
                status = JsonFields.optNonBlankString(json, "status") ?: "pending",
                walletAmount = JsonFields.optIntOrDefault(json, "wallet_amount", 0),
                transactionId = JsonFields.optNonBlankString(json, "transaction_id"),
                legacy = JsonFields.optBooleanOrDefault(json, "legacy", false),
            )
        }
    }

    /**
     * Unpaged variant reading the "items" array; unlike fetchWatchHistory, a missing legacy field
     * defaults to true here.
     */
    suspend fun fetchWatchHistoryItems(count: Int): Result<List<WatchRecord>> = callSafely {
        JsonFields.optJsonObjectList(
            api.getJsonObjectWithQuery("/app/ads/watch-history", mapOf("count" to count.toString())),
            "items",
        ).map { json ->
            WatchRecord(
                id = json.getString("id"),
                createdAt = json.getString("started_at"),
                completed = json.getBoolean("completed"),
                status = JsonFields.optNonBlankString(json, "status") ?: "pending",
                walletAmount = JsonFields.optIntOrDefault(json, "wallet_amount", 0),
                transactionId = JsonFields.optNonBlankString(json, "transaction_id"),
                legacy = JsonFields.optBooleanOrDefault(json, "legacy", true),
            )
        }
    }

    /**
     * Both are aliases for loadConfig, so they share its callback side effect.
     */
    suspend fun load() = loadConfig()
    suspend fun fetchAdConfig() = loadConfig()
}
