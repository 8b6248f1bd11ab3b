/*
 * Drives a full-screen reward video ad by linking a video player, an end card view, a countdown
 * helper, an action tracker, an ad reporter and prompt dialogs. The constructor wires the
 * callbacks that connect these parts, and bindAd then loads an ad and starts playback, or first
 * asks about mobile data. Player callbacks and a one-second progress loop update a shared integer
 * state, which the end card reflects. Values 1 and 0 show loading, 2 playing and 3 complete, 5
 * marks playback paused behind an overlay, and 4 marks release. Every close path goes through
 * closeAd, which records and reports the close before notifying the CloseListener.
 */
package com.ixtavio.mobad.rewardvideo.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ixtavio.cmn.an.env.info.NetworkUtil;
import com.ixtavio.cmn.an.env.net.NetworkState;
import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.cmn.an.thread.ThreadUtil;
import com.ixtavio.cmn.ui.widget.dialog.CommonDialog;
import com.ixtavio.cmn.ui.widget.dialog.listener.DialogClickListener;
import com.ixtavio.mobad.ad.AdCallback;
import com.ixtavio.mobad.cmn.base.DownloadController;
import com.ixtavio.mobad.cmn.base.interaction.ClickChecker;
import com.ixtavio.mobad.cmn.base.interaction.InteractionType;
import com.ixtavio.mobad.cmn.base.interaction.ReportParamsBuilder;
import com.ixtavio.mobad.cmn.service.pkginstall.PackageInstaller;
import com.ixtavio.mobad.media.core.VideoPlayerFactory;
import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.model.data.MaterialData;
import com.ixtavio.mobad.rewardvideo.view.core.AdEventListener;
import com.ixtavio.mobad.rewardvideo.view.core.TrafficTipState;
import com.ixtavio.mobad.rewardvideo.view.ui.EndCardView;
import com.ixtavio.mobad.rewardvideo.view.ui.dialog.prompt.PromptDialog;
import com.ixtavio.mobad.rewardvideo.view.ui.dialog.prompt.PromptDialogImpl;
import com.ixtavio.mobad.rewardvideo.view.ui.factory.ViewCreator;
import com.ixtavio.mobad.service.AdService;
import com.ixtavio.mobad.video.player.VideoPlayer;
import com.ixtavio.mobad.video.player.VideoPlayerListener;

import common.util.log.format.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Android presenter behind RewardVideoController. Lifecycle, key and configuration calls from the
 * host activity arrive here and are forwarded to the player and the end card.
 */
