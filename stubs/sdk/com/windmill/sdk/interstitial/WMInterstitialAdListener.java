// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd).
package com.windmill.sdk.interstitial;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

/**
 * The stub WMInterstitialAd never calls onInterstitialAdClicked or onInterstitialAdPlayError.
 */
public interface WMInterstitialAdListener {
    void onInterstitialAdLoadSuccess(String placementId);
    void onInterstitialAdPlayStart(AdInfo info);
    void onInterstitialAdClicked(AdInfo info);
    void onInterstitialAdClosed(AdInfo info);
    void onInterstitialAdPlayEnd(AdInfo info);
    void onInterstitialAdPlayError(WindMillError error, String placementId);
    void onInterstitialAdLoadError(WindMillError error, String placementId);
}
