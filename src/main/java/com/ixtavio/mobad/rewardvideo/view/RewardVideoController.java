/*
 * Lists the calls that RewardVideoActivity forwards from its lifecycle, keys and configuration
 * changes, plus the calls that report ad updates and failures.
 */
package com.ixtavio.mobad.rewardvideo.view;

import android.content.res.Configuration;
import android.view.KeyEvent;

import com.ixtavio.mobad.model.data.AdItemData;

/** What the hosting Activity drives on the reward-video screen. */
public interface RewardVideoController {
    void setAdMode(int mode);

    void onConfigurationChanged(Configuration newConfig);

    void onAdDataUpdate(AdItemData adItem, String msg);

    void onAdFailed(AdItemData adItem, String msg);

    void onResume();

    void onPause();

    /**
     * Return true to consume the key. RewardVideoActivity then skips its default key handling.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);

    void release();
}
