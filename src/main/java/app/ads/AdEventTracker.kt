/*
 * Turns ad SDK callbacks for one ad request into JSON event records and hands each one to
 * AdEventQueue under the owner. Each instance makes one request id when it is built. Every event
 * gets fixed top-level fields plus a "raw" details object that is passed through the queue's
 * limitPayload. The instance also remembers which one-shot kinds it has already seen and keeps
 * failed and shown flags for callers to read. A "shown" event also marks the slot shown on the
 * session, but only while the session's current owner is still this owner.
 */
package app.ads

import android.os.SystemClock
import app.config.AppConfig
import app.invite2.AdSession
import app.model.AdSlot
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.reward.WMRewardInfo
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AdEventTracker(
    private val queue: AdEventQueue,
    private val slot: AdSlot,
    private val owner: String,
    private val startedAt: Long,
    private val scene: String,
    private val session: AdSession,
    private val platformName: String,
    private val timingSource: String,
    private val guestAtCapture: Boolean?,
) {
    val requestId: String = UUID.randomUUID().toString()
    /**
     * Moves startedAt onto the elapsedRealtime clock, so elapsed_ms later ignores changes to the
     * wall clock. For example, with startedAt 3000 ms ago and elapsedRealtime at 50000, the offset
     * is 47000. If startedAt is in the future, coerceAtLeast(0) sets the offset to the current
     * elapsedRealtime, so elapsed_ms starts from zero.
     */
    private val elapsedOffset = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
    private val seenKinds = linkedSetOf<String>()
    private var failed = false
    private var shown = false

    val isFailed: Boolean
        get() = failed

    val isShown: Boolean
        get() = shown

    /**
     * Guards seenKinds and both flags when SDK callbacks arrive on different threads.
     */
    @Synchronized
    fun record(kind: String, info: AdInfo? = null, error: WindMillError? = null, reward: WMRewardInfo? = null, extra: JSONObject = JSONObject()) {
        // details is the caller's own extra object, so the keys put below also show up in the
        // object the caller holds. The default argument makes a new JSONObject for each call.
        val details = extra
        // Any exception is swallowed, so record never throws. Because runCatching is inline, the
        // return on the next line leaves record itself.
        runCatching {
            // A repeated one-shot kind stops here, before any flag changes or anything is
            // enqueued.
            if (kind in oneShotKinds && !seenKinds.add(kind)) return
            // These flags are only ever set, never cleared. They stay set even if a later step
            // throws.
            if (kind in listOf("load_failed", "show_failed", "timeout", "no_fill")) failed = true
            if (kind == "shown") {
                shown = true
                // If another owner has taken over the session, the shown flag is still set but the
                // session is left alone.
                if (session.currentOwner() == owner) session.markShown(slot.code)
            }
            details.put("host_ad_type", slot.adType?.code.orEmpty()).put("timing_source", timingSource)
            val payload = JSONObject()
                .put("event_id", UUID.randomUUID().toString())
                .put("request_id", requestId)
                .put("slot_code", slot.code)
                .put("platform_code", slot.platformCode)
                .put("platform_name", platformName.takeUnless { it.isBlank() })
                .put("ad_type", slot.adType?.code.orEmpty())
                .put("is_guest_at_capture", guestAtCapture)
                .put("scene", scene)
                .put("app_version", AppConfig.instance.versionName)
                .put("started_at", Instant.ofEpochMilli(startedAt).toString())
                .put("occurred_at", Instant.ofEpochMilli(maxOf(startedAt, System.currentTimeMillis())).toString())
                .put("elapsed_ms", (SystemClock.elapsedRealtime() - elapsedOffset).coerceIn(0L, Int.MAX_VALUE.toLong()))
                .put("kind", kind)
            val metadataResult = runCatching {
                info?.let {
                    payload
                        .put("network", it.getNetworkName()?.take(128))
                        .put("network_slot", it.getNetworkPlacementId()?.take(128))
                        .put("load_id", it.getLoadId()?.take(128))
                        .put("currency", it.getCurrency()?.take(16))
                    // The eCPM string is kept only if it parses as a BigDecimal that is not
                    // negative, has at most 20 digits and at most 6 decimal places. "12.5" passes,
                    // while "-1" or "1.1234567" is dropped and no ecpm fields are written.
                    val priceFen = it.geteCPM()?.toBigDecimalOrNull()?.takeIf { price ->
                        price.signum() >= 0 && price.precision() <= 20 && price.scale() <= 6
                    }
                    if (priceFen != null) {
                        payload.put("ecpm", priceFen.toPlainString())
                            .put("price_unit", "fen_per_mille").put("price_source", "tobid_sdk")
                    }
                    // Unlike the top-level fields, these values are not cut to length, and the
                    // unparsed eCPM string is kept as eCPM_original.
                    details
                        .put("sdk_user_id", it.getUserId())
                        .put("ad_type", it.getAdType())
                        .put("network_ad_type", it.getNetwork_adType())
                        .put("waterfall_id", it.getAggreWaterfallId())
                        .put("ad_source_index", it.getAdSourceIndex())
                        .put("reward_timing", it.getReward_timing())
                        .put("native_ad_source", it.getIsNativeAdSource())
                        .put("third_mediation_bidding_type", it.getThirdMediationBiddingType())
                        .put("network_id", it.getNetworkId())
                        .put("placement_id", it.getPlacementId())
                        .put("eCPM_original", it.geteCPM())
                        .put("bid_type", it.getBidType())
                        .put("group_id", it.getGroupId())
                        .put("rule_id", it.getRuleId())
                        .put("ab_flag", it.getAbFlag())
                        .put("is_header_bidding", it.isHeaderBidding())
                        .put("load_priority", it.getLoadPriority())
                        .put("play_priority", it.getPlayPriority())
                        .put("scene", it.getScene())
                        .put("options", it.getOptions()?.let(::JSONObject))
                        .put("network_options", it.getNetWorkOptions())
                        .put("saas_channel_info", it.getSaasChannelInfo()?.let(::JSONObject))
                        .put("pecpm", it.getPecpm())
                        .put("third_mediation_name", it.getThirdMediationName())
                        .put("third_mediation_slot_id", it.getThirdMediationSlotId())
                        .put("third_mediation_price", it.getThirdMediationPrice())
                        .also { data ->
                            it.getNativeAdData()?.let { native ->
                                data
                                    .put("title", native.getTitle())
                                    .put("description", native.getDesc())
                                    .put("icon_url", native.getIconUrl())
                                    .put("image_urls", JSONArray(native.getImageList()?.map { image -> image.getImageUrl() } ?: emptyList<String>()))
                                    .put("cta_text", native.getCTAText())
                                // App details are added only when the native ad data has app info.
                                native.getAppInfo()?.let { app ->
                                    data
                                        .put("app_name", app.getAppName())
                                        .put("app_package", app.getAppPackageName())
                                        .put("developer_name", app.getDeveloperName())
                                }
                            }
                        }
                }
            }
            metadataResult.exceptionOrNull()?.let { details.put("metadata_error", it::class.java.simpleName) }
            error?.let {
                // At the top level the code is a string. In details it stays the SDK's raw value.
                payload.put("error_code", it.getErrorCode().toString())
                details.put("error_code", it.getErrorCode()).put("extra_error_code", it.getExtraErrorCode()).put("error_message", it.getMessage())
            }
            reward?.let {
                // Cut to 128 characters at the top level, while details keeps the full trans_id.
                payload.put("trans_id", it.getTrans_id()?.take(128))
                details.put("reward_user_id", it.getUser_id()).put("reward", it.isReward()).put("trans_id", it.getTrans_id()).put("third_trans_id", it.getThird_trans_id()).put("custom_data", it.getCustomData()?.let(::JSONObject))
            }
            details.put("platform_code", slot.platformCode)
            // raw holds whatever limitPayload returns for the details object.
            payload.put("raw", queue.limitPayload(details))
            // Only shown events in the signin_makeup scene are also handed to rememberEvent,
            // before they are enqueued.
            if (kind == "shown" && scene == "signin_makeup") queue.rememberEvent(owner, payload)
            queue.enqueue(owner, payload, slot.adType?.code.orEmpty(), slot.platformCode)
        }
    }

    /** The same record under the argument names some SDK callbacks use. */
    fun track(
        kind: String,
        info: AdInfo? = null,
        error: WindMillError? = null,
        rewardInfo: WMRewardInfo? = null,
        extra: JSONObject? = null,
        data: JSONObject? = null,
        ad: AdInfo? = null,
    ) = record(kind, ad ?: info, error, rewardInfo, extra ?: data ?: JSONObject())

    /**
     * load_failed, show_failed and no_fill are not in this set, so they can be recorded more than
     * once. timeout sets the failed flag and is also one-shot.
     */
    private companion object {
        // Event kinds recorded at most once per request.
        val oneShotKinds = setOf(
            "refresh_observed",
            "requested",
            "loaded",
            "shown",
            "completed",
            "rewarded",
            "closed",
            "timeout",
            "cancelled",
            "house",
        )
    }
}
