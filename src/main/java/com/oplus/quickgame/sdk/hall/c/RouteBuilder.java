/*
 * Adds renaming of query params to HallParams: mapParam moves a value to a new key and throws when
 * the old key is absent.
 */
package com.oplus.quickgame.sdk.hall.c;

import com.oplus.quickgame.sdk.hall.exception.NotContainsKeyException;

import java.util.Map;

public class RouteBuilder extends HallParams {

    public RouteBuilder(Map<String, Object> map) {
        super(map);
    }

    /**
     * Moves the query value under {@code from} to {@code to}.
     */
    public RouteBuilder mapParam(String from, String to) throws NotContainsKeyException {
        Map<String, Object> query = query(false);
        if (query == null || !query.containsKey(from)) {
            throw new NotContainsKeyException(from);
        }
        // The remove runs before the put, so mapping a key to itself keeps its value; the key then
        // moves to the end of the insertion order.
        put(to, query.remove(from));
        return this;
    }
}