public class RewardVideoPresenter implements RewardVideoController {
    public final String mTag = RewardVideoPresenter.class.getSimpleName();
    public AdReporter mReporter;
    public CountdownHelper mTipsManager;
    public ActionTracker mActionTracker;
    public VideoPlayer mVideoPlayer;
    public EndCardView mEndCardView;
    public Handler mHandler;
    public Context mContext;
    public CommonDialog mDialog;
    public PromptDialog mPromptDialog;
    public long mVideoPosition = 0;
    public long mVideoDuration = 0;
    /**
     * Ad mode, set through setAdMode. Mode 1 lets the countdown button close the ad once allowed,
     * mode 0 hands that button to AdService as a skip, and mode 2 ignores it.
     */
    public int mMode = 2;
    /**
     * Self-rescheduling tick that runs on mHandler every 1000 ms. It stops rescheduling once the
     * state reaches 3 (complete) or 4 (released), so completion or release ends the loop.
     */
    public Runnable mProgressRunnable = new Runnable() {
        public void run() {
            if ((4 != mState) && (3 != mState)) {
                mVideoPosition = RewardVideoPresenter.this.mVideoPlayer.getCurrentPosition();
                mActionTracker.onProgress(mVideoPosition, mVideoDuration);
                mTipsManager.updatePosition(mVideoPosition);
                // While an overlay holds state 5, position is still tracked, but the reward check
                // and tip text are not refreshed.
                if (5 != mState) {
                    RewardVideoPresenter.this.updateProgress();
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public boolean mSoundOn = false;
    public int mState = 0;
    /**
     * Last playback status reported by the player: 1 buffering, 2 playing, 3 completed or failed,
     * 4 paused. syncPlayState maps it back into mState after a dialog closes.
     */
    public int mPlayState = 0;
    /**
     * Set to 1 by onPause and back to 0 by onResume, so a visibility change cannot resume the
     * video while the activity is in the background.
     */
    public int mHidden = 0;
    public AdItemData mAdItem;
    public MaterialData mMaterial;
    public CloseListener mCloseListener;

    /**
     * Builds every collaborator from the application context, while the dialogs keep the activity
     * because they need a window. The handler runs on the main looper, so the progress tick and
     * the end card updates happen on the UI thread.
     */
    public RewardVideoPresenter(final Activity activity, final String posId, DownloadController controller, EndCardView endCardView,
                                final int scene, final AdEventListener listener, PackageInstaller.InstallListener installListener) {
        this.mContext = activity.getApplicationContext();
        this.mHandler = new Handler(activity.getMainLooper());
        // The reporter's events go straight to the external AdEventListener, and onStarted is
        // deliberately ignored.
        this.mReporter = new AdReporter(mContext, posId, controller, installListener, new AdReporter.ReporterListener() {
            public void onFailed(int code, String msg) {
                listener.onFailed(code, msg);
            }

            public void onStarted() {

            }

            public void onClicked(long time) {
                listener.onClicked(time);
            }

            public void onMessage(String msg) {
                listener.onMessage(msg);
            }

            public void onFinished() {
                listener.onFinished();
            }
        });

        // Every countdown event first recomputes the end card's close mode, because a finished
        // countdown can unlock closing. The event is then passed on to the listener.
        mTipsManager = new CountdownHelper(activity.getApplicationContext(), new AdCallback() {
            public void onEvent(Object... objects) {
                RewardVideoPresenter.this.refreshEndCard();
                if (listener != null) {
                    listener.onEvent(objects);
                }
            }
        });

        mActionTracker = new ActionTracker(activity.getApplicationContext(), posId, listener);
        mVideoPlayer = VideoPlayerFactory.create(activity.getApplicationContext(), scene, new VideoPlayerListener() {
            public void onPrepared() {
                mVideoDuration = RewardVideoPresenter.this.mVideoPlayer.getDuration();
                // Reapplies the stored sound flag once the player is ready, since a volume set
                // before preparation may not apply.
                RewardVideoPresenter.this.setSoundOn(RewardVideoPresenter.this.mSoundOn);
                RewardVideoPresenter.this.showToast(mVideoDuration);
            }

            // Playback start is the one place that starts the progress timer, reports the start
            // with position 0 and the full duration, and tells the tracker about progress at 0.
            public void onStart() {
                mPlayState = 2;
                mVideoDuration = RewardVideoPresenter.this.mVideoPlayer.getDuration();
                setState(2);
                RewardVideoPresenter.this.startProgressTimer();
                RewardVideoPresenter.this.mReporter.reportStart(ReportParamsBuilder.build("0", 0, mVideoDuration));
                mActionTracker.onProgress(0, mVideoDuration);
            }

            public void onComplete() {
                mPlayState = 3;
                Logger.debug(mTag, "video complete");
                // Pinning the position to the duration means a close after completion reports the
                // whole video as played.
                mVideoPosition = mVideoDuration;
                mEndCardView.onRewardTimeReached();
                mActionTracker.onComplete(mVideoDuration);
                mTipsManager.onComplete(mVideoDuration);
                RewardVideoPresenter.this.handleEndAction();
            }

            public void onBufferingEnd() {
                mPlayState = 2;
                setState(2);
            }

            public void onPause() {
                mPlayState = 4;
                Logger.debug(mTag, "video pause");
            }

            public void onBuffering() {
                mPlayState = 1;
                setState(1);
            }

            public void onResumed() {
                mPlayState = 2;
                setState(2);
            }

            // Failures end playback like a completion, with mPlayState 3. The player's code is
            // mapped through mapErrorCode before the alert, so code 100 is later recorded as
            // 10402.
            public void onError(int code, String tips) {
                mPlayState = 3;
                int mappedCode = RewardVideoPresenter.this.mapErrorCode(code);
                RewardVideoPresenter.this.showNoVideoDialog(mappedCode);
            }
        });

        mEndCardView = endCardView;
        mEndCardView.setListener(new EndCardView.EndCardListener() {
            // A report action collapses the end card once it has been sent.
            public void onReport(int type) {
                RewardVideoPresenter.this.mReporter.report(type);
                RewardVideoPresenter.this.mEndCardView.collapse();
            }

            public void onAdClick(View view, int[] pexelSize, InteractionType type) {
                RewardVideoPresenter.this.tryClick(view, pexelSize, type);
            }

            public void onEndCardClick(View view, int[] pexelSize, InteractionType type) {
                RewardVideoPresenter.this.tryClick(view, pexelSize, type);
            }

            public void onPendantClick(View view, int[] pexelSize) {
                RewardVideoPresenter.this.tryClick(view, pexelSize, InteractionType.Pendant);
            }

            public void onCloseClick(View view, int[] pexelSize) {
                RewardVideoPresenter.this.closeAd(view, pexelSize);
            }

            // In mode 1 the click closes only if the countdown helper allows it. In mode 0 it is a
            // skip, and mode 2 does nothing.
            public void onCountdownClick(View view, int[] pexelSize) {
                if (RewardVideoPresenter.this.mMode == 1) {
                    if (RewardVideoPresenter.this.mTipsManager.canClose()) {
                        RewardVideoPresenter.this.closeAd(view, pexelSize);
                    }

                } else if (RewardVideoPresenter.this.mMode == 0) {
                    AdService.getInstance().handleSkip();
                }
            }

            // Opening the end page pauses the video under state 5. The progress tick keeps running
            // but skips its visual updates.
            public void onEndPageRequest(View view, int[] pexelSize) {
                if (mEndCardView != null) {
                    mEndCardView.showEndPage();
                    setState(5);
                    RewardVideoPresenter.this.mVideoPlayer.pause();
                }
            }

            public void onAppInfoClick(View view, int[] pexelSize) {
                if (mEndCardView != null) {
                    mEndCardView.showAppInfo(AdInfoConverter.convert(mAdItem));
                }

            }

            public void onAppDetailClick(View view, int[] pexelSize) {
                if (mEndCardView != null) {
                    mEndCardView.showAppDetail(AdInfoConverter.convert(mAdItem));
                }

            }

            public void onSkipClick(View view, int[] pexelSize) {
                RewardVideoPresenter.this.showExitConfirm();
            }

            public void onSoundClick(View view, int[] pexelSize) {
                RewardVideoPresenter.this.setSoundOn(!RewardVideoPresenter.this.mSoundOn);
            }

            // The state is forced to 2 whatever it was before the dialog, and the call is a no-op
            // if no player exists.
            public void onDialogDismissed(boolean visible) {
                VideoPlayer player = RewardVideoPresenter.this.mVideoPlayer;
                if (player == null) {
                    return;
                }

                player.resume();
                RewardVideoPresenter.this.setState(2);
            }

            // Once released (state 4), nothing is done. The video pauses when it is hidden or the
            // activity is in the background, and it resumes only when no overlay (5) or completion
            // (3) holds it.
            public void onVisibilityChanged(boolean visible) {
                LogUtil.join("video visible:", visible, "");
                if (RewardVideoPresenter.this.mState == 4) {
                    return;
                }
                if (!visible || RewardVideoPresenter.this.mHidden != 0) {
                    RewardVideoPresenter.this.mVideoPlayer.pause();
                } else {
                    if (5 != RewardVideoPresenter.this.mState && 3 != RewardVideoPresenter.this.mState) {
                        RewardVideoPresenter.this.mVideoPlayer.resume();
                    }

                }
            }

            public void onShow() {
            }

            public void onHide() {
            }
        });
        this.mPromptDialog = new PromptDialogImpl(activity);
        this.mDialog = new CommonDialog(activity);
        // Showing the shared dialog always pauses the video under state 5, whichever caller opened
        // it.
        this.mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                RewardVideoPresenter.this.setState(5);
                RewardVideoPresenter.this.mVideoPlayer.pause();
            }
        });
        // The download controller asks for confirmation through the shared dialog. Both buttons
        // resume the video before they proceed with or cancel the pending download action, then
        // close the dialog.
        controller.setDownloadListener(new DownloadController.DownloadListener() {
            public void onConfirm(final DownloadController.DownloadAction action) {
                RewardVideoPresenter.this.mDialog.show("当前为非Wi-Fi环境，\n是否继续下载？", "下载", "取消", new DialogClickListener() {
                    public void onPrimaryClick(View view, int[] pexelSize) {
                        RewardVideoPresenter.this.mVideoPlayer.resume();
                        action.proceed();
                        RewardVideoPresenter.this.mDialog.dismiss();
                    }

                    public void onSecondaryClick(View view, int[] pexelSize) {
                        RewardVideoPresenter.this.mVideoPlayer.resume();
                        action.cancel();
                        RewardVideoPresenter.this.mDialog.dismiss();
                    }
                });
            }

            public void onDismiss() {
                RewardVideoPresenter.this.mDialog.dismiss();
            }
        });
    }

    @Override
    public void setAdMode(int mode) {
        // The close mode depends on the mode, so it is recomputed immediately.
        this.mMode = mode;
        this.refreshEndCard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mEndCardView != null) {
            mEndCardView.onConfigurationChanged(newConfig);
        }

    }

