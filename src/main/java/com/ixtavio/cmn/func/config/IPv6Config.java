package com.ixtavio.cmn.func.config;

/**
 * ipv6 config. Nothing reads an IPv6 setting yet, so it holds no fields; it is built and printed
 * like the other sub-configs of HttpExtConfig.
 */
public class IPv6Config {

    /**
     * Only Builder creates instances, and since it holds nothing, every instance is alike.
     */
    private IPv6Config(Builder builder) {
    }

    public static class Builder {
        public IPv6Config build() {
            return new IPv6Config(this);
        }
    }

    @Override
    public String toString() {
        return "IPv6Config{}";
    }
}
