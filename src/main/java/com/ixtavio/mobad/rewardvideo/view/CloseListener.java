package com.ixtavio.mobad.rewardvideo.view;

/** Asks the host to close the ad screen. */
public interface CloseListener {
    /**
     * Takes no arguments, so the host cannot tell why the screen is closing.
     */
    void onClose();
}