    /**
     * Only the first material is used, so the ad must carry at least one. The reporter, tracker,
     * countdown helper and end card are bound before any playback, and the initial sound follows
     * the ad's muted flag. Scene 2 is the only one that checks the network. Off Wi-Fi, it asks
     * first when TrafficTipState says a tip is due, and otherwise it plays directly.
     */
    public void bindAd(AdItemData adItem, int scene, String videoUrl, CloseListener listener) {
        this.mAdItem = adItem;
        this.mMaterial = adItem.getMaterialDataList().get(0);
        this.mCloseListener = listener;
        this.mReporter.setAdData(adItem, this.mMaterial, 213, ViewCreator.create(this.mContext, adItem));
        this.mActionTracker.setAdData(adItem, this.mMaterial, this.mMaterial.getVideoDuration());
        this.mTipsManager.setAdData(adItem, this.mMaterial);
        this.mEndCardView.bindData(adItem, this.mVideoPlayer.getView());
        this.setSoundOn(!adItem.isMuted());
        if (scene != 2) {
            this.startPlayback(videoUrl);
        } else if (NetworkState.isWifi(this.mContext)) {
            this.startPlayback(videoUrl);
        } else if (TrafficTipState.shouldShowTip(mAdItem)) {
            this.showWifiDialog(videoUrl);
        } else {
            this.startPlayback(videoUrl);
        }

    }

