package com.ixtavio.mobad.rewardvideo.view.core;

import com.ixtavio.mobad.model.data.AdItemData;

/** Whether the mobile-data prompt is still due in this process; cleared once the user agrees. */
public class TrafficTipState {
    /**
     * Static and mutable, so the flag is shared by every ad screen until the process ends.
     */
    public static boolean showTip = true;

    public static boolean shouldShowTip(AdItemData adItem) {
        return showTip;
    }
}
