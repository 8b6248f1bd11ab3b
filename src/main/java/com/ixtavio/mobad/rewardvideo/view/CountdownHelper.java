package com.ixtavio.mobad.rewardvideo.view;

import android.content.Context;

import com.ixtavio.mobad.ad.AdCallback;
import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.model.data.MaterialData;

/**
 * The reward countdown. The reward is earned when playback reaches the material's reward seconds
 * (or the end of a shorter video), on completion, or when the server confirms it; a failed ad
 * earns nothing but may be closed. Each change fires the callback with an EVENT_* code.
 */
public class CountdownHelper {
    public static final int EVENT_REWARD = 1;
    public static final int EVENT_CLICK = 2;
    public static final int EVENT_FAILED = 3;

    private AdCallback mCallback;
    private long mRewardMs;
    private long mPosition;
    private boolean mRewarded;
    private boolean mFailed;

    public CountdownHelper(Context context, AdCallback callback) {
        mCallback = callback;
    }

    public void setAdData(AdItemData adItem, MaterialData material) {
        // Seconds become milliseconds, so 30 gives 30000. All state resets, so the helper can be
        // rebound to a new ad.
        mRewardMs = material.getRewardSeconds() * 1000L;
        mPosition = 0;
        mRewarded = false;
        mFailed = false;
    }

    public void updatePosition(long position) {
        mPosition = position;
        // A reward of 0 seconds rewards on the first update. Repeats are ignored by reward.
        if (position >= mRewardMs) {
            reward("time");
        }
    }

    public void onComplete(long duration) {
        // Setting the position to the duration makes secondsLeft return 0 from here on.
        mPosition = duration;
        reward("complete");
    }

    public void onClick() {
        fire(EVENT_CLICK, mPosition);
    }

    /** The server confirmed the reward. */
    public void onAdDataUpdate(AdItemData adItem, String msg) {
        reward(msg);
    }

    public void onAdFailed(AdItemData adItem, String msg) {
        // A rewarded ad cannot fail afterwards, and a failure fires only once.
        if (!mRewarded && !mFailed) {
            mFailed = true;
            fire(EVENT_FAILED, msg);
        }
    }

    public boolean isFinished() {
        return mRewarded;
    }

    public boolean canClose() {
        return mRewarded || mFailed;
    }

    public String getTipText(long duration) {
        return mRewarded ? "已获得奖励" : secondsLeft(duration) + "秒后可获得奖励";
    }

    /** Empty once closing loses nothing. */
    public CharSequence getExitTip(long duration) {
        return canClose() ? "" : "再看" + secondsLeft(duration) + "秒可获得奖励，确定关闭视频吗？";
    }

    public String getToastText(long duration) {
        return canClose() ? "" : "观看视频" + secondsLeft(duration) + "秒可获得奖励";
    }

    public void release() {
        // After this, events are dropped rather than queued, but the reward and failure state
        // still change.
        mCallback = null;
    }

    private long secondsLeft(long duration) {
        long target = duration > 0 ? Math.min(mRewardMs, duration) : mRewardMs;
        // Rounds up and stops at 0. With reward 30000, duration 15000 and position 12300, (15000 -
        // 12300 + 999) / 1000 = 3.
        return Math.max(0, (target - mPosition + 999) / 1000);
    }

    private void reward(Object reason) {
        if (!mRewarded) {
            mRewarded = true;
            fire(EVENT_REWARD, reason);
        }
    }

    private void fire(int event, Object detail) {
        if (mCallback != null) {
            mCallback.onEvent(event, detail);
        }
    }
}
