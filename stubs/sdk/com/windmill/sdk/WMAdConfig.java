// Stand-in for the WindMill ad SDK (see WindMillAd): start-up settings.
package com.windmill.sdk;

public class WMAdConfig {
    private final String appId;

    private WMAdConfig(String appId) { this.appId = appId; }

    public String getAppId() { return appId; }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) { this.appId = appId; return this; }
        public WMAdConfig build() { return new WMAdConfig(appId); }
    }
}
