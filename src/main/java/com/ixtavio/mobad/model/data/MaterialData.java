package com.ixtavio.mobad.model.data;

/**
 * One creative of an ad. The video duration is in milliseconds, like the player's positions.
 */
public class MaterialData {
    private int mEndActionType;
    /**
     * In seconds, unlike the durations.
     */
    private int mRewardSeconds;
    /**
     * A new material has end action 0, so it closes.
     */
    private long mVideoDuration;

    /** 0 closes, 1 shows the complete screen, 2 stays, any other value closes with a report. */
    public int getEndActionType() {
        return mEndActionType;
    }

    public MaterialData setEndActionType(int endActionType) {
        mEndActionType = endActionType;
        return this;
    }

    public int getRewardSeconds() {
        return mRewardSeconds;
    }

    public MaterialData setRewardSeconds(int rewardSeconds) {
        mRewardSeconds = rewardSeconds;
        return this;
    }

    public long getVideoDuration() {
        return mVideoDuration;
    }

    public MaterialData setVideoDuration(long videoDuration) {
        mVideoDuration = videoDuration;
        return this;
    }
}
