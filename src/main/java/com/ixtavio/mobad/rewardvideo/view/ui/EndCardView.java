/*
 * Builds the whole reward-video screen in code as a single FrameLayout. Children added later draw
 * on top, so the video lies at the bottom, the end page above it, the labels over both, and the
 * info panel on top of all. The show* methods switch visibilities for the loading, playing,
 * complete and error states, and the close label routes its click by mCloseMode and
 * mRewardReached. Each click handler forwards to mListener only while it is set; the info panel's
 * tap also hides the panel itself.
 */
package com.ixtavio.mobad.rewardvideo.view.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtavio.mobad.cmn.base.interaction.InteractionType;
import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.rewardvideo.view.AdInfo;

/**
 * The reward-video screen, built in code: the video, the reward tip, the close control, the sound
 * control, a loading spinner, an error line, a pendant and an end-page control while playing, a
 * report control, the end page and an app-info panel over it. Each part has its own solid colour.
 * Clicks go to the listener.
 */
public class EndCardView extends FrameLayout {
    /**
     * Click callbacks receive the clicked view and its width and height at click time, as a
     * two-element array.
     */
    public interface EndCardListener {
        void onReport(int type);

        void onAdClick(View view, int[] pexelSize, InteractionType type);

        void onEndCardClick(View view, int[] pexelSize, InteractionType type);

        void onPendantClick(View view, int[] pexelSize);

        void onCloseClick(View view, int[] pexelSize);

        void onCountdownClick(View view, int[] pexelSize);

        void onEndPageRequest(View view, int[] pexelSize);

        void onAppInfoClick(View view, int[] pexelSize);

        void onAppDetailClick(View view, int[] pexelSize);

        void onSkipClick(View view, int[] pexelSize);

        void onSoundClick(View view, int[] pexelSize);

        void onDialogDismissed(boolean visible);

        void onVisibilityChanged(boolean visible);

        void onShow();

        void onHide();
    }

    // Close control per mode: 0 a plain close, 1 a close unlocked by the reward, 2 a skip.
    private static final String[] CLOSE_TEXT = {"关闭", "奖励后关闭", "跳过"};
    /**
     * Indexed by the same mode as CLOSE_TEXT, so setCloseMode accepts only 0, 1 and 2.
     */
    private static final int[] CLOSE_COLOR = {0xFF616161, 0xFFE65100, 0xFF1565C0};

    /**
     * mListener is null until setListener is called and again after destroy. The forwarding
     * handlers check it, so clicks in those periods reach no one.
     */
    public EndCardListener mListener;
    public final FrameLayout mVideoContainer;
    public final ProgressBar mLoadingView;
    public final TextView mTipView;
    public final TextView mCloseView;
    public final TextView mSoundView;
    public final TextView mErrorView;
    public final LinearLayout mEndPage;
    public final TextView mEndTitle;
    public final TextView mInfoView;
    public final TextView mPendantView;
    public final TextView mEndPageView;
    public final TextView mReportView;
    /**
     * mCloseMode is set by setCloseMode. Mode 0 routes a close click by mRewardReached; any other
     * mode sends the click to onCountdownClick.
     */
    public int mCloseMode;
    /**
     * mRewardReached is set only by onRewardTimeReached and is never cleared in this class.
     */
    public boolean mRewardReached;

