/*
 * Keeps a per-owner queue of ad execution events in shared preferences and uploads it in batches.
 * Callers build trackers with createExecution and add events with enqueue, which appends under the
 * mutex up to the configured capacity and wakes the background loop started in init. Each loop
 * round runs flushQueue: it posts a batch, sends impression or ack calls per event, then removes
 * the posted events from storage. Limits come only from applyConfig; until a valid config arrives,
 * batchSize stays 0 and nothing is flushed. reportEvent separately posts one remembered event at
 * once, outside the queue.
 */
package app.ads

import android.content.Context
import app.api.ApiClient
import app.api.ApiException
import app.api.callSafely
import app.bootstrap.Result
import app.invite2.AdSession
import app.model.AdSlot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class AdEventQueue(
    context: Context,
    private val api: ApiClient,
    private val session: AdSession,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Holds the stored queue ("events"), platform names, the four limits and one "dropped:<owner>"
     * counter per owner.
     */
    private val prefs = context.getSharedPreferences("ad-execution", Context.MODE_PRIVATE)
    /**
     * Keyed by request_id; the value is the owner plus a private copy of the event. Only
     * rememberEvent adds entries and only removePending deletes them.
     */
    private val pending = ConcurrentHashMap<String, Pair<String, JSONObject>>()
    private val mutex = Mutex()
    /**
     * Conflated, so many trySend calls before the loop receives collapse into a single extra
     * flush.
     */
    private val channel = Channel<Unit>(Channel.CONFLATED)
    /**
     * All four limits default to 0 until applyConfig accepts values. With capacity 0, every
     * enqueue only increments the dropped counter.
     */
    @Volatile private var batchSize = prefs.getInt("batch_size", 0)
    @Volatile private var capacity = prefs.getInt("capacity", 0)
    @Volatile private var retrySeconds = prefs.getInt("retry_seconds", 0)
    @Volatile private var payloadBytes = prefs.getInt("payload_bytes", 0)
    // Flushes once, then again on every signal or, when a retry interval is configured, after it elapses.
    init { scope.launch { flushQueue(); while (true) { if (retrySeconds > 0) withTimeoutOrNull(retrySeconds * 1000L) { channel.receive() } else channel.receive(); flushQueue() } } }
    /**
     * Copies the event through its JSON text, so later changes by the caller do not reach the
     * stored copy. A repeated request_id replaces the earlier entry.
     */
    fun rememberEvent(owner: String, event: JSONObject) { pending[event.getString("request_id")] = owner to JSONObject(event.toString()) }
    /**
     * Uses commit, which writes synchronously; the queue paths call it while holding the mutex.
     */
    fun saveEvents(array: JSONArray) { prefs.edit().putString("events", array.toString()).commit() }
    /**
     * Returns null when there is no requestId, which by default is the signed-in user. A missing
     * or unparsable name map yields an empty platform name. rewardedUserId carries session.isGuest
     * only when the current user is the one the request is for; otherwise it is null.
     */
    fun createExecution(slot: AdSlot, startedAt: Long, scene: String, requestId: String? = session.currentUserId(), timingSource: String = "host_request"): AdEventTracker? {
        requestId ?: return null
        val platformName = runCatching { JSONObject(prefs.getString("platform_names", "{}") ?: "{}").optString(slot.platformCode) }.getOrNull().orEmpty()
        val rewardedUserId = session.isGuest.takeIf { session.currentUserId() == requestId }
        return AdEventTracker(this, slot, requestId, startedAt, scene, session, platformName, timingSource, rewardedUserId)
    }
    /** The tracker of one ad request by the user it is shown to (AdLoader.playAd). */
    fun createExecution(slot: AdSlot, ts: Long, scene: String, userId: String?): AdEventTracker? =
        createExecution(slot, ts, scene, requestId = userId)
    /** A tracker opened by the SDK itself (a banner refresh) for the signed-in user. */
    fun start(slot: AdSlot, startedAt: Long, scene: String, placementId: String, timingSource: String): AdEventTracker? =
        createExecution(slot, startedAt, scene, timingSource = timingSource)
    fun applyConfig(obj: JSONObject?) {
        obj ?: return
        val exec = obj.optJSONObject("execution") ?: return
        // Platform names are saved whenever an execution object is present, even if the limits
        // below are rejected.
        val names = JSONObject(); obj.optJSONArray("platforms")?.let { array ->
            for (i in 0 until array.length()) array.optJSONObject(i)?.let { names.put(it.optString("code"), it.optString("name")) }
        }
        prefs.edit().putString("platform_names", names.toString()).apply()
        val nextBatch = exec.optInt("batch_size"); val nextCapacity = exec.optInt("queue_capacity")
        val nextRetry = exec.optInt("retry_seconds"); val nextPayload = exec.optInt("payload_bytes")
        // Limits are applied all or nothing. For example, 50/500/30/4096 is accepted, but a
        // capacity of 50 rejects all four values.
        if (nextBatch !in 1..200 || nextCapacity !in 100..10000 || nextRetry !in 5..300 || nextPayload !in 1024..262144) return
        batchSize = nextBatch; capacity = nextCapacity; retrySeconds = nextRetry; payloadBytes = nextPayload
        // Persists the new limits off the caller's thread, then triggers a flush.
        scope.launch { prefs.edit().putInt("batch_size", batchSize).putInt("capacity", capacity).putInt("retry_seconds", retrySeconds).putInt("payload_bytes", payloadBytes).commit(); channel.trySend(Unit) }
    }
    /**
     * Posts the single remembered event unredacted and leaves it in pending. It fails when the
     * event is unknown or the signed-in user differs from its owner.
     */
    suspend fun reportEvent(requestId: String): Result<Unit> =
        callSafely {
            val item = pending[requestId] ?: throw ApiException(10000, "广告展示记录不存在，请重新展示")
            if (session.currentUserId() != item.first) throw ApiException(-4, "账号已变化，请重新确认")
            api.post("/app/ads/execution-events", JSONObject().put("owner_user_id", item.first).put("events", JSONArray().put(item.second)))
            Unit
        }
    suspend fun flushQueue() {
        // Does nothing while the feature is disabled, signed out or without a session key.
        if (batchSize == 0) return; val owner = session.currentUserId() ?: return; session.sessionKey ?: return
        val selected = mutex.withLock {
            // Takes the first batchSize events of the current owner, in stored order.
            val array = loadEvents(); (0 until array.length()).map { array.getJSONObject(it) }.filter { it.optString("owner") == owner }.take(batchSize)
        }
        if (selected.isEmpty()) return
        // Any failure after selection other than cancellation ends this round without touching the stored queue.
        try {
            // A missing "raw" object throws here, which the outer catch turns into an ended round.
            val events = selected.map { JSONObject(it.getJSONObject("event").toString()).apply { put("raw", limitPayload(getJSONObject("raw"))) } }
            api.post("/app/ads/execution-events", JSONObject().put("owner_user_id", owner).put("events", JSONArray(events)))
            for (item in selected) {
                val event = item.getJSONObject("event")
                // If the user switches mid-loop, nothing is removed, so the whole batch is posted
                // again in a later round.
                if (session.currentUserId() != owner) return
                val kind = event.optString("kind")
                val adType = item.optString("ad_type", event.optJSONObject("raw")?.optString("host_ad_type").orEmpty())
                try {
                    if (kind == "shown" && adType != "reward") api.post("/app/ads/impression", JSONObject().put("owner_user_id", owner).put("event_id", event.getString("request_id")).put("slot_code", event.getString("slot_code")).put("scene", event.optString("scene")))
                    // The ack uses trans_id as event_id when it is not blank, and falls back to
                    // request_id.
                    if (kind == "rewarded") api.post("/app/ads/ack", JSONObject().put("owner_user_id", owner).put("event_id", event.optString("trans_id").takeIf { !it.isBlank() } ?: event.getString("request_id")).put("slot_code", event.getString("slot_code")).put("platform_code", item.optString("platform_code")).put("trans_id", event.optString("trans_id")))
                } catch (error: ApiException) {
                    // Only rejected requests are recorded as a failure event; other errors abort the round.
                    if (error.subCode !in listOf(400, 404, 409)) throw error
                    // Stored asynchronously under a new event_id, so it is not removed together
                    // with this batch.
                    enqueue(owner, JSONObject(event.toString()).put("event_id", UUID.randomUUID().toString()).put("kind", "reporting_failed").put("raw", JSONObject().put("operation", kind).put("error_code", error.code).put("error_message", error.message)), adType, item.optString("platform_code"))
                }
            }
            // Re-reads storage and drops events by event_id, so events enqueued during the upload
            // survive. The signal below makes the loop fetch the next batch right away.
            val done = selected.map { it.getJSONObject("event").getString("event_id") }.toSet()
            mutex.withLock {
                val array = loadEvents()
                val next = (0 until array.length()).map { array.getJSONObject(it) }.filterNot { done.contains(it.getJSONObject("event").getString("event_id")) }
                saveEvents(JSONArray(next))
            }
            channel.trySend(Unit)
        } catch (e: CancellationException) { throw e } catch (_: Exception) { return }
    }
    /**
     * Returns before the event is stored; the flush signal is sent after the coroutine is
     * launched, so a flush can run before the write.
     */
    fun enqueue(owner: String, event: JSONObject, adType: String, platformCode: String) {
        scope.launch { mutex.withLock {
            val array = loadEvents(); val key = "dropped:$owner"
            // A full queue only counts the dropped event; the count is stored as its own event once there is room.
            if (array.length() >= capacity) prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit() else {
                val dropped = prefs.getInt(key, 0)
                // A queue_dropped marker is added only when there is room for it and the event
                // together. With capacity 100 and 98 stored, both fit; with 99 stored, only the
                // event is stored and the count keeps waiting.
                if (dropped > 0 && array.length() + 1 < capacity) {
                    val dropEvent = JSONObject(event.toString()).put("event_id", UUID.randomUUID().toString()).put("kind", "queue_dropped").put("raw", JSONObject().put("dropped_count", dropped))
                    array.put(JSONObject().put("owner", owner).put("event", dropEvent).put("ad_type", adType).put("platform_code", platformCode)); prefs.edit().remove(key).commit()
                }
                array.put(JSONObject().put("owner", owner).put("event", event).put("ad_type", adType).put("platform_code", platformCode)); saveEvents(array)
            }
        }; channel.trySend(Unit) }
    }
    /**
     * Compares the UTF-8 byte size of the redacted JSON text with payloadBytes and replaces an
     * oversized payload with a marker object.
     */
    fun limitPayload(raw: JSONObject): JSONObject {
        val redacted = redact(raw) as JSONObject
        return if (redacted.toString().toByteArray(Charsets.UTF_8).size <= payloadBytes) redacted else JSONObject().put("truncated", true).put("reason", "返回信息超过配置大小")
    }
    // Masks sensitive keys and credential-like values, descending into nested and JSON-encoded structures.
    private fun redact(value: Any?, depth: Int = 0): Any? = when {
        // Below this depth limit, deeper values are replaced rather than redacted.
        depth > MAX_DEPTH -> "[超出嵌套上限]"
        value is JSONObject -> JSONObject().apply { value.keys().forEach { key -> put(key, if (SENSITIVE_KEY_PATTERN.containsMatchIn(key)) "***" else redact(value.opt(key), depth + 1)) } }
        value is JSONArray -> JSONArray((0 until value.length()).map { redact(value.opt(it), depth + 1) })
        value is String -> {
            // A string holding a JSON object or array is redacted as that structure, so the result
            // is an object, not text.
            val nested = runCatching { JSONTokener(value).nextValue() }.getOrNull()
            if (nested is JSONObject || nested is JSONArray) redact(nested, depth + 1)
            else BEARER_PATTERN.replace(SIGN_PATTERN.replace(value) { "${it.groupValues[1]}${it.groupValues[2]}***" }, "Bearer ***")
        }
        else -> value
    }
    /**
     * Missing or corrupt storage reads as an empty queue, and the next save overwrites it.
     */
    private fun loadEvents(): JSONArray = runCatching { JSONArray(prefs.getString("events", "[]")) }.getOrNull() ?: JSONArray()
    fun removePending(requestId: String) { pending.remove(requestId) }
    companion object {
        private const val MAX_DEPTH = 12
        /**
         * Matches anywhere in a key, such as "access_token" or "user_phone". A matched key is
         * masked whatever its value type; "sign" is masked only as the whole key.
         */
        private val SENSITIVE_KEY_PATTERN = Regex(
            "secret|token|password|authorization|signature|^sign$|app.?key|api.?key|private.?key|public.?key|phone|mobile|id.?card|oaid|imei|android.?id",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Keeps the key and separator and masks the value, so "token=abc&x=1" becomes
         * "token=***&x=1".
         */
        private val SIGN_PATTERN = Regex(
            "([\\w-]*(?:secret|token|password|signature|authorization|app_key|api_key)|sign)([=:])[^\\s&;,]+",
            RegexOption.IGNORE_CASE,
        )
        private val BEARER_PATTERN = Regex("\\bBearer\\s+[^\\s;,]+", RegexOption.IGNORE_CASE)
    }
}
