/*
 * Shows confirm and alert prompts. Each show first dismisses the previous dialog of its kind held
 * by this object, and each dismiss drops its reference, so this object holds at most one of each
 * at a time. Both go through show(), which builds a dialog that cannot be cancelled, displays it,
 * and only then wires its buttons through CommonDialog.wire, with true for the positive button and
 * false for the negative one.
 */
package com.ixtavio.mobad.rewardvideo.view.ui.dialog.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import com.ixtavio.cmn.ui.widget.dialog.CommonDialog;
import com.ixtavio.cmn.ui.widget.dialog.listener.DialogClickListener;

/**
 * Prompts as AlertDialogs that cannot be cancelled. The primary choice is the positive button;
 * a button does not dismiss its dialog, the caller does.
 */
public class PromptDialogImpl implements PromptDialog {
    private final Activity mActivity;
    private AlertDialog mConfirm;
    private AlertDialog mAlert;

    public PromptDialogImpl(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void showConfirm(CharSequence msg, String primary, String secondary, DialogClickListener listener) {
        dismissConfirm();
        // The builder gets null click handlers; the real handling is attached in show() once the
        // dialog exists.
        mConfirm = show(new AlertDialog.Builder(mActivity).setMessage(msg).setPositiveButton(primary, null)
                .setNegativeButton(secondary, null), listener);
    }

    @Override
    public void dismissConfirm() {
        if (mConfirm != null) {
            mConfirm.dismiss();
            mConfirm = null;
        }
    }

    @Override
    public void showAlert(String msg, String button, DialogClickListener listener) {
        dismissAlert();
        mAlert = show(new AlertDialog.Builder(mActivity).setMessage(msg).setPositiveButton(button, null), listener);
    }

    @Override
    public void dismissAlert() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    private static AlertDialog show(AlertDialog.Builder builder, final DialogClickListener listener) {
        final AlertDialog dialog = builder.setCancelable(false).create();
        // The dialog must be shown before its buttons are looked up, because AlertDialog creates
        // them only then.
        dialog.show();
        CommonDialog.wire(dialog.getButton(DialogInterface.BUTTON_POSITIVE), listener, true);
        CommonDialog.wire(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), listener, false);
        return dialog;
    }
}
