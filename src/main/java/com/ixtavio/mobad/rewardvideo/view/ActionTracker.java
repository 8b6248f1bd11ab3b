/*
 * Sends playback milestones for one ad position to AdService. onProgress sends start and the three
 * quartiles in order, each at most once; onComplete sends complete once. Close and error are sent
 * each time they are called. setAdData resets the once-only counters for a new ad. After release
 * nothing more is sent, and errors are no longer forwarded.
 */
package com.ixtavio.mobad.rewardvideo.view;

import android.content.Context;
import android.view.View;

import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.model.data.MaterialData;
import com.ixtavio.mobad.rewardvideo.view.core.AdEventListener;
import com.ixtavio.mobad.service.AdService;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks playback milestones for the ad position: start, the three quartiles and completion once
 * each, then close and errors. An error is also passed to the host as a failure.
 */
public class ActionTracker {
    /**
     * Index i fires when the position reaches i quarters of the duration.
     */
    private static final String[] QUARTILES = {"start", "firstQuartile", "midpoint", "thirdQuartile"};

    private final String mPosId;
    private final AdEventListener mListener;
    private long mDuration;
    /**
     * How many QUARTILES entries have been sent; this is also the next one to check.
     */
    private int mQuartilesSent;
    private boolean mCompleteSent;
    private boolean mReleased;

    public ActionTracker(Context context, String posId, AdEventListener listener) {
        mPosId = posId;
        mListener = listener;
    }

    /**
     * Resets milestones but not mReleased.
     */
    public void setAdData(AdItemData adItem, MaterialData material, long videoDuration) {
        mDuration = videoDuration;
        mQuartilesSent = 0;
        mCompleteSent = false;
    }

    /** A duration of 0 or less falls back to the material's. */
    public void onProgress(long position, long duration) {
        long total = duration > 0 ? duration : mDuration;
        // For total 20000 and position 10000: start (threshold 0), firstQuartile (5000) and
        // midpoint (10000) go out in one call, and thirdQuartile waits for 15000. When total is 0,
        // only start fires.
        while (mQuartilesSent < QUARTILES.length && (mQuartilesSent == 0 || total > 0)
                && position >= total * mQuartilesSent / 4) {
            track(QUARTILES[mQuartilesSent++], position, null);
        }
    }

    public void onComplete(long duration) {
        // Only once per setAdData.
        if (!mCompleteSent) {
            mCompleteSent = true;
            track("complete", duration, null);
        }
    }

    /**
     * pexelSize comes from the dialog click, as {width, height}.
     */
    public void onClose(View view, int[] pexelSize, long position) {
        Map<String, String> params = new HashMap<>();
        if (pexelSize != null) {
            params.put("w", String.valueOf(pexelSize[0]));
            params.put("h", String.valueOf(pexelSize[1]));
        }
        track("close", position, params);
    }

    public void onError(int code, String msg) {
        Map<String, String> params = new HashMap<>();
        params.put("code", String.valueOf(code));
        params.put("msg", msg);
        // A position of -1 leaves "pos" out; the host hears of the failure only if the event was
        // sent.
        if (track("error", -1, params)) {
            mListener.onFailed(code, msg);
        }
    }

    public void release() {
        mReleased = true;
    }

    private boolean track(String name, long position, Map<String, String> params) {
        if (mReleased) {
            return false;
        }
        // The caller's map is filled in place.
        Map<String, String> all = params == null ? new HashMap<String, String>() : params;
        if (position >= 0) {
            all.put("pos", String.valueOf(position));
        }
        AdService.getInstance().track(mPosId, name, all);
        return true;
    }
}
