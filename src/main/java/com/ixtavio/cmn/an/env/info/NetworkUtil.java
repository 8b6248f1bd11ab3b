/*
 * Reads the current volume of the music stream from the system AudioManager, as an integer on that
 * stream's own scale.
 */
package com.ixtavio.cmn.an.env.info;

import android.content.Context;
import android.media.AudioManager;

public class NetworkUtil {
    /** The current media volume. */
    public static int getVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
