/*
 * Exercises RewardVideoActivity and its presenter under Robolectric. Each test registers a clip
 * with ShadowMediaPlayer and launches the activity through newIntent. It then advances the main
 * looper to drive preparation, playback and the reward countdown. Results are read from the
 * presenter's state fields, the EndCardView's views, the latest dialog or toast, and the reports
 * and tracks AdService records. The listener turns each AdEventListener callback into a string in
 * events. setUp and tearDown reset AdService and the static traffic-tip flag, so each test starts
 * from the same shared state.
 */
package com.ixtavio.mobad.rewardvideo.view;

import static android.os.Looper.getMainLooper;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixtavio.cmn.an.thread.ThreadUtil;
import com.ixtavio.mobad.cmn.base.interaction.InteractionType;
import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.model.data.MaterialData;
import com.ixtavio.mobad.rewardvideo.view.core.AdEventListener;
import com.ixtavio.mobad.rewardvideo.view.core.TrafficTipState;
import com.ixtavio.mobad.rewardvideo.view.ui.EndCardView;
import com.ixtavio.mobad.service.AdService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoActivityTest {
    private static final String URL = "ad/v.mp4";
    private final List<String> events = new ArrayList<>();
    /**
     * Every launched activity's controller is kept here, so tearDown can shut down those still
     * alive; start returns the one added last.
     */
    private final List<ActivityController<RewardVideoActivity>> controllers = new ArrayList<>();
    private final AdEventListener listener = new AdEventListener() {
        public void onFailed(int code, String msg) { events.add("failed:" + code); }
        public void onClicked(long time) { events.add("clicked"); }
        public void onMessage(String msg) { events.add(msg); }
        public void onFinished() { events.add("finished"); }
        // Only the first argument of onEvent is kept, which is how the reward test finds
        // CountdownHelper.EVENT_REWARD.
        public void onEvent(Object... objects) { events.add("event:" + objects[0]); }
    };

    @Before
    public void setUp() {
        AdService.reset();
        // showTip is static and one test clears it, so it is set back here and again in tearDown.
        TrafficTipState.showTip = true;
    }

    @After
    public void tearDown() throws InterruptedException {
        for (ActivityController<RewardVideoActivity> c : controllers) {
            // Activities already destroyed inside a test, as in keysLifecycleAndRelease, are
            // skipped so destroy is not driven twice.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // A countdown task is posted through ThreadUtil.execute and the test fails unless it runs
        // within five seconds; AdService is reset only after that.
        CountDownLatch released = new CountDownLatch(1);
        ThreadUtil.execute(released::countDown);
        assertTrue(released.await(5, TimeUnit.SECONDS));
        AdService.reset();
        TrafficTipState.showTip = true;
    }

    /**
     * Builds an ad with one material: reward time in seconds, video duration in milliseconds and
     * an end action code. launch reads the duration back from the first material.
     */
    private static AdItemData ad(int rewardSeconds, int durationMs, int endAction) {
        return new AdItemData().addMaterial(new MaterialData().setRewardSeconds(rewardSeconds)
                .setVideoDuration(durationMs).setEndActionType(endAction));
    }

    private RewardVideoActivity launch(AdItemData ad, int scene, int mode) {
        // The clip is registered under the shared URL with the material's duration and a 100 ms
        // preparation delay, replacing any earlier registration. Tests needing a failing or
        // missing clip call start directly.
        MediaInfo info = new MediaInfo((int) ad.getMaterialDataList().get(0).getVideoDuration(), 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
        return start(ad, scene, mode, URL);
    }

    private RewardVideoActivity start(AdItemData ad, int scene, int mode, String url) {
        // scene and mode pass straight into newIntent; setup takes the activity through create,
        // start and resume before it is returned.
        controllers.add(Robolectric.buildActivity(RewardVideoActivity.class, RewardVideoActivity.newIntent(
                getApplication(), "pos1", scene, url, mode, ad, listener, null)).setup());
        return controllers.get(controllers.size() - 1).get();
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static long count(List<AdService.Event> list, String name) {
        return list.stream().filter(e -> e.name.equals(name)).count();
    }

    private static AdService service() {
        return AdService.getInstance();
    }

    private static boolean key(RewardVideoActivity a, int code) {
        // Calls onKeyDown directly and returns whether the activity consumed the key.
        return a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static AlertDialog alert() {
        // Always the most recently shown AlertDialog, so a check can see a dismissed dialog when
        // no new one appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void bindPlaysTicksTheRewardAndShowsComplete() {
        RewardVideoActivity a = launch(ad(3, 5000, 1), 0, 1);
        RewardVideoPresenter p = a.mPresenter;
        EndCardView card = p.mEndCardView;
        // Right after launch the state is 1. After the 100 ms preparation it is 2, and both the
        // toast and the tip carry the 3 from rewardSeconds.
        assertEquals(1, p.mState);
        idle(100);
        assertEquals(2, p.mState);
        assertEquals("观看视频3秒可获得奖励", ShadowToast.getTextOfLatestToast());
        assertEquals("3秒后可获得奖励", text(card.mTipView));
        // Playback has run 1.5 s, so 1.5 s of reward time remain and the tip shows 2.
        idle(1500);
        assertEquals("2秒后可获得奖励", text(card.mTipView));
        assertFalse(card.mRewardReached);
        // At 3.5 s played the 3 s reward is reached: the tip text changes, mRewardReached is set,
        // close mode is 0 and the reward event reaches the listener.
        idle(2000);
        assertEquals("已获得奖励", text(card.mTipView));
        assertTrue(card.mRewardReached);
        assertEquals(0, card.mCloseMode);
        assertTrue(events.contains("event:" + CountdownHelper.EVENT_REWARD));
        // By 5.5 s the 5000 ms clip has ended: state 3, end page visible, and with end action 1
        // the activity stays open.
        idle(2000);
        assertEquals(3, p.mState);
        assertEquals(View.VISIBLE, card.mEndPage.getVisibility());
        assertFalse(a.isFinishing());
        // Reports hold play then start. Tracks hold start, the three quartile marks and complete,
        // each once.
        assertEquals(Arrays.asList("play", "start"), service().getReports().stream().map(e -> e.name).toList());
        assertEquals(Arrays.asList("start", "firstQuartile", "midpoint", "thirdQuartile", "complete"),
                service().getTracks().stream().map(e -> e.name).toList());
    }

    @Test
    public void completionEndActionsCloseStayOrCloseWithReport() {
        // Three mode-2 ads with 1 s clips differ only in end action: 0 and 7 finish at completion,
        // while 2 keeps the activity open in state 2.
        RewardVideoActivity close = launch(ad(1, 1000, 0), 0, 2);
        RewardVideoActivity stay = launch(ad(1, 1000, 2), 0, 2);
        RewardVideoActivity report = launch(ad(1, 1000, 7), 0, 2);
        idle(1200);
        assertTrue(close.isFinishing());
        assertFalse(stay.isFinishing());
        assertEquals(2, stay.mPresenter.mState);
        assertTrue(report.isFinishing());
        // Exactly one close report is recorded across the three, and its vPlyPos is 1000, the full
        // clip length.
        assertEquals(1, count(service().getReports(), "close"));
        assertEquals("1000", service().getReports().stream().filter(e -> e.name.equals("close"))
                .findFirst().get().params.get("vPlyPos"));
    }

    @Test
    public void playerErrorShowsNoVideoAlertThenRecordsTheCodeAndCloses() {
        MediaInfo info = new MediaInfo(5000, 100);
        // The error is scheduled 500 ms into playback, about 600 ms on the clock after the 100 ms
        // preparation. At 700 ms the no-video alert is up, but the activity only finishes once its
        // positive button is pressed.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
        RewardVideoActivity a = start(ad(3, 5000, 1), 0, 2, URL);
        idle(700);
        assertEquals("暂时没有视频了，稍后再试试吧", shadowOf(alert()).getMessage().toString());
        assertFalse(a.isFinishing());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(a.isFinishing());
        // The listener receives failure code 10402 for this error.
        assertTrue(events.contains("failed:10402"));
        // A URL the player cannot open fails at once with code 0.
        RewardVideoActivity b = start(ad(3, 5000, 1), 0, 2, "ad/missing.mp4");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(b.isFinishing());
        // The error tracks from both activities appear in order: 10402 from the scheduled error,
        // then 10410 from the URL with no registered media.
        assertEquals(Arrays.asList("10402", "10410"),
                service().getTracks().stream().filter(e -> e.name.equals("error")).map(e -> e.params.get("code")).toList());
    }

    @Test
    public void keysLifecycleAndRelease() {
        // In mode 0 with 3 s still to watch, back is consumed and raises a confirm dialog naming
        // the 3 seconds left. Its negative button lets playback reach state 2.
        RewardVideoActivity a = launch(ad(3, 5000, 1), 0, 0);
        RewardVideoPresenter p = a.mPresenter;
        EndCardView card = p.mEndCardView;
        assertTrue(key(a, KeyEvent.KEYCODE_BACK));
        assertEquals("再看3秒可获得奖励，确定关闭视频吗？", shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(2, p.mState);
        // A second back press is consumed too but raises no new dialog, since the latest alert is
        // still the dismissed first one.
        assertTrue(key(a, KeyEvent.KEYCODE_BACK));
        assertFalse(alert().isShowing());

        // With music volume at 1, volume down is not consumed yet switches the sound label to its
        // muted text; volume up switches it back, and home is consumed.
        getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        assertFalse(key(a, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("静音", text(card.mSoundView));
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("声音开", text(card.mSoundView));
        assertTrue(key(a, KeyEvent.KEYCODE_HOME));

        // Index 0 is this activity's controller, the first launched in this test. Pausing moves
        // play state to 4 and resuming returns it to 2.
        ActivityController<RewardVideoActivity> c = controllers.get(0);
        c.pause();
        assertEquals(4, p.mPlayState);
        c.resume();
        assertEquals(2, p.mPlayState);
        card.mCloseView.performClick(); // skip asks to confirm: state 5, paused
        // While the skip confirm dialog is open, a pause and resume cycle leaves play state at 4;
        // only the dialog's negative button brings it back to 2.
        c.pause().resume();
        assertEquals(4, p.mPlayState);
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, p.mPlayState);

        // The progress runnable stays posted during playback. After destroy and a second of idling
        // it is gone and the presenter state is 4.
        assertTrue(p.mHandler.hasCallbacks(p.mProgressRunnable));
        c.pause().stop().destroy();
        idle(1000);
        assertEquals(4, p.mState);
        assertFalse(p.mHandler.hasCallbacks(p.mProgressRunnable));

        // Nothing left to lose: back closes without asking.
        RewardVideoActivity b = launch(ad(3, 5000, 1), 0, 0);
        // The verified update carries null ad data here, yet it is enough for the next back press
        // to finish b.
        b.mPresenter.onAdDataUpdate(null, "verified");
        key(b, KeyEvent.KEYCODE_BACK);
        assertTrue(b.isFinishing());
    }

    @Test
    public void endCardCallbacks() {
        // Clicks are allowed on the video and the end card. The app name, package, version,
        // developer and permissions set here are what the info panels show later.
        AdItemData ad = ad(3, 5000, 1).setApp("Game", "com.example.game", "1.2", "Dev Co", "INTERNET")
                .setClickableTypes(EnumSet.of(InteractionType.Video, InteractionType.EndCard));
        RewardVideoActivity a = launch(ad, 0, 1);
        idle(100);
        RewardVideoPresenter p = a.mPresenter;
        EndCardView card = p.mEndCardView;
        EndCardView.EndCardListener l = card.mListener;
        // Three click paths together add two click reports.
        card.mVideoContainer.performClick();
        l.onEndCardClick(null, null, InteractionType.EndCard);
        card.mPendantView.performClick();
        assertEquals(2, count(service().getReports(), "click"));
        // Once the ad's clickable types are emptied, a further video click adds no report.
        ad.setClickableTypes(EnumSet.noneOf(InteractionType.class));
        card.mVideoContainer.performClick();
        assertEquals(2, count(service().getReports(), "click"));

        // In the launched mode 1 the countdown click does not finish the activity; after switching
        // to mode 0 it records one skip in AdService.
        l.onCountdownClick(null, null);
        assertFalse(a.isFinishing());
        p.setAdMode(0);
        l.onCountdownClick(null, null);
        assertEquals(1, service().getSkipCount());

        // The info panel shows name, version and developer. Pressing the report view hides it and
        // records reason 1, and the detail panel shows name, package and permissions.
        l.onAppInfoClick(null, null);
        assertEquals("Game\n版本 1.2\n开发者 Dev Co", text(card.mInfoView));
        card.mReportView.performClick();
        assertEquals(View.GONE, card.mInfoView.getVisibility());
        assertEquals("1", service().getReports().stream().filter(e -> e.name.equals("report")).findFirst().get().params.get("reason"));
        l.onAppDetailClick(null, null);
        assertEquals("Game\ncom.example.game\n权限 INTERNET", text(card.mInfoView));
        card.mSoundView.performClick();
        assertEquals("静音", text(card.mSoundView));
        card.mSoundView.performClick();
        assertEquals("声音开", text(card.mSoundView));

        // Opening the end page pauses the video: state 5, play state 4, with the end page visible.
        card.mEndPageView.performClick();
        assertEquals(5, p.mState);
        assertEquals(4, p.mPlayState);
        assertEquals(View.VISIBLE, card.mEndPage.getVisibility());
        card.mInfoView.performClick(); // closing the detail panel resumes
        assertEquals(2, p.mPlayState);
        // Back in mode 1, a verified update with the ad makes the countdown click finish the
        // activity, unlike the earlier countdown click in mode 1.
        p.setAdMode(1);
        p.onAdDataUpdate(ad, "verified");
        l.onCountdownClick(null, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void trafficPromptComesFirstAndDownloadConfirmPausesTheVideo() {
        // Marks the active network as connected mobile, so the scene-2 launch opens a traffic
        // prompt before any play report.
        shadowOf(getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        0, true, NetworkInfo.State.CONNECTED));
        AdItemData ad = ad(3, 5000, 1).setApp("Game", "com.example.game", "1.2", "Dev", "")
                .setDownloadUrl("https://download.invalid/game.apk");
        RewardVideoActivity a = launch(ad, 2, 2);
        RewardVideoPresenter p = a.mPresenter;
        assertEquals("当前为非WIFI环境,是否使用\n流量观看？", shadowOf(alert()).getMessage().toString());
        assertEquals(0, count(service().getReports(), "play"));
        // The negative button continues playback to state 2 and clears showTip, so later launches
        // skip the prompt.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(2, p.mState);
        assertFalse(TrafficTipState.showTip);

        DownloadManager dm = getApplication().getSystemService(DownloadManager.class);
        // button1 and button2 are the standard positive and negative dialog buttons. Each video
        // click pauses into state 5 and play state 4 and opens the download confirm dialog. Either
        // button dismisses it and resumes to 2, and the single DownloadManager request shows that
        // only one of the two starts a download.
        for (int button : new int[]{android.R.id.button1, android.R.id.button2}) {
            p.mEndCardView.mVideoContainer.performClick();
            // idle(0) runs tasks already posted to the main looper without moving its clock.
            idle(0);
            assertEquals(5, p.mState);
            assertEquals(4, p.mPlayState);
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(button).performClick();
            assertFalse(confirm.isShowing());
            assertEquals(2, p.mPlayState);
        }
        assertEquals(1, shadowOf(dm).getRequestCount());

        // With showTip already false, a new scene-2 launch plays without a prompt. Setting it true
        // again brings the prompt back, and its positive button closes the activity.
        RewardVideoActivity later = launch(ad(3, 5000, 1), 2, 2);
        idle(100);
        assertEquals(2, later.mPresenter.mState);
        TrafficTipState.showTip = true;
        RewardVideoActivity closed = launch(ad(3, 5000, 1), 2, 2);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void closeModesFollowRefreshEndCard() {
        // With closing enabled, mode 0 gives close mode 2 with the skip text, mode 1 gives close
        // mode 1 with the close-after-reward text, and mode 2 gives 0.
        AdItemData ad = ad(3, 5000, 1).setCloseEnabled(true);
        RewardVideoActivity a = launch(ad, 0, 0);
        RewardVideoPresenter p = a.mPresenter;
        EndCardView card = p.mEndCardView;
        assertEquals(2, card.mCloseMode);
        assertEquals("跳过", text(card.mCloseView));
        p.setAdMode(1);
        assertEquals(1, card.mCloseMode);
        assertEquals("奖励后关闭", text(card.mCloseView));
        p.setAdMode(2);
        assertEquals(0, card.mCloseMode);
        // With closing disabled, mode 0 also gives close mode 0. In mode 1 the close view stays
        // inert until a verified update, after which it shows the close text and finishes the
        // activity.
        ad.setCloseEnabled(false);
        p.setAdMode(0);
        assertEquals(0, card.mCloseMode);
        p.setAdMode(1);
        card.mCloseView.performClick(); // not allowed yet
        assertFalse(a.isFinishing());
        p.onAdDataUpdate(ad, "verified");
        assertEquals(0, card.mCloseMode);
        assertEquals("关闭", text(card.mCloseView));
        card.mCloseView.performClick();
        assertTrue(a.isFinishing());
    }
}
