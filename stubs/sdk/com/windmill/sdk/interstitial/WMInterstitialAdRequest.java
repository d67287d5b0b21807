// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd).
package com.windmill.sdk.interstitial;

import java.util.Map;

public class WMInterstitialAdRequest {
    final String placementId;

    public WMInterstitialAdRequest(String slotCode, String placementId, Map<String, Object> options) {
        this.placementId = placementId;
    }
}
