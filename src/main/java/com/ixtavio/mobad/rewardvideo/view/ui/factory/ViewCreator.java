package com.ixtavio.mobad.rewardvideo.view.ui.factory;

import android.content.Context;
import android.view.View;

import com.ixtavio.mobad.model.data.AdItemData;

public class ViewCreator {
    /** The ad's anchor view, tagged with the ad, for exposure and click geometry. */
    public static View create(Context context, AdItemData adItem) {
        // A plain empty View that draws nothing and has no size until it is laid out.
        View view = new View(context);
        view.setTag(adItem);
        return view;
    }
}
