// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd): a native (feed) ad request
// that returns one template-rendered placeholder ad, or fails under WindMillAd.standInLoadError.
package com.windmill.sdk.natives;

import android.app.Activity;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import java.util.Collections;

public class WMNativeAd {
    private final Activity activity;
    private final WMNativeAdRequest request;
    private WMNativeAdLoadListener listener;
    private boolean destroyed;

    public WMNativeAd(Activity activity, WMNativeAdRequest request) {
        this.activity = activity;
        this.request = request;
    }

    public void setNativeAdLoadListener(WMNativeAdLoadListener listener) { this.listener = listener; }

    /**
     * The count is ignored here. A load that fills always hands back a list of exactly one ad,
     * however many were asked for.
     */
    public void loadAd(int count) {
        WindMillAd.MAIN.post(() -> {
            if (destroyed || listener == null) return;
            WindMillError error = WindMillAd.loadError();
            if (error != null) {
                listener.onError(error, request.placementId);
                return;
            }
            listener.onFeedAdLoad(Collections.singletonList(new WMNativeAdData(activity, request.placementId)), request.placementId);
        });
    }

    public void destroy() { destroyed = true; }
}
