package com.ixtavio.mobad.cmn.base.interaction;

/** Where a click happened: the playing video, the end page or the pendant. */
public enum InteractionType {
    /**
     * AdItemData allows all three by default.
     */
    Video,
    EndCard,
    Pendant
}
