/*
 * Typed accessors over the route map given to the constructor. Scheme, host and path are top-level
 * String entries, while query params go through QueryParams into the nested map. The setters
 * return this, so calls can be chained.
 */
package com.oplus.quickgame.sdk.hall.c;

import java.util.Map;

/**
 * Reads and writes scheme, host, path and query params in the wrapped map.
 */
public class HallParams extends QueryParams {
    private static final String KEY_SCHEME = "scheme";
    private static final String KEY_HOST = "host";
    private static final String KEY_PATH = "path";

    public HallParams(Map<String, Object> map) {
        super(map);
    }

    public HallParams setScheme(String scheme) {
        map.put(KEY_SCHEME, scheme);
        return this;
    }

    public HallParams setHost(String host) {
        map.put(KEY_HOST, host);
        return this;
    }

    public HallParams setPath(String path) {
        map.put(KEY_PATH, path);
        return this;
    }

    /**
     * Adds the entries to the query params already held.
     */
    public HallParams setParams(Map<String, Object> params) {
        // Creates the nested map on the first call. Later entries replace earlier ones with the
        // same key, and entries already held stay. A null params argument throws.
        query(true).putAll(params);
        return this;
    }

    public String getScheme() {
        // The cast fails if something other than a String was stored under the key.
        return (String) map.get(KEY_SCHEME);
    }

    public String getHost() {
        return (String) map.get(KEY_HOST);
    }

    public String getPath() {
        return (String) map.get(KEY_PATH);
    }

    public Map<String, Object> getParams() {
        // Returns null until a param is put. Otherwise it returns the live nested map, so changes
        // to it show in the route map.
        return query(false);
    }
}
