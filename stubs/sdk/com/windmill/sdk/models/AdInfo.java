// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd): what the SDK reports about
// one served ad. The stand-in network is "standin" and carries no price or material.
package com.windmill.sdk.models;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.natives.WMNativeAdData;
import java.util.Map;
import java.util.UUID;

public class AdInfo {
    private final String placementId;
    private final int adType;
    private final String loadId = UUID.randomUUID().toString();

    public AdInfo(String placementId, int adType) {
        this.placementId = placementId;
        this.adType = adType;
    }

    public String getNetworkName() { return "standin"; }
    public String getNetworkPlacementId() { return placementId; }
    public String getLoadId() { return loadId; }
    public String getCurrency() { return "CNY"; }
    /**
     * Fixed answers for every ad: the eCPM is "0" and the currency "CNY", not the price of the ad
     * that was served.
     */
    public String geteCPM() { return "0"; }
    public String getUserId() { return WindMillAd.sharedAds().getUserId(); }
    public int getAdType() { return adType; }
    public int getNetwork_adType() { return adType; }
    public String getAggreWaterfallId() { return null; }
    public int getAdSourceIndex() { return 0; }
    public int getReward_timing() { return 0; }
    public boolean getIsNativeAdSource() { return false; }
    public int getThirdMediationBiddingType() { return 0; }
    public int getNetworkId() { return 0; }
    public String getPlacementId() { return placementId; }
    public int getBidType() { return 0; }
    public String getGroupId() { return null; }
    public String getRuleId() { return null; }
    public String getAbFlag() { return null; }
    public boolean isHeaderBidding() { return false; }
    public int getLoadPriority() { return 0; }
    public int getPlayPriority() { return 0; }
    public String getScene() { return null; }
    public Map<String, Object> getOptions() { return null; }
    public String getNetWorkOptions() { return null; }
    public Map<String, Object> getSaasChannelInfo() { return null; }
    public String getPecpm() { return null; }
    public String getThirdMediationName() { return null; }
    public String getThirdMediationSlotId() { return null; }
    public String getThirdMediationPrice() { return null; }
    public WMNativeAdData getNativeAdData() { return null; }
}
