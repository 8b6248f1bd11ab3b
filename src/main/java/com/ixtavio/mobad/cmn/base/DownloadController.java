package com.ixtavio.mobad.cmn.base;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ixtavio.cmn.an.env.net.NetworkState;
import com.ixtavio.mobad.model.data.AdItemData;

/**
 * Downloads the app of an app-install ad through the system DownloadManager. Off Wi-Fi it asks
 * the listener to confirm first; a newer request dismisses a prompt still waiting.
 */
public class DownloadController {
    public interface DownloadListener {
        void onConfirm(DownloadAction action);

        void onDismiss();
    }

    /** One download waiting for the user's choice. */
    public interface DownloadAction {
        void proceed();

        void cancel();
    }

    private final Context mContext;
    private DownloadListener mListener;
    private DownloadAction mPending;

    public DownloadController(Context context) {
        // The application context, so the controller holds no activity.
        mContext = context.getApplicationContext();
    }

    public void setDownloadListener(DownloadListener listener) {
        mListener = listener;
    }

    /** False when the ad has nothing to download. */
    public boolean download(final AdItemData adItem) {
        // Nothing else happens here: a waiting prompt stays.
        if (adItem == null || TextUtils.isEmpty(adItem.getDownloadUrl())) {
            return false;
        }
        // A waiting prompt is dropped and the listener told first, even when this download then
        // needs no prompt.
        if (mPending != null && mListener != null) {
            // Cleared first, so the old action's proceed and cancel become no-ops.
            mPending = null;
            mListener.onDismiss();
        }
        // Without a listener there is no one to ask, so the download starts at once even off
        // Wi-Fi.
        if (NetworkState.isWifi(mContext) || mListener == null) {
            enqueue(adItem);
            return true;
        }
        mPending = new DownloadAction() {
            public void proceed() {
                // Only the newest prompt acts, and only once, so one prompt never queues two
                // downloads.
                if (mPending == this) {
                    mPending = null;
                    enqueue(adItem);
                }
            }

            public void cancel() {
                if (mPending == this) {
                    mPending = null;
                }
            }
        };
        mListener.onConfirm(mPending);
        // True even though the download waits for the user.
        return true;
    }

    private void enqueue(AdItemData adItem) {
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(new DownloadManager.Request(Uri.parse(adItem.getDownloadUrl())).setTitle(adItem.getAppName()));
    }
}