    @Override
    public void onAdDataUpdate(AdItemData adItem, String msg) {
        // Ad data updates only matter to the countdown helper.
        this.mTipsManager.onAdDataUpdate(adItem, msg);
    }

    @Override
    public void onAdFailed(AdItemData adItem, String msg) {
        // An ad failure shows its message on the end card and then reaches the countdown helper.
        if (this.mEndCardView != null) {
            this.mEndCardView.showError(msg);
        }

        this.mTipsManager.onAdFailed(adItem, msg);
    }

    @Override
    public void onResume() {
        // Clearing the hidden flag first lets the next visibility callback resume. Playback itself
        // resumes only outside states 5 and 3.
        this.mHidden = 0;
        VideoPlayer player = this.mVideoPlayer;
        if (player != null && 5 != this.mState && 3 != this.mState) {
            player.resume();
        }

    }

    @Override
    public void onPause() {
        this.mHidden = 1;
        VideoPlayer player = this.mVideoPlayer;
        if (player != null) {
            this.mVideoPlayer.pause();
        }

    }

    /**
     * Back is consumed, volume keys change the sound flag but return false so the system still
     * changes the volume, Home is consumed, and every other key is left unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed; the exit prompt only appears before playback has started
                if (1 == this.mState || 0 == this.mState) {
                    this.showExitConfirm();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                this.adjustVolume(false);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                this.adjustVolume(true);
                break;
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return false;
        }

        return false;
    }

    @Override
    public void release() {
        // Setting state 4 first stops the progress tick and makes the visibility handler and the
        // dialog helpers do nothing from now on.
        this.mState = 4;
        if (this.mVideoPlayer != null) {
            final VideoPlayer toBeDestroyed = this.mVideoPlayer;
            // Pausing and releasing the player is handed to ThreadUtil.execute, so it runs off the
            // calling thread with a captured reference.
            ThreadUtil.execute(new Runnable() {
                public void run() {
                    if (toBeDestroyed != null) {
                        toBeDestroyed.pause();
                        toBeDestroyed.release();
                    }

                }
            });
        }

        this.mReporter.release();
        this.mActionTracker.release();
        this.mTipsManager.release();
        if (this.mEndCardView != null) {
            this.mEndCardView.destroy();
        }

        // Dismissing the dialogs here keeps them from outliving the released presenter.
        this.mDialog.dismiss();
        this.mPromptDialog.dismissConfirm();
        this.mPromptDialog.dismissAlert();
        // Clearing the listener means any later closeAd still reports but no longer notifies the
        // host.
        this.mCloseListener = null;
    }

    /**
     * Shared close path. It records the close with the tracker, reports the duration and current
     * position, then notifies the host if a listener is still attached.
     */
    private void closeAd(View view, int[] pexelSize) {
        this.mActionTracker.onClose(view, pexelSize, this.mVideoPosition);
        Map<String, String> extras = this.buildReportParams(this.mVideoPosition);
        this.mReporter.reportClose(extras);
        if (this.mCloseListener != null) {
            this.mCloseListener.onClose();
        }

    }

