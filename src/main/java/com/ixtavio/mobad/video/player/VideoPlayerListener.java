package com.ixtavio.mobad.video.player;

/**
 * Player callbacks. {@code onStart} comes once, at the first playback; later starts come as
 * {@code onResumed}. Error codes: 0 the data source failed, 2 preparing failed, otherwise
 * MediaPlayer's own code (1 unknown, 100 server died).
 */
public interface VideoPlayerListener {
    void onPrepared();

    void onStart();

    void onComplete();

    void onBufferingEnd();

    void onPause();

    void onBuffering();

    void onResumed();

    /**
     * Codes 0 and 2 come from this player itself; any other code passes through unchanged.
     */
    void onError(int code, String tips);
}
