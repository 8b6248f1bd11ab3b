/*
 * A dialog built without XML that shows a message above a primary and a secondary button. Each
 * show call builds a new view tree and makes it the content. wire attaches a click handler that
 * reports the clicked view and its current pixel size to the DialogClickListener. Clicks do not
 * dismiss the dialog; the listener has to.
 */
package com.ixtavio.cmn.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavio.cmn.ui.widget.dialog.listener.DialogClickListener;

/**
 * A two-button dialog built in code. The message and buttons carry the framework ids
 * {@code message}, {@code button1} (primary) and {@code button2} (secondary).
 */
public class CommonDialog extends Dialog {
    /**
     * No title bar and not cancelable, so the back key and outside touches leave it open.
     */
    public CommonDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
    }

    /**
     * Calling it again replaces the earlier content with a fresh tree.
     */
    public void show(String msg, String primary, String secondary, final DialogClickListener listener) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Values are raw pixels, not dp.
        root.setPadding(48, 48, 48, 24);
        TextView message = new TextView(getContext());
        message.setId(android.R.id.message);
        message.setTextColor(Color.BLACK);
        message.setText(msg);
        root.addView(message);
        // Colours are opaque ARGB: blue for the primary button, grey for the secondary.
        root.addView(button(android.R.id.button1, primary, 0xFF1565C0, true, listener));
        root.addView(button(android.R.id.button2, secondary, 0xFF616161, false, listener));
        setContentView(root);
        super.show();
    }

    private Button button(int id, String text, int color, boolean primary, DialogClickListener listener) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        wire(button, listener, primary);
        return button;
    }

    /** Sends the button's clicks, with its size, to the listener's primary or secondary choice. */
    public static void wire(View button, final DialogClickListener listener, final boolean primary) {
        // A null view is skipped quietly, so callers may pass a lookup result directly.
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Measured when the click happens, in pixels; for example, a 300×96 button reports
                // {300, 96}.
                int[] size = {v.getWidth(), v.getHeight()};
                if (primary) {
                    listener.onPrimaryClick(v, size);
                } else {
                    listener.onSecondaryClick(v, size);
                }
            }
        });
    }
}