    /**
     * Runs after completion and chooses by the material's end action type. Type 0 notifies the
     * host directly, with no close report or tracking, type 1 shows the complete state, and type 2
     * leaves the screen as it is. Any other value goes through closeAd with no view.
     */
    private void handleEndAction() {
        if (this.mAdItem != null && this.mMaterial != null) {
            switch (this.mMaterial.getEndActionType()) {
                case 0:
                    if (this.mCloseListener != null) {
                        this.mCloseListener.onClose();
                    }
                    break;
                case 1:
                    this.setState(3);
                    break;
                case 2:
                    break;
                default:
                    this.closeAd(null, null);
            }

        }
    }

    private void showWifiDialog(final String videoUrl) {
        // Does nothing after release, so a late network prompt cannot reopen.
        if (4 == this.mState) {
            return;
        }

        this.setState(5);
        this.mVideoPlayer.pause();
        // The primary button closes the ad and the secondary button starts playback. Continuing
        // also clears TrafficTipState.showTip.
        this.mPromptDialog.showConfirm("当前为非WIFI环境,是否使用\n流量观看？", "关闭视频", "继续观看", new DialogClickListener() {
            public void onPrimaryClick(View view, int[] pexelSize) {
                RewardVideoPresenter.this.mPromptDialog.dismissConfirm();
                RewardVideoPresenter.this.closeAd(view, pexelSize);
            }

            public void onSecondaryClick(View view, int[] pexelSize) {
                RewardVideoPresenter.this.mPromptDialog.dismissConfirm();
                RewardVideoPresenter.this.startPlayback(videoUrl);
                TrafficTipState.showTip = false;
            }
        });
    }

