// Stand-in for the Pangle ad SDK (not served here): com.bytedance.sdk.openadsdk.TTAdConfig.
// This is a stand-in written from its caller (XzyAdManager.initThirdPartySdk).
package com.bytedance.sdk.openadsdk;

/**
 * 广告网络配置（替身）。
 */
public class TTAdConfig {

    private final String appId;
    private final boolean debug;
    private final boolean useMediation;

    private TTAdConfig(Builder builder) {
        this.appId = builder.appId;
        this.debug = builder.debug;
        this.useMediation = builder.useMediation;
    }

    public static class Builder {
        private String appId;
        private boolean debug;
        private boolean useMediation;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            this.useMediation = useMediation;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
