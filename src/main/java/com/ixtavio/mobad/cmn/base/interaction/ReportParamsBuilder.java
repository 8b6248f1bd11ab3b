package com.ixtavio.mobad.cmn.base.interaction;

import java.util.HashMap;
import java.util.Map;

public class ReportParamsBuilder {
    /**
     * The extras of a playback report: the play position, the play status (0 at the start) and the
     * video duration in milliseconds.
     */
    public static Map<String, String> build(String position, int status, long duration) {
        // Each call returns a new map that the caller may add to.
        Map<String, String> params = new HashMap<>();
        // A null position is stored as a null value.
        params.put("vPlyPos", position);
        params.put("vPlySt", String.valueOf(status));
        params.put("vDrt", String.valueOf(duration));
        return params;
    }
}
