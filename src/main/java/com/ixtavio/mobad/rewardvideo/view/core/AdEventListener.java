package com.ixtavio.mobad.rewardvideo.view.core;

/** The host's listener for the reward-video screen; it must not be null. */
public interface AdEventListener {
    void onFailed(int code, String msg);

    void onClicked(long time);

    void onMessage(String msg);

    void onFinished();

    /**
     * A free-form event whose argument count and types are set by the caller.
     */
    void onEvent(Object... objects);
}
