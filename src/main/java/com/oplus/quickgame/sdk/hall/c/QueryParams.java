package com.oplus.quickgame.sdk.hall.c;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A view over a route map: the query entries live in a nested map under "params", kept in
 * insertion order, so they never collide with the scheme, host and path keys.
 */
public class QueryParams {
    static final String KEY_PARAMS = "params";

    /**
     * Not copied, so every write goes into the caller's map.
     */
    protected final Map<String, Object> map;

    public QueryParams(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * The query map, or null when nothing was put yet.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> query(boolean create) {
        // The cast is unchecked, so a non-map value under "params" throws ClassCastException here.
        Map<String, Object> query = (Map<String, Object>) map.get(KEY_PARAMS);
        // Only writes create the map; reads never add a "params" key.
        if (query == null && create) {
            query = new LinkedHashMap<>();
            map.put(KEY_PARAMS, query);
        }
        return query;
    }

    public QueryParams put(String key, Object value) {
        query(true).put(key, value);
        return this;
    }

    public Object get(String key) {
        Map<String, Object> query = query(false);
        return query == null ? null : query.get(key);
    }

    public Object remove(String key) {
        Map<String, Object> query = query(false);
        // The query map stays in place even after its last entry is removed.
        return query == null ? null : query.remove(key);
    }
}
