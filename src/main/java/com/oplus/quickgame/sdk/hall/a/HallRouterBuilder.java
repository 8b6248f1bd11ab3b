/*
 * Collects scheme, host, path and query values for a game hall link into one shared map, and turns
 * them into a URL string on build. Each setter writes through a short-lived HallParams view over
 * that map and returns the builder, so calls can be chained. build yields an empty string until
 * scheme, host and path are all set.
 */
package com.oplus.quickgame.sdk.hall.a;

import com.oplus.quickgame.sdk.QuickGame;
import com.oplus.quickgame.sdk.hall.b.UrlCodec;
import com.oplus.quickgame.sdk.hall.c.HallParams;

import java.util.HashMap;
import java.util.Map;

public class HallRouterBuilder extends QuickGame.GameHallRouterBuilder {
    public Map<String, Object> params = new HashMap<>();

    @Override
    public QuickGame.GameHallRouterBuilder setScheme(String scheme) {
        new HallParams(params).setScheme(scheme);
        return this;
    }

    @Override
    public QuickGame.GameHallRouterBuilder setHost(String host) {
        new HallParams(params).setHost(host);
        return this;
    }

    @Override
    public QuickGame.GameHallRouterBuilder setPath(String path) {
        new HallParams(params).setPath(path);
        return this;
    }

    @Override
    public QuickGame.GameHallRouterBuilder setParams(Map<String, Object> params) {
        // A null map is ignored, leaving earlier params as they were.
        if (params != null) {
            new HallParams(this.params).setParams(params);
        }
        return this;
    }

    @Override
    public String build() {
        return UrlCodec.build(params);
    }
}
