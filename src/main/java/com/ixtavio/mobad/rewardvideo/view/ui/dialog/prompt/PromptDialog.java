package com.ixtavio.mobad.rewardvideo.view.ui.dialog.prompt;

import com.ixtavio.cmn.ui.widget.dialog.listener.DialogClickListener;

/** A two-button confirm and a one-button alert; the first button is the primary one. */
public interface PromptDialog {
    /**
     * A new confirm replaces the previous one, and confirms are tracked apart from alerts.
     */
    void showConfirm(CharSequence msg, String primary, String secondary, DialogClickListener listener);

    void dismissConfirm();

    void showAlert(String msg, String button, DialogClickListener listener);

    void dismissAlert();
}
