/*
 * Combines the cloud, HttpDns, IPv6, trace and statistics settings with a net log flag into one
 * immutable object. The values come from a mutable Builder that creates a default object for each
 * nested config left null. InitParameter.Builder builds one of these when none is supplied, so the
 * defaults below reach callers that set nothing.
 */
package com.ixtavio.cmn.func.config;

public class HttpExtConfig {
        /**
         * 云控配置
         */
        public final CloudConfig cloudConfig;
        /**
         * Httpdns configuration
         */
        public final HttpDnsConfig httpDnsConfig;
        /**
         * ipv6 configuration
         */
        public final IPv6Config iPv6Config;
        /**
         * http app trace config
         */
        public final AppTraceConfig appTraceConfig;


        /**
         * The statistics report interface provided by the net library
         */
        public final HttpStatConfig2 httpStatConfig;

        /**
         * Whether to close the net log
         */
        public final boolean closeNetLog;

        /**
         * Fields are copied after build() has filled the nulls, so the four nested configs are
         * non-null here, but httpStatConfig can still be null.
         */
        private HttpExtConfig(Builder builder) {
            this.cloudConfig = builder.cloudConfig;
            this.httpDnsConfig = builder.httpDnsConfig;
            this.iPv6Config = builder.iPv6Config;
            this.appTraceConfig = builder.appTraceConfig;
            this.httpStatConfig = builder.httpStatConfig;
            this.closeNetLog = builder.closeNetLog;
        }

    public static class Builder {
        /**
         * 云控配置
         */
         public CloudConfig cloudConfig;
        /**
         * Httpdns configuration
         */
        public HttpDnsConfig httpDnsConfig;
        /**
         * ipv6 configuration
         */
        public IPv6Config iPv6Config;
        /**
         * http app trace config
         */
        public AppTraceConfig appTraceConfig;

        /**
         * The statistics report interface provided by the net library
         */
        public HttpStatConfig2 httpStatConfig;

        /**
         * 不开启日志云
         */
        public boolean closeNetLog = true;

        /**
         * Each null nested config is replaced by its own builder's defaults. For example, an empty
         * builder gets a CloudConfig with enableCloudConfig true and productId 54883, and an
         * AppTraceConfig with trace enabled. httpStatConfig has no default and stays null.
         */
        public HttpExtConfig build() {
            if (cloudConfig == null) {
                cloudConfig = new CloudConfig.Builder().build();
            }
            if (httpDnsConfig == null) {
                httpDnsConfig = new HttpDnsConfig.Builder().build();
            }
            if (iPv6Config == null) {
                iPv6Config = new IPv6Config.Builder().build();
            }
            if (appTraceConfig == null) {
                appTraceConfig = new AppTraceConfig.Builder().build();
            }
            // The defaults are written back into the builder's own fields, so building again from
            // the same builder reuses those same default instances rather than making new ones.
            return  new HttpExtConfig(this);
        }
    }

    @Override
    public String toString() {
        return "HttpExtConfig{"
                + "cloudConfig=" + cloudConfig
                + ", httpDnsConfig=" + httpDnsConfig
                + ", appTraceConfig=" + appTraceConfig
                + ", iPv6Config=" + iPv6Config
                + ", httpStatConfig=" + httpStatConfig
                + ", closeNetLog=" + closeNetLog
                + '}';
    }
}
