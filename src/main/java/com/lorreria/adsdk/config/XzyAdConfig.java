/*
 * Immutable SDK settings built through the nested builder. Callers chain the with* setters, each
 * of which returns the same builder, and then call build, which copies the four values into final
 * fields. Unset values keep their defaults: logging and tag display off, an empty config name and
 * resource id 0. Only the logging flag has a getter here.
 */
package com.lorreria.adsdk.config;

/**
 * SDK配置
 */
public class XzyAdConfig {

    /**
     * 是否输出日志
     */
    private final boolean logEnabled;
    /**
     * 是否显示广告标记
     */
    private final boolean tagEnabled;
    /**
     * 本地配置文件名
     */
    private final String configName;
    /**
     * 开屏广告背景资源
     */
    private final int splashBgResId;

    /**
     * Copies the builder's values at build time, so later changes to the builder do not affect
     * this instance.
     */
    private XzyAdConfig(XzyAdConfigBuilder builder) {
        this.logEnabled = builder.logEnabled;
        this.tagEnabled = builder.tagEnabled;
        this.configName = builder.configName;
        this.splashBgResId = builder.splashBgResId;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * 配置构建器
     */
    public static class XzyAdConfigBuilder {
        private boolean logEnabled = false;
        private boolean tagEnabled = false;
        private String configName = "";
        private int splashBgResId = 0;

        public XzyAdConfigBuilder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public XzyAdConfigBuilder withTagEnabled(boolean tagEnabled) {
            this.tagEnabled = tagEnabled;
            return this;
        }

        public XzyAdConfigBuilder withConfigName(String configName) {
            this.configName = configName;
            return this;
        }

        public XzyAdConfigBuilder withSplashBgResId(int splashBgResId) {
            this.splashBgResId = splashBgResId;
            return this;
        }

        public XzyAdConfig build() {
            return new XzyAdConfig(this);
        }
    }
}
