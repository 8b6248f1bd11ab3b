/*
 * Turns an ad item into an AdInfo holding its app name, package, version name, developer and
 * permissions, and passes null through as null.
 */
package com.ixtavio.mobad.rewardvideo.view;

import com.ixtavio.mobad.model.data.AdItemData;

public class AdInfoConverter {
    /** Null before an ad is bound. */
    public static AdInfo convert(AdItemData adItem) {
        if (adItem == null) {
            return null;
        }
        return new AdInfo(adItem.getAppName(), adItem.getPackageName(), adItem.getVersionName(),
                adItem.getDeveloper(), adItem.getPermissions());
    }
}
