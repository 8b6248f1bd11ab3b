package com.ixtavio.cmn.func.config;

public class CloudConfig {
    /**
     * Whether to enable cloud control
     */
    public final boolean enableCloudConfig;
    /**
     * The product id
     */
    public final long productId;
    /**
     * The area where the cloud control traffic or server is located
     */
    public final Region areaCode;

    /**
     * Private, so instances come only from Builder.build(); fields are copied as they stand, with
     * no checks.
     */
    private CloudConfig(Builder builder) {
        this.enableCloudConfig = builder.enableCloudConfig;
        this.productId = builder.productId;
        this.areaCode = builder.areaCode;
    }

    public static class Builder {
        /**
         * Cloud control is on unless the caller turns it off.
         */
        public boolean enableCloudConfig = true;
        public long productId = 54883;
        /**
         * No region by default; areaCode stays null, and toString prints "null" for it, unless a
         * region is set.
         */
        public Region areaCode = null;

        public CloudConfig build() {
            return new CloudConfig(this);
        }
    }

    @Override
    public String toString() {
        return "CloudConfig{"
                + "enableCloudConfig=" + enableCloudConfig
                + ", productId=" + productId
                + ", areaCode=" + areaCode
                + '}';
    }

    //The location of the cloud control server or traffic
    public enum Region {
        /**
         * Region of the cloud control server or traffic; the default config leaves it unset.
         */
        CN,
        EU,
        SA,
        SEA
    }
}
