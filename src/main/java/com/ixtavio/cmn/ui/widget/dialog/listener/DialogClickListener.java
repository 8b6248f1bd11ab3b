/*
 * Receives the dialog's two button clicks with the clicked view and its width and height in
 * pixels.
 */
package com.ixtavio.cmn.ui.widget.dialog.listener;

import android.view.View;

public interface DialogClickListener {
    void onPrimaryClick(View view, int[] pexelSize);

    void onSecondaryClick(View view, int[] pexelSize);
}
