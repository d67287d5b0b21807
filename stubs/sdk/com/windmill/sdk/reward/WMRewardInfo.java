// Stand-in for the WindMill ad SDK (see com.windmill.sdk.WindMillAd): the reward of a video
// watched to the end.
package com.windmill.sdk.reward;

public class WMRewardInfo {
    private final String transId;
    private final String userId;

    public WMRewardInfo(String transId, String userId) {
        this.transId = transId;
        this.userId = userId;
    }

    public String getTrans_id() { return transId; }
    public String getUser_id() { return userId; }
    public boolean isReward() { return true; }
    public String getThird_trans_id() { return null; }
    public String getCustomData() { return null; }
}
