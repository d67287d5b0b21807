// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd): one native ad, rendered as
// a plain placeholder view and reported exposed right after rendering.
package com.windmill.sdk.natives;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import java.util.List;

public class WMNativeAdData {
    private final Activity activity;
    private final AdInfo adInfo;
    private NativeAdInteractionListener listener;
    private View view;

    public interface NativeAdInteractionListener {
        void onADExposed(AdInfo info);
        void onADClicked(AdInfo info);
        void onADError(AdInfo info, WindMillError error);
        void onADRenderSuccess(AdInfo info, View view, float width, float height);
    }

    public interface Image { String getImageUrl(); }

    public interface AppInfo {
        String getAppName();
        String getAppPackageName();
        String getDeveloperName();
    }

    WMNativeAdData(Activity activity, String placementId) {
        this.activity = activity;
        this.adInfo = new AdInfo(placementId, 5);
    }

    public AdInfo getAdInfo() { return adInfo; }
    /**
     * Always true in this stub, and the material getters below all give null. Only the view that
     * render() builds carries the ad.
     */
    public boolean isExpressAd() { return true; }
    public void setInteractionListener(NativeAdInteractionListener listener) { this.listener = listener; }
    public View getExpressAdView() { return view; }

    public void render() {
        TextView label = new TextView(activity);
        label.setText("广告");
        label.setTextColor(Color.DKGRAY);
        label.setBackgroundColor(Color.LTGRAY);
        label.setGravity(Gravity.CENTER);
        label.setMinHeight(160);
        view = label;
        if (listener == null) return;
        listener.onADRenderSuccess(adInfo, view, -1f, -2f);
        WindMillAd.MAIN.post(() -> listener.onADExposed(adInfo));
    }

    public String getTitle() { return null; }
    public String getDesc() { return null; }
    public String getIconUrl() { return null; }
    public List<Image> getImageList() { return null; }
    public String getCTAText() { return null; }
    public AppInfo getAppInfo() { return null; }
}
