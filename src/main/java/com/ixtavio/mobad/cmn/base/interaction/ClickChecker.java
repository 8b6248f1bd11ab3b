package com.ixtavio.mobad.cmn.base.interaction;

import com.ixtavio.mobad.model.data.AdItemData;

public class ClickChecker {
    /** A click counts only when the ad lists its kind among its clickable types. */
    public static boolean isClickable(AdItemData adItem, InteractionType type) {
        // A null item or type gives false; a new AdItemData accepts every type.
        return adItem != null && type != null && adItem.getClickableTypes().contains(type);
    }
}
