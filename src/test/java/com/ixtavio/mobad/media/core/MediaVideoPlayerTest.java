/*
 * Drives MediaVideoPlayer under Robolectric's ShadowMediaPlayer and records, in order, which
 * VideoPlayerListener callbacks fire. Each clip is registered as 1000 ms long with a 100 ms
 * preparation delay. Advancing the main looper's clock moves both preparation and playback, so
 * calls can be checked before preparation ends, during playback, after completion and after
 * release.
 */
package com.ixtavio.mobad.media.core;

import static android.os.Looper.getMainLooper;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixtavio.mobad.video.player.VideoPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaVideoPlayerTest {
    private final List<String> calls = new ArrayList<>();
    private final VideoPlayerListener listener = new VideoPlayerListener() {
        public void onPrepared() { calls.add("prepared"); }
        public void onStart() { calls.add("start"); }
        public void onComplete() { calls.add("complete"); }
        public void onBufferingEnd() { calls.add("bufferingEnd"); }
        public void onPause() { calls.add("pause"); }
        public void onBuffering() { calls.add("buffering"); }
        public void onResumed() { calls.add("resumed"); }
        public void onError(int code, String tips) { calls.add("error" + code); }
    };

    /**
     * Registers the URL, sets it as the source and asks to start at once, so the player comes back
     * while still preparing.
     */
    private MediaVideoPlayer play(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 100));
        MediaVideoPlayer player = new MediaVideoPlayer(getApplication(), listener);
        player.setDataSource(url);
        player.start();
        return player;
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startsOnceKeepsAnEarlyPauseAndIgnoresCallsAfterCompletionOrRelease() {
        MediaVideoPlayer player = play("a.mp4");
        player.pause();
        // Only prepared fires after the 100 ms preparation, because the pause made before it ended
        // keeps playback from starting.
        idle(100);
        assertEquals(Arrays.asList("prepared"), calls);
        // From that held state the first resume reports start, not resumed; the later pause and
        // resume report pause and resumed.
        player.resume();
        player.pause();
        player.resume();
        idle(1000);
        // After completion at the 1000 ms end, resume and pause add no callbacks and the position
        // stays at 1000.
        player.resume();
        player.pause();
        assertEquals(Arrays.asList("prepared", "start", "pause", "resumed", "complete"), calls);
        assertEquals(1000, player.getCurrentPosition());

        calls.clear();
        MediaVideoPlayer released = play("b.mp4");
        // Playback starts at 100 ms, so by 300 ms it has run 200 ms. After release, no call and no
        // idling changes the callbacks or that position.
        idle(300);
        released.release();
        released.resume();
        released.pause();
        idle(1000);
        assertEquals(Arrays.asList("prepared", "start"), calls);
        assertEquals(200, released.getCurrentPosition());
    }
}
