// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd).
package com.windmill.sdk.reward;

import java.util.Map;

public class WMRewardAdRequest {
    final String placementId;

    public WMRewardAdRequest(String slotCode, String placementId, Map<String, Object> options) {
        this.placementId = placementId;
    }
}
