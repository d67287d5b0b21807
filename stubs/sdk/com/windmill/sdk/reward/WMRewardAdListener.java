// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd).
package com.windmill.sdk.reward;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

/**
 * The stub WMRewardAd never calls onVideoAdClicked or onVideoAdPlayError.
 */
public interface WMRewardAdListener {
    void onVideoAdLoadSuccess(String placementId);
    void onVideoAdLoadError(WindMillError error, String placementId);
    void onVideoAdPlayStart(AdInfo info);
    void onVideoAdPlayEnd(AdInfo info);
    void onVideoAdClicked(AdInfo info);
    void onVideoAdPlayError(WindMillError error, String placementId);
    void onVideoRewarded(AdInfo info, WMRewardInfo rewardInfo);
    void onVideoAdClosed(AdInfo info);
}
