package com.ixtavio.mobad.rewardvideo.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ixtavio.mobad.cmn.base.DownloadController;
import com.ixtavio.mobad.cmn.base.interaction.InteractionType;
import com.ixtavio.mobad.cmn.service.pkginstall.PackageInstaller;
import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.model.data.MaterialData;
import com.ixtavio.mobad.service.AdService;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the screen's play, start, click, close and user reports to the ad service, tagged with
 * the ad position and ad type. A click on an app ad starts its download. Nothing is sent after
 * release.
 */
public class AdReporter {
    public interface ReporterListener {
        void onFailed(int code, String msg);

        void onStarted();

        void onClicked(long time);

        void onMessage(String msg);

        void onFinished();
    }

    /** An app ad was clicked but carries no download address. */
    public static final int ERROR_NO_DOWNLOAD = 10501;

    /**
     * Every report is sent under this position id.
     */
    private final String mPosId;
    private final DownloadController mController;
    private final ReporterListener mListener;
    private AdItemData mAdItem;
    private int mAdType;
    private View mAnchor;
    private boolean mReleased;

    public AdReporter(Context context, String posId, DownloadController controller,
                      PackageInstaller.InstallListener installListener, ReporterListener listener) {
        mPosId = posId;
        mController = controller;
        mListener = listener;
    }

    /**
     * Must run before any click is reported, because the click reads the anchor view and the ad
     * item set here.
     */
    public void setAdData(AdItemData adItem, MaterialData material, int adType, View anchor) {
        mAdItem = adItem;
        mAdType = adType;
        mAnchor = anchor;
    }

    public void reportPlay() {
        send("play", null);
    }

    public void reportStart(Map<String, String> extras) {
        if (send("start", extras)) {
            mListener.onStarted();
        }
    }

    /** A click without a size takes the anchor view's. Clicks pass ClickChecker, so the ad is bound. */
    public void reportClick(View view, int[] pexelSize, InteractionType type, long positionMs, Map<String, String> extras) {
        // With no size given, the anchor's current size is used; a 1080 by 1920 anchor gives clkW
        // 1080 and clkH 1920.
        int[] size = pexelSize != null ? pexelSize : new int[]{mAnchor.getWidth(), mAnchor.getHeight()};
        // Unlike the other reports, extras must not be null here, because the HashMap copy throws
        // on null.
        Map<String, String> params = new HashMap<>(extras);
        params.put("clkType", String.valueOf(type));
        params.put("clkPos", String.valueOf(positionMs));
        params.put("clkW", String.valueOf(size[0]));
        params.put("clkH", String.valueOf(size[1]));
        // After release, a click neither starts a download nor reaches the listener.
        if (!send("click", params)) {
            return;
        }
        // Only an ad with a package name starts a download. If the download cannot start, onFailed
        // comes first and onClicked still follows.
        if (!TextUtils.isEmpty(mAdItem.getPackageName()) && !mController.download(mAdItem)) {
            mListener.onFailed(ERROR_NO_DOWNLOAD, "no download for " + mAdItem.getPackageName());
        }
        mListener.onClicked(System.currentTimeMillis());
    }

    public void reportClose(Map<String, String> extras) {
        if (send("close", extras)) {
            mListener.onFinished();
        }
    }

    /** The user reported the ad for the given reason. */
    public void report(int type) {
        Map<String, String> params = new HashMap<>();
        params.put("reason", String.valueOf(type));
        if (send("report", params)) {
            mListener.onMessage("report received");
        }
    }

    /**
     * This is one way: no call turns reporting back on.
     */
    public void release() {
        mReleased = true;
    }

    /**
     * Returns false only after release. The caller's map is copied, so it is never changed, and
     * adType overwrites any adType it held.
     */
    private boolean send(String name, Map<String, String> extras) {
        if (mReleased) {
            return false;
        }
        Map<String, String> params = extras == null ? new HashMap<String, String>() : new HashMap<>(extras);
        params.put("adType", String.valueOf(mAdType));
        AdService.getInstance().report(mPosId, name, params);
        return true;
    }
}
