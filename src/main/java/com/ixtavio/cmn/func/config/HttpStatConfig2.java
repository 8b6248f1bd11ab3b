package com.ixtavio.cmn.func.config;

import android.content.Context;

import java.util.Map;

/**
 * Mutable holder with no builder; fields can change after the config is passed on, and both start
 * at zero and null.
 */
public class HttpStatConfig2 {

    /**
     * Statistical sampling rate
     */
    public int sampleRatio;

    /**
     * The statistics report interface provided by the net library
     */
    public StatisticCallback2 statisticCallback;

    /**
     * Callback the caller provides for reporting network statistics; the fields are passed through
     * as given.
     */
    public interface StatisticCallback2 {
        /**
         * Reports statistics data
         *
         * @param context
         * @param type
         * @param eventId
         * @param perfJsonString
         * @param extraMap
         */
        void report(Context context, int type, String eventId, String perfJsonString, Map<String, String> extraMap);

    }

    @Override
    public String toString() {
        return "HttpStatConfig{"
            + "sampleRatio=" + sampleRatio
            + ", statisticCallback=" + statisticCallback
            + '}';
    }
}
