// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd): an interstitial that plays
// and closes at once after showAd. Loads fail under WindMillAd.standInLoadError.
package com.windmill.sdk.interstitial;

import android.app.Activity;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import java.util.Map;

/**
 * showAd reports play start, play end and close in one main-thread turn, with no wait between them
 * and no load needed first, and it clears isReady; clicks and play errors never occur here.
 */
public class WMInterstitialAd {
    private final WMInterstitialAdRequest request;
    private WMInterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        this.request = request;
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) { this.listener = listener; }

    public boolean isReady() { return ready && !destroyed; }

    public void loadAd() {
        WindMillAd.MAIN.post(() -> {
            if (destroyed || listener == null) return;
            WindMillError error = WindMillAd.loadError();
            if (error != null) {
                listener.onInterstitialAdLoadError(error, request.placementId);
                return;
            }
            ready = true;
            listener.onInterstitialAdLoadSuccess(request.placementId);
        });
    }

    public void showAd(Activity activity, Map<String, Object> options) {
        WindMillAd.MAIN.post(() -> {
            if (destroyed || listener == null) return;
            ready = false;
            AdInfo info = new AdInfo(request.placementId, 4);
            listener.onInterstitialAdPlayStart(info);
            listener.onInterstitialAdPlayEnd(info);
            listener.onInterstitialAdClosed(info);
        });
    }

    public void destroy() { destroyed = true; }
}
