/*
 * Returns a new MediaVideoPlayer for each call; the scene argument does not change the result.
 */
package com.ixtavio.mobad.media.core;

import android.content.Context;

import com.ixtavio.mobad.video.player.VideoPlayer;
import com.ixtavio.mobad.video.player.VideoPlayerListener;

public class VideoPlayerFactory {
    /** Every scene plays through the system MediaPlayer. */
    public static VideoPlayer create(Context context, int scene, VideoPlayerListener listener) {
        return new MediaVideoPlayer(context, listener);
    }
}
