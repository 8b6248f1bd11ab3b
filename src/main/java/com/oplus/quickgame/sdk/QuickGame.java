package com.oplus.quickgame.sdk;

import java.util.Map;

/**
 * Only holds the nested builder type and has no members of its own.
 */
public class QuickGame {

    /**
     * Builds a game hall deep link from scheme, host, path and query params.
     */
    public static abstract class GameHallRouterBuilder {
        public abstract GameHallRouterBuilder setScheme(String scheme);

        public abstract GameHallRouterBuilder setHost(String host);

        public abstract GameHallRouterBuilder setPath(String path);

        public abstract GameHallRouterBuilder setParams(Map<String, Object> params);

        /**
         * Returns the link, or "" when scheme, host or path is missing.
         */
        public abstract String build();
    }
}
