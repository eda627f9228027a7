package com.google.zxing.client.android.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** Stand-in for MNScanner's progress dialog: a spinner shown while an image is decoded. */
public class ProgressDialog {
    private static Dialog dialog;

    public static void show(Context context) {
        dismissDialog();
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
