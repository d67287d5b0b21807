// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd).
package com.windmill.sdk.natives;

import java.util.Map;

public class WMNativeAdRequest {
    final String placementId;

    public WMNativeAdRequest(String slotCode, String placementId, Map<String, Object> options) {
        this.placementId = placementId;
    }
}
