/*
 * Drives one MediaPlayer through a small state machine held in mStatus. setDataSource creates and
 * wires the player, start prepares it asynchronously, and onPrepared plays unless a pause arrived
 * while preparing. All methods that read or change state are synchronized on the instance, and the
 * MediaPlayer callbacks re-check the state so late events are dropped. The surface is attached
 * whenever it exists, before or after the player.
 */
package com.ixtavio.mobad.media.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixtavio.mobad.video.player.VideoPlayer;
import com.ixtavio.mobad.video.player.VideoPlayerListener;

/**
 * A VideoPlayer over android.media.MediaPlayer. Callbacks arrive on the looper of the thread that
 * sets the data source; release may come from another thread. After an error, completion or
 * release the player ignores pause, resume and volume calls. Playback does not wait for a surface.
 */
public class MediaVideoPlayer implements VideoPlayer, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    /**
     * The order matters: checks like mStatus < ERROR treat IDLE through COMPLETED as states that
     * may still touch mPlayer.
     */
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;
    private static final int COMPLETED = 4;
    private static final int ERROR = 5;
    private static final int RELEASED = 6;

    private final VideoPlayerListener mListener;
    private final SurfaceView mView;
    private SurfaceHolder mSurface;
    private MediaPlayer mPlayer;
    private int mStatus = IDLE;
    /**
     * Separates the first play, which reports onStart, from later ones, which report onResumed.
     */
    private boolean mStarted;
    /**
     * Holds a pause made during preparation until onPrepared runs.
     */
    private boolean mPauseWhenPrepared;
    /**
     * Kept so a volume set before setDataSource is applied to the player it creates.
     */
    private float mVolume = 1.0F;
    private long mDuration;
    /**
     * The last known position, returned whenever the player is neither playing nor paused.
     */
    private long mPosition;

    public MediaVideoPlayer(Context context, VideoPlayerListener listener) {
        mListener = listener;
        mView = new SurfaceView(context);
        mView.getHolder().addCallback(this);
    }

    @Override
    public synchronized void setDataSource(String url) {
        // Works only once per instance; a second call, or a call after release, does nothing.
        if (mStatus != IDLE || mPlayer != null) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setVolume(mVolume, mVolume);
        // If the surface is not ready yet, surfaceCreated attaches it later.
        if (mSurface != null) {
            mPlayer.setDisplay(mSurface);
        }
        try {
            mPlayer.setDataSource(url);
        } catch (Exception e) {
            // A failed source moves to ERROR with code 0, so a later start() does nothing.
            fail(0, "data source failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void start() {
        if (mStatus != IDLE || mPlayer == null) {
            return;
        }
        // Set before prepareAsync, because onPrepared accepts only the PREPARING state.
        mStatus = PREPARING;
        try {
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // Prepare failures report code 2.
            fail(2, "prepare failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void pause() {
        if (mStatus == PREPARING) {
            mPauseWhenPrepared = true;
        } else if (mStatus == PLAYING) {
            // Saved before pausing, so the position stays known after release.
            mPosition = mPlayer.getCurrentPosition();
            mPlayer.pause();
            mStatus = PAUSED;
            mListener.onPause();
        }
    }

    @Override
    public synchronized void resume() {
        // Cancels a pause made during preparation, so onPrepared goes on to play.
        if (mStatus == PREPARING) {
            mPauseWhenPrepared = false;
        } else if (mStatus == PAUSED) {
            // play reports onStart if nothing has played yet; for example, pause and resume during
            // preparation still give onStart first.
            play();
        }
    }

    @Override
    public synchronized void release() {
        if (mStatus == RELEASED) {
            return;
        }
        // Read before the status changes, because getCurrentPosition queries the player only while
        // playing or paused.
        mPosition = getCurrentPosition();
        mStatus = RELEASED;
        if (mPlayer != null) {
            // mPlayer is not cleared; the RELEASED state keeps every other method from using it.
            mPlayer.release();
        }
    }

    @Override
    public synchronized void setVolume(float volume) {
        // Stored even when it cannot be applied now.
        mVolume = volume;
        if (mPlayer != null && mStatus < ERROR) {
            mPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public synchronized long getDuration() {
        // 0 until onPrepared has run.
        return mDuration;
    }

    @Override
    public synchronized long getCurrentPosition() {
        // After completion this returns mDuration, and after release the position saved then.
        return mStatus == PLAYING || mStatus == PAUSED ? mPlayer.getCurrentPosition() : mPosition;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        if (mStatus != PREPARING) {
            return;
        }
        // Taken from the player in milliseconds.
        mDuration = mp.getDuration();
        // PAUSED is set before the listener runs; the lock is reentrant, so onPrepared may call
        // pause or release, and the check below sees that.
        mStatus = PAUSED;
        mListener.onPrepared();
        if (!mPauseWhenPrepared && mStatus == PAUSED) {
            play();
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // Completion counts only from a prepared state, so it is ignored after an error or
        // release.
        if (mStatus != PLAYING && mStatus != PAUSED) {
            return;
        }
        mStatus = COMPLETED;
        // Pins the reported position to the end.
        mPosition = mDuration;
        mListener.onComplete();
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // Only the first error is reported, and none after release; returning true marks the error
        // as handled, so MediaPlayer does not also call onCompletion.
        if (mStatus < ERROR) {
            fail(what, "what=" + what + " extra=" + extra);
        }
        return true;
    }

    @Override
    public synchronized boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering is reported only while playing.
        if (mStatus == PLAYING && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mListener.onBuffering();
        } else if (mStatus == PLAYING && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mListener.onBufferingEnd();
        }
        return true;
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        // Kept so a player created later can attach to it.
        mSurface = holder;
        if (mPlayer != null && mStatus < ERROR) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        mSurface = null;
        // Detaches the player before the surface goes away.
        if (mPlayer != null && mStatus < ERROR) {
            mPlayer.setDisplay(null);
        }
    }

    /**
     * Reached only from PAUSED, so mPlayer is prepared; callers already hold the lock.
     */
    private void play() {
        mPlayer.start();
        mStatus = PLAYING;
        if (mStarted) {
            mListener.onResumed();
        } else {
            mStarted = true;
            mListener.onStart();
        }
    }

    /**
     * Reports the error but leaves mPlayer for release().
     */
    private void fail(int code, String tips) {
        mStatus = ERROR;
        mListener.onError(code, tips);
    }
}
