/*
 * Holds two immutable trace settings, a flag and a config id, copied from a mutable Builder whose
 * public fields start as trace enabled and a fixed id; build() hands the builder to the public
 * constructor.
 */
package com.ixtavio.cmn.func.config;

/**
 * app trace config
 */
public class AppTraceConfig {
    /**
     * Whether to enable trace
     */
    public final boolean enableTrace;

    /**
     * trace config id
     */
    public final long traceConfigId;

    public AppTraceConfig(Builder builder) {
        this.enableTrace = builder.enableTrace;
        this.traceConfigId = builder.traceConfigId;
    }

    public static class Builder {
        public boolean enableTrace = true;
        /**
         * An untouched builder keeps this id, and HttpExtConfig.Builder depends on that when it
         * creates a default trace config.
         */
        public long traceConfigId = 183259052372135936L;

        public AppTraceConfig build() {
            return new AppTraceConfig(this);
        }
    }

    @Override
    public String toString() {
        return "AppTraceConfig{"
                + "enableTrace=" + enableTrace
                + ", traceConfigId=" + traceConfigId
                + '}';
    }
}
