// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd).
package com.windmill.sdk.natives;

import com.windmill.sdk.WindMillError;
import java.util.List;

public interface WMNativeAdLoadListener {
    void onError(WindMillError error, String placementId);
    void onFeedAdLoad(List<WMNativeAdData> ads, String placementId);
}
