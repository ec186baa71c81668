/*
 * A dialog in the TransDialog style whose only content is a square ProgressBar sized by
 * AppUtils.dpToPx of 40. createAndShow configures it, shows it and returns it, or returns null if
 * any step throws.
 */
package com.ixrovik.presencepro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixrovik.innogy.R;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppUtils;

public class WheelProgressDialog extends Dialog {

    public WheelProgressDialog(Context context) {
        super(context, R.style.TransDialog);
    }

    public static WheelProgressDialog createAndShow(Context context,
                                                    CharSequence title, CharSequence message, boolean indeterminate,
                                                    boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        WheelProgressDialog dialog = null;
        try {
            dialog = new WheelProgressDialog(context);
            dialog.setTitle(title);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.addContentView(new ProgressBar(context),
                    new ViewGroup.LayoutParams(AppUtils.dpToPx(context, 40.0),
                            AppUtils.dpToPx(context, 40.0)));
            dialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Back dismisses the dialog even when cancelable is false, and it does so
                    // through dismiss rather than cancel, so cancelListener does not run for it.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Logger.debug("PPWheelProgressDialog", "KEYCODE_BACK=========");
                        dialog.dismiss();
                    }
                    // Returning false leaves the key event unconsumed, so the dialog's default key
                    // handling still runs.
                    return false;
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during setup or show yields null, so callers must check the result.
            dialog = null;
        }

        return dialog;
    }
}