    public EndCardView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        mVideoContainer = new FrameLayout(context);
        mVideoContainer.setBackgroundColor(Color.BLACK);
        // The video container is added first, so it lies beneath every later child and gets the
        // taps none of them take.
        addView(mVideoContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoContainer.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    // A tap anywhere on the video area reports a Video interaction, with the
                    // container's own size.
                    mListener.onAdClick(v, size(v), InteractionType.Video);
                }
            }
        });
        mLoadingView = new ProgressBar(context);
        addView(mLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mEndPage = new LinearLayout(context);
        mEndPage.setOrientation(LinearLayout.VERTICAL);
        mEndPage.setGravity(Gravity.CENTER);
        mEndPage.setBackgroundColor(Color.WHITE);
        // The end page stays hidden until showComplete or showEndPage is called.
        mEndPage.setVisibility(GONE);
        addView(mEndPage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mEndTitle = new TextView(context);
        mEndTitle.setTextColor(Color.BLACK);
        mEndPage.addView(mEndTitle);
        // One listener serves both the end page and its first button, so both report an EndCard
        // click, each with its own size.
        OnClickListener endCardClick = new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onEndCardClick(v, size(v), InteractionType.EndCard);
                }
            }
        };
        mEndPage.setOnClickListener(endCardClick);
        // The buttons stack under the title in call order. The stack is vertical, and
        // onConfigurationChanged makes it horizontal in landscape.
        button("立即下载", 0xFFC62828, endCardClick);
        button("应用信息", 0xFF00695C, new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAppInfoClick(v, size(v));
                }
            }
        });
        button("应用详情", 0xFF4E342E, new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAppDetailClick(v, size(v));
                }
            }
        });
        // Each label is placed by gravity alone: the tip at top start, the close control at top
        // end, and so on round the edges.
        mTipView = label(0xFF37474F, Gravity.TOP | Gravity.START);
        mCloseView = label(CLOSE_COLOR[0], Gravity.TOP | Gravity.END);
        mCloseView.setText(CLOSE_TEXT[0]);
        mCloseView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                // For example, in mode 0 a tap before onRewardTimeReached calls onSkipClick and a
                // tap after it calls onCloseClick. In modes 1 and 2 every tap calls
                // onCountdownClick.
                if (mCloseMode != 0) {
                    mListener.onCountdownClick(v, size(v));
                } else if (mRewardReached) {
                    mListener.onCloseClick(v, size(v));
                } else {
                    mListener.onSkipClick(v, size(v));
                }
            }
        });
        mSoundView = label(0xFF2E7D32, Gravity.BOTTOM | Gravity.END);
        mSoundView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSoundClick(v, size(v));
                }
            }
        });
        // The error line stays hidden until showError is called, and showPlaying hides it again.
        mErrorView = label(0xFFB71C1C, Gravity.CENTER);
        mErrorView.setVisibility(GONE);
        // The pendant and the end-page control show only while the video plays.
        mPendantView = label(0xFFAD1457, Gravity.BOTTOM | Gravity.START);
        mPendantView.setText("挂件");
        mPendantView.setVisibility(GONE);
        mPendantView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPendantClick(v, size(v));
                }
            }
        });
        mEndPageView = label(0xFF283593, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mEndPageView.setText("结束页");
        mEndPageView.setVisibility(GONE);
        mEndPageView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onEndPageRequest(v, size(v));
                }
            }
        });
        mReportView = label(0xFF00838F, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mReportView.setText("举报");
        mReportView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onReport(1); // the one reason offered
                }
            }
        });

        // The info panel is added last, so it covers everything, including the end page. It stays
        // hidden until showAppInfo or showAppDetail gives it text.
        mInfoView = label(0xFFFFF8E1, Gravity.CENTER);
        mInfoView.setTextColor(Color.BLACK);
        mInfoView.setVisibility(GONE);
        mInfoView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A tap hides the panel even when there is no listener, and only then reports the
                // dismissal with true.
                collapse();
                if (mListener != null) {
                    mListener.onDialogDismissed(true);
                }
            }
        });
        // Sets the starting sound state to on, which gives the label its text; the colour matches
        // the one it was created with.
        setSoundState(true);
    }

    public void setListener(EndCardListener listener) {
        mListener = listener;
    }

    /** Puts the player's view in the video area and the app name on the end page. */
    public void bindData(AdItemData adItem, View videoView) {
        // A View can have only one parent, and addView would throw on a view still attached
        // elsewhere, so it is detached first.
        if (videoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        // Clearing the container means a second bindData replaces the earlier video instead of
        // stacking on top of it.
        mVideoContainer.removeAllViews();
        mVideoContainer.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // adItem must not be null, because its app name is read directly.
        mEndTitle.setText(adItem.getAppName());
    }

    public void showLoading() {
        mLoadingView.setVisibility(VISIBLE);
        // Only the spinner and the end page change. The error line, the pendant and the end-page
        // control keep whatever state they had.
        mEndPage.setVisibility(GONE);
    }

    /**
     * Hides the spinner, the error line and the end page, and brings up the pendant and the
     * end-page control that belong to playback.
     */
    public void showPlaying() {
        mLoadingView.setVisibility(GONE);
        mErrorView.setVisibility(GONE);
        mEndPage.setVisibility(GONE);
        mPendantView.setVisibility(VISIBLE);
        mEndPageView.setVisibility(VISIBLE);
    }

    /**
     * Unlike showEndPage, this also hides the spinner. The error line is left as it is.
     */
    public void showComplete() {
        mLoadingView.setVisibility(GONE);
        mEndPage.setVisibility(VISIBLE);
        mPendantView.setVisibility(GONE);
        mEndPageView.setVisibility(GONE);
    }

    /**
     * Opened on request during playback. It leaves the spinner and the error line untouched.
     */
    public void showEndPage() {
        mEndPage.setVisibility(VISIBLE);
        mPendantView.setVisibility(GONE);
        mEndPageView.setVisibility(GONE);
    }

    /**
     * The end page, the pendant and the end-page control keep their state, so an error can show
     * over any screen state.
     */
    public void showError(String msg) {
        mLoadingView.setVisibility(GONE);
        mErrorView.setText(msg);
        mErrorView.setVisibility(VISIBLE);
    }

    public void setTipText(String text) {
        mTipView.setText(text);
    }

    /**
     * The text and the background colour change together. Click routing reads mCloseMode when the
     * next tap comes.
     */
    public void setCloseMode(int mode) {
        mCloseMode = mode;
        mCloseView.setText(CLOSE_TEXT[mode]);
        mCloseView.setBackgroundColor(CLOSE_COLOR[mode]);
    }

    /** The argument means the sound is on. */
    public void setSoundState(boolean soundOn) {
        mSoundView.setText(soundOn ? "声音开" : "静音");
        mSoundView.setBackgroundColor(soundOn ? 0xFF2E7D32 : 0xFF6A1B9A);
    }

    /**
     * Changes only how a tap is routed in mode 0. Neither the close text nor its colour changes.
     */
    public void onRewardTimeReached() {
        mRewardReached = true;
    }

    public void collapse() {
        mInfoView.setVisibility(GONE);
    }

    /**
     * Shows three lines: the name, then the version and the developer, each after its label. A
     * null info leaves the panel as it was.
     */
    public void showAppInfo(AdInfo info) {
        showInfo(info == null ? null : info.appName + "\n版本 " + info.versionName + "\n开发者 " + info.developer);
    }

    public void showAppDetail(AdInfo info) {
        // Shows the name, the package, and the permissions as turned into text by string
        // concatenation.
        showInfo(info == null ? null : info.appName + "\n" + info.packageName + "\n权限 " + info.permissions);
    }

    /**
     * Removes the video view and drops the listener, so later clicks and window-visibility changes
     * are reported to no one.
     */
    public void destroy() {
        mVideoContainer.removeAllViews();
        mListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape lays the end page out in a row; every other orientation, including an
        // undefined one, stacks it vertically.
        mEndPage.setOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (mListener != null) {
            // Only VISIBLE reports true; INVISIBLE and GONE both report false.
            mListener.onVisibilityChanged(visibility == VISIBLE);
        }
    }

    /**
     * A null text leaves the panel hidden or showing its previous text.
     */
    private void showInfo(String text) {
        if (text != null) {
            mInfoView.setText(text);
            mInfoView.setVisibility(VISIBLE);
        }
    }

    /**
     * Each label is added to this FrameLayout when it is created, so the order of label calls sets
     * which label draws on top. The padding is in pixels.
     */
    private TextView label(int color, int gravity) {
        TextView view = new TextView(getContext());
        view.setBackgroundColor(color);
        view.setTextColor(Color.WHITE);
        view.setPadding(24, 12, 24, 12);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    /**
     * Buttons go into the end page, not this frame, so they show and hide with it.
     */
    private void button(String text, int color, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setOnClickListener(listener);
        mEndPage.addView(button);
    }

    /**
     * Sizes are read at click time. A view that has not been laid out gives 0 by 0.
     */
    private static int[] size(View view) {
        return new int[]{view.getWidth(), view.getHeight()};
    }
}
