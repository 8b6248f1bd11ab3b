/*
 * Hosts the reward-video screen. newIntent parks the ad item and the two listeners, which cannot
 * travel in an intent, in a static map keyed by posId, and puts only the posId, scene, video URL
 * and mode into the intent. onCreate takes that entry out and builds the end card as the content
 * view, then creates the presenter with a new download controller and binds the ad to it. Every
 * later lifecycle, key and configuration call goes to the presenter only when onCreate got far
 * enough to create it.
 */
package com.ixtavio.mobad.rewardvideo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixtavio.mobad.cmn.base.DownloadController;
import com.ixtavio.mobad.cmn.service.pkginstall.PackageInstaller;
import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.rewardvideo.view.core.AdEventListener;
import com.ixtavio.mobad.rewardvideo.view.ui.EndCardView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hosts the reward-video screen: builds the end card, the download controller and the presenter,
 * binds the ad and forwards the lifecycle, keys and configuration changes. Start it with the
 * intent from {@link #newIntent}.
 */
public class RewardVideoActivity extends Activity {
    public static final String EXTRA_POS_ID = "posId";
    public static final String EXTRA_SCENE = "scene";
    public static final String EXTRA_VIDEO_URL = "videoUrl";
    public static final String EXTRA_MODE = "mode";

    // The ad and the listeners are not Parcelable: they wait here, keyed by posId, for onCreate.
    private static final Map<String, Object[]> sPending = new ConcurrentHashMap<>();

    RewardVideoPresenter mPresenter;

    /** The listener must not be null; the install listener may be. */
    public static Intent newIntent(Context context, String posId, int scene, String videoUrl, int mode,
                                   AdItemData adItem, AdEventListener listener,
                                   PackageInstaller.InstallListener installListener) {
        // A second call with the same posId before onCreate replaces the earlier entry, so only
        // the newest ad and listeners are used.
        sPending.put(posId, new Object[]{adItem, listener, installListener});
        return new Intent(context, RewardVideoActivity.class).putExtra(EXTRA_POS_ID, posId)
                .putExtra(EXTRA_SCENE, scene).putExtra(EXTRA_VIDEO_URL, videoUrl).putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String posId = intent.getStringExtra(EXTRA_POS_ID);
        // The entry is removed rather than read, so it is used once. A second onCreate with the
        // same intent finds nothing and finishes.
        Object[] pending = posId == null ? null : sPending.remove(posId);
        // With no posId or no pending entry there is no ad or listener to show, so the screen
        // closes at once and mPresenter stays null.
        if (pending == null) {
            finish();
            return;
        }
        int scene = intent.getIntExtra(EXTRA_SCENE, 0);
        EndCardView endCardView = new EndCardView(this);
        setContentView(endCardView);
        // The array slots are read in the order newIntent stored them: the ad at 0, the listener
        // at 1 and the install listener at 2, which may be null.
        mPresenter = new RewardVideoPresenter(this, posId, new DownloadController(this), endCardView, scene,
                (AdEventListener) pending[1], (PackageInstaller.InstallListener) pending[2]);
        // The last argument is a reference to finish, so whenever the presenter invokes that
        // callback, the Activity ends.
        mPresenter.bindAd((AdItemData) pending[0], scene, intent.getStringExtra(EXTRA_VIDEO_URL), this::finish);
        // When the intent carries no mode, 2 is used. The mode is applied after the ad is bound.
        mPresenter.setAdMode(intent.getIntExtra(EXTRA_MODE, 2));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mPresenter is null when onCreate finished early. Each forwarding method below has the
        // same guard.
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The presenter sees the key first. The Activity's default handling runs only when there
        // is no presenter or the presenter returns false.
        return (mPresenter != null && mPresenter.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPresenter != null) {
            mPresenter.onConfigurationChanged(newConfig);
        }
    }
}