    /**
     * When the countdown helper has no exit tip, the ad closes at once. Otherwise the video pauses
     * behind a confirm dialog, and continuing resumes the video and restores the state from
     * mPlayState.
     */
    private void showExitConfirm() {
        if (4 != this.mState) {
            CharSequence message = this.mTipsManager.getExitTip(this.mVideoDuration);
            if (TextUtils.isEmpty(message)) {
                this.closeAd(null, null);
            } else {
                this.setState(5);
                this.mVideoPlayer.pause();
                this.mPromptDialog.showConfirm(message, "关闭视频", "继续观看", new DialogClickListener() {
                    public void onPrimaryClick(View view, int[] pexelSize) {
                        RewardVideoPresenter.this.mPromptDialog.dismissConfirm();
                        RewardVideoPresenter.this.closeAd(view, pexelSize);
                    }

                    public void onSecondaryClick(View view, int[] pexelSize) {
                        RewardVideoPresenter.this.mPromptDialog.dismissConfirm();
                        RewardVideoPresenter.this.mVideoPlayer.resume();
                        RewardVideoPresenter.this.syncPlayState();
                    }
                });
            }
        }
    }

    private void showNoVideoDialog(final int errorCode) {
        // The alert only closes on its button press. That press records the mapped error with the
        // tracker before closing, and the secondary button does nothing.
        if (4 != this.mState) {
            final String tips = "暂时没有视频了，稍后再试试吧";
            this.mPromptDialog.showAlert(tips, "确定", new DialogClickListener() {
                public void onPrimaryClick(View view, int[] pexelSize) {
                    RewardVideoPresenter.this.mPromptDialog.dismissAlert();
                    RewardVideoPresenter.this.mActionTracker.onError(errorCode, tips);
                    RewardVideoPresenter.this.closeAd(view, pexelSize);
                }

                public void onSecondaryClick(View view, int[] pexelSize) {
                }
            });
        }
    }

