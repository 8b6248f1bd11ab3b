/*
 * A mutable ad record that setters fill by chaining. It holds the materials, playback flags,
 * promoted-app fields, download URL and the interaction types ClickChecker accepts. Getters return
 * the stored objects themselves, so changes made through them change the ad.
 */
package com.ixtavio.mobad.model.data;

import com.ixtavio.mobad.cmn.base.interaction.InteractionType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The ad record: its materials, playback flags, the app it promotes and the clicks that count.
 */
public class AdItemData {
    /**
     * The live list is returned by its getter; addMaterial appends and allows duplicates.
     */
    private final List<MaterialData> mMaterialDataList = new ArrayList<>();
    private boolean mMuted;
    private boolean mCloseEnabled;
    private String mAppName;
    private String mPackageName;
    private String mVersionName;
    private String mDeveloper;
    private String mPermissions;
    /**
     * When null or empty, DownloadController.download returns false.
     */
    private String mDownloadUrl;
    /**
     * All three interaction types by default, so every click counts until setClickableTypes
     * narrows the set.
     */
    private Set<InteractionType> mClickableTypes = EnumSet.allOf(InteractionType.class);

    public List<MaterialData> getMaterialDataList() {
        return mMaterialDataList;
    }

    public AdItemData addMaterial(MaterialData material) {
        mMaterialDataList.add(material);
        return this;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public AdItemData setMuted(boolean muted) {
        mMuted = muted;
        return this;
    }

    public boolean isCloseEnabled() {
        return mCloseEnabled;
    }

    public AdItemData setCloseEnabled(boolean closeEnabled) {
        mCloseEnabled = closeEnabled;
        return this;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getDeveloper() {
        return mDeveloper;
    }

    public String getPermissions() {
        return mPermissions;
    }

    /**
     * Sets all five app fields at once, in the same order AdInfo's constructor takes them.
     */
    public AdItemData setApp(String appName, String packageName, String versionName, String developer, String permissions) {
        mAppName = appName;
        mPackageName = packageName;
        mVersionName = versionName;
        mDeveloper = developer;
        mPermissions = permissions;
        return this;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public AdItemData setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
        return this;
    }

    public Set<InteractionType> getClickableTypes() {
        return mClickableTypes;
    }

    public AdItemData setClickableTypes(Set<InteractionType> clickableTypes) {
        // The given set is stored as is, not copied.
        mClickableTypes = clickableTypes;
        return this;
    }
}
