// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd).
package com.windmill.sdk.splash;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

/**
 * The stub WMSplashAd never calls onSplashAdFailToPresent or onSplashAdClicked.
 */
public interface WMSplashAdListener {
    void onSplashAdSuccessLoad(String placementId);
    void onSplashAdFailToLoad(WindMillError error, String placementId);
    void onSplashAdSuccessPresent(AdInfo info);
    void onSplashAdFailToPresent(WindMillError error, String placementId);
    void onSplashAdClicked(AdInfo info);
    void onSplashClosed(AdInfo info);
}
