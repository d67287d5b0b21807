// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd): a splash ad that loads,
// shows a plain placeholder in the container and closes at once, or fails under
// WindMillAd.standInLoadError.
package com.windmill.sdk.splash;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

/**
 * The placeholder is removed in the same main-thread turn it is added, so nothing is drawn;
 * calling destroy inside onSplashAdSuccessPresent suppresses onSplashClosed.
 */
public class WMSplashAd {
    private final Activity activity;
    private final WMSplashAdRequest request;
    private WMSplashAdListener listener;
    private boolean destroyed;

    public WMSplashAd(Activity activity, WMSplashAdRequest request) {
        this.activity = activity;
        this.request = request;
    }

    public void setSplashAdListener(WMSplashAdListener listener) { this.listener = listener; }

    public void loadAdAndShow(ViewGroup container) {
        WindMillAd.MAIN.post(() -> {
            if (destroyed || listener == null) return;
            WindMillError error = WindMillAd.loadError();
            if (error != null) {
                listener.onSplashAdFailToLoad(error, request.placementId);
                return;
            }
            listener.onSplashAdSuccessLoad(request.placementId);
            TextView view = new TextView(activity);
            view.setText("广告");
            container.addView(view);
            AdInfo info = new AdInfo(request.placementId, 2);
            listener.onSplashAdSuccessPresent(info);
            container.removeView(view);
            if (!destroyed) listener.onSplashClosed(info);
        });
    }

    public void destroy() { destroyed = true; }
}
