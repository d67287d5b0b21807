// Stand-in for the WindMill (ToBid) ad SDK, an ad service that can't be had here: only the members
// the app calls. It serves no real ads; every load and show is answered through the app's own
// listeners on the main thread.
package com.windmill.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WindMillAd {
    /** Stand-in setting: 0 lets every load fill; any other value fails each load with this error code. */
    public static int standInLoadError = 0;

    private static final WindMillAd INSTANCE = new WindMillAd();
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private boolean init;
    private String userId;

    public interface WindMillAdInitListener {
        void onInitSuccess();
        void onInitFailed(int error, String message);
    }

    public static WindMillAd sharedAds() { return INSTANCE; }

    public void startWithAppId(Context context, String appId, WMAdConfig config, WindMillAdInitListener listener) {
        MAIN.post(() -> {
            if (appId == null || appId.isEmpty()) {
                listener.onInitFailed(WindMillError.ERROR_INIT, "appId is empty");
            } else {
                init = true;
                listener.onInitSuccess();
            }
        });
    }

    public boolean isInit() { return init; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }
    public void setDebugEnable(boolean enable) { }
    public void setPersonalizedAdvertisingOn(boolean on) { }
    public void setAdult(boolean adult) { }

    /** The error a load ends with under standInLoadError, or null when it fills. */
    public static WindMillError loadError() {
        return standInLoadError == 0 ? null : new WindMillError(standInLoadError, "no ad fill");
    }
}
