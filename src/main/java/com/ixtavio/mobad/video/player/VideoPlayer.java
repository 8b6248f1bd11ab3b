package com.ixtavio.mobad.video.player;

import android.view.View;

/** A video player; positions and durations are in milliseconds. */
public interface VideoPlayer {
    void setDataSource(String url);

    /** Prepares and plays once prepared. */
    void start();

    void pause();

    void resume();

    void release();

    void setVolume(float volume);

    long getDuration();

    long getCurrentPosition();

    /**
     * EndCardView detaches this view from any parent and moves it into its video area.
     */
    View getView();
}
