// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd): a banner view holding a
// plain placeholder. It loads, then reports itself shown once it is attached; it never refreshes.
// Loads fail under WindMillAd.standInLoadError.
package com.windmill.sdk.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

/**
 * Load results arrive one main-thread turn after loadAd, and onAdShown comes on the turn after
 * that, only while the view is attached and not destroyed; no click or close callback ever fires
 * here.
 */
public class WMBannerView extends FrameLayout {
    private WMBannerAdListener listener;
    private boolean destroyed;

    public interface WMBannerAdListener {
        void onAdLoadSuccess(String placementId);
        void onAdLoadError(WindMillError error, String placementId);
        void onAdShown(AdInfo info);
        void onAdClicked(AdInfo info);
        void onAdClosed(AdInfo info);
        void onAdAutoRefreshed(AdInfo info);
        void onAdAutoRefreshFail(WindMillError error, String placementId);
    }

    public WMBannerView(Activity activity) {
        super(activity);
        TextView label = new TextView(activity);
        label.setText("广告");
        label.setTextColor(Color.DKGRAY);
        label.setBackgroundColor(Color.LTGRAY);
        label.setGravity(Gravity.CENTER);
        label.setMinHeight(120);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setBannerAdListener(WMBannerAdListener listener) { this.listener = listener; }

    public void loadAd(WMBannerAdRequest request) {
        WindMillAd.MAIN.post(() -> {
            if (destroyed || listener == null) return;
            WindMillError error = WindMillAd.loadError();
            if (error != null) {
                listener.onAdLoadError(error, request.placementId);
                return;
            }
            listener.onAdLoadSuccess(request.placementId);
            WindMillAd.MAIN.post(() -> {
                if (!destroyed && getParent() != null) listener.onAdShown(new AdInfo(request.placementId, 7));
            });
        });
    }

    public void destroy() { destroyed = true; }
}
