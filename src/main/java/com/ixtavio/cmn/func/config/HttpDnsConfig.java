/*
 * Holds immutable HttpDns settings taken from a mutable Builder. The builder's public fields are
 * set directly and then build() copies them once. The account comes from an AccountCallback that
 * the caller implements.
 */
package com.ixtavio.cmn.func.config;

import java.util.List;

public class HttpDnsConfig {
    /**
     * Whether to enable HttpDns
     */
    public final boolean enableHttpDns;
    /**
     * Region used by HttpDns
     */
    public final String region;
    /**
     * app version
     */
    public final String appVersion;
    /**
     * Whether to enable dn unit
     */
    public final boolean enableDnUnit;
    /**
     * Inner white list
     */
    public final List<String> innerWhiteList;
    /**
     * Account callback
     */
    public final AccountCallback accountCallback;

    private HttpDnsConfig(Builder builder) {
        this.enableHttpDns = builder.enableHttpDns;
        this.region = builder.region;
        this.appVersion = builder.appVersion;
        this.enableDnUnit = builder.enableDnUnit;
        // The list reference is assigned as it is, not copied, so later changes to the caller's
        // list show through this field.
        this.innerWhiteList = builder.innerWhiteList;
        this.accountCallback = builder.accountCallback;
    }

    public static class Builder {
        /**
         * These four fields default to null when left unset, and build() does not check them, so
         * the config can carry nulls.
         */
        public String region;
        public String appVersion;
        public List<String> innerWhiteList;
        public AccountCallback accountCallback;
        /**
         * Both flags default to true, so a bare new Builder().build() gives HttpDns and dn unit
         * enabled.
         */
        public boolean enableHttpDns = true;
        public boolean enableDnUnit = true;

        public HttpDnsConfig build() {
            return new HttpDnsConfig(this);
        }
    }

    @Override
    public String toString() {
        // The two string fields are wrapped in single quotes, so an unset region prints as
        // region='null'.
        return "HttpDnsConfig{"
                + "enableHttpDns=" + enableHttpDns
                + ", region='" + region + '\''
                + ", appVersion='" + appVersion + '\''
                + ", enableDnUnit=" + enableDnUnit
                + ", innerWhiteList=" + innerWhiteList
                + ", accountCallback=" + accountCallback
                + '}';
    }

    /**
     * Supplies the account
     */
    public interface AccountCallback {
        /**
         * Implemented by the caller; its result may be null.
         */
        String getAccount();
    }
}