    /**
     * The toast text comes from the countdown helper for the given duration, and an empty text
     * shows nothing. Any exception is logged so preparation can continue.
     */
    private void showToast(long duration) {
        try {
            String message = this.mTipsManager.getToastText(duration);
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(this.mContext, message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Logger.error(this.mTag, "", e);
        }

    }

    /**
     * Sets the loading state before the data source is set and playback starts. The play report is
     * sent right after start is requested, not when playback actually begins.
     */
    private void startPlayback(String videoUrl) {
        this.setState(1);
        this.mVideoPlayer.setDataSource(videoUrl);
        this.mVideoPlayer.start();
        this.mReporter.reportPlay();
    }

    /**
     * Only states 0 to 3 change the end card. States 4 and 5 are stored without a visual change.
     */
    private void setState(int state) {
        LogUtil.log("change state =", state, this.mTag);
        this.mState = state;
        switch (state) {
            case 2:
                this.mEndCardView.showPlaying();
                break;
            case 3:
                this.mEndCardView.showComplete();
                break;
            case 0:
            case 1:
                this.mEndCardView.showLoading();
                break;
            default:
        }
    }

    /**
     * The first tick comes one second later, so an immediate update fills the gap.
     */
    private void startProgressTimer() {
        this.mHandler.postDelayed(this.mProgressRunnable, 1000L);
        this.updateProgress();
    }

    private void updateProgress() {
        if (this.mEndCardView == null) {
            return;
        }
        // Once the position reaches the reward time, the end card is told the reward is earned.
        // With 15 reward seconds, the limit is 15000, reached at the 15th tick.
        if (this.mVideoPosition >= this.getMaxDuration()) {
            this.mEndCardView.onRewardTimeReached();
        }

        this.updateTipText();
    }

    private void updateTipText() {
        String result = this.mTipsManager.getTipText(this.mVideoDuration);
        this.mEndCardView.setTipText(result);
        // A finished countdown forces close mode 0, matching refreshEndCard's first case.
        if (this.mTipsManager.isFinished()) {
            this.mEndCardView.setCloseMode(0);
        }

    }

    private int getMaxDuration() {
        return this.mMaterial.getRewardSeconds() * 1000;
    }

    // Picks the end card's close mode from the ad mode, the countdown state and the ad data
    private void refreshEndCard() {
        if (this.mEndCardView == null) {
            return;
        }

        // A finished countdown in mode 1 gives close mode 0, and an unfinished one gives 1. Mode
        // 2, a missing ad or an ad with closing disabled gives 0, while mode 0 with closing
        // enabled gives 2.
        if (this.mTipsManager.isFinished() && this.mMode == 1) {
            this.mEndCardView.setCloseMode(0);
        } else if (this.mMode == 1) {
            this.mEndCardView.setCloseMode(1);
        } else if (this.mMode == 2 || this.mAdItem == null || !this.mAdItem.isCloseEnabled()) {
            this.mEndCardView.setCloseMode(0);
        } else {
            this.mEndCardView.setCloseMode(2);
        }
    }

    private void tryClick(View view, int[] pexelSize, InteractionType type) {
        // ClickChecker decides per interaction type. Only accepted clicks are reported with the
        // current position, and they also notify the countdown helper.
        if (ClickChecker.isClickable(this.mAdItem, type)) {
            Map<String, String> extra = this.buildReportParams(this.mVideoPosition);
            this.mReporter.reportClick(view, pexelSize, type, this.mVideoPosition, extra);
            this.mTipsManager.onClick();
        }

    }

    /**
     * Volume down at a level of 0 or 1 calls setSoundOn(false); every other volume key press calls
     * setSoundOn(true). Failures from reading the volume are logged and swallowed so a key press
     * never throws.
     */
    private void adjustVolume(boolean isVolumeDown) {
        try {
            if (isVolumeDown) {
                // The volume is read up to twice, and a level of 1 or 0 counts as muted.
                if (1 == NetworkUtil.getVolume(this.mContext) || NetworkUtil.getVolume(this.mContext) == 0) {
                    this.setSoundOn(false);
                    return;
                }
            }

            this.setSoundOn(true);
        } catch (Exception e) {
            Logger.error(this.mTag, "", e);
        }

    }

    /**
     * Report extras hold the material's declared duration under vDrt and the given position under
     * vPlyPos, both as strings.
     */
    private Map<String, String> buildReportParams(long position) {
        Map<String, String> extras = new HashMap<>();
        extras.put("vDrt", this.mMaterial.getVideoDuration() + "");
        extras.put("vPlyPos", LogUtil.append(new StringBuilder(), position, ""));
        return extras;
    }

    /**
     * The flag is stored and passed to the end card as given, and the player gets volume 1.0
     * when it is true and 0.0 when it is false. bindAd and onSoundClick both go through here, so
     * both paths stay consistent with each other.
     */
    private void setSoundOn(boolean soundOn) {
        this.mSoundOn = soundOn;
        if (this.mSoundOn) {
            this.mVideoPlayer.setVolume(1.0F);
        } else {
            this.mVideoPlayer.setVolume(0.0F);
        }

        this.mEndCardView.setSoundState(soundOn);
    }

    private void syncPlayState() {
        // Does nothing after release. mPlayState 1, 2 and 3 map to the same state, while 0 and 4
        // (paused) leave mState as it is.
        if (this.mState != 4) {
            int state;
            switch (this.mPlayState) {
                case 1:
                    state = 1;
                    break;
                case 2:
                    state = 2;
                    break;
                case 3:
                    state = 3;
                    break;
                default:
                    return;
            }

            this.setState(state);
        }
    }

    /**
     * Converts player error codes 0, 1, 2, 100 and 101 into reporting codes, and any other code
     * becomes -1. Code 1, for example, yields 10411.
     */
    private int mapErrorCode(int code) {
        int result = -1;
        switch (code) {
            case 0:
                result = 10410;
                break;
            case 1:
                result = 10411;
                break;
            case 2:
                result = 10412;
                break;
            case 100:
                result = 10402;
                break;
            case 101:
                result = 10409;
        }

        return result;
    }
}
