// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd).
package com.windmill.sdk.banner;

import java.util.Map;

public class WMBannerAdRequest {
    final String placementId;

    public WMBannerAdRequest(String slotCode, String placementId, Map<String, Object> options) {
        this.placementId = placementId;
    }
}
