/*
 * Immutable app details for the end card, holding the five fields AdItemData.setApp stores, in the
 * same order.
 */
package com.ixtavio.mobad.rewardvideo.view;

/** The app an ad promotes, as the end card shows it. */
public class AdInfo {
    public final String appName;
    public final String packageName;
    public final String versionName;
    public final String developer;
    public final String permissions;

    public AdInfo(String appName, String packageName, String versionName, String developer, String permissions) {
        this.appName = appName;
        this.packageName = packageName;
        this.versionName = versionName;
        this.developer = developer;
        this.permissions = permissions;
    }
}
