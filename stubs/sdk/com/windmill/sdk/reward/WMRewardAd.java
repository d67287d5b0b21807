// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd): a reward video. A video
// watched to the end (standInWatchToEnd) reports its reward with a WMRewardInfo before it
// closes; one closed early only closes. Loads fail under WindMillAd.standInLoadError.
package com.windmill.sdk.reward;

import android.app.Activity;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import java.util.Map;
import java.util.UUID;

public class WMRewardAd {
    /** Stand-in setting: true plays each video to the end, false closes it early. */
    public static boolean standInWatchToEnd = true;

    private final WMRewardAdRequest request;
    private WMRewardAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
    }

    public void setRewardAdListener(WMRewardAdListener listener) { this.listener = listener; }

    public boolean isReady() { return ready && !destroyed; }

    public void loadAd() {
        WindMillAd.MAIN.post(() -> {
            if (destroyed || listener == null) return;
            WindMillError error = WindMillAd.loadError();
            if (error != null) {
                listener.onVideoAdLoadError(error, request.placementId);
                return;
            }
            ready = true;
            listener.onVideoAdLoadSuccess(request.placementId);
        });
    }

    public void showAd(Activity activity, Map<String, Object> options) {
        boolean watchToEnd = standInWatchToEnd;
        WindMillAd.MAIN.post(() -> {
            if (destroyed || listener == null) return;
            ready = false;
            AdInfo info = new AdInfo(request.placementId, 1);
            listener.onVideoAdPlayStart(info);
            if (watchToEnd) {
                listener.onVideoAdPlayEnd(info);
                listener.onVideoRewarded(info, new WMRewardInfo(UUID.randomUUID().toString(), WindMillAd.sharedAds().getUserId()));
            }
            listener.onVideoAdClosed(info);
        });
    }

    public void destroy() { destroyed = true; }
}
