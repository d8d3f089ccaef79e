package com.alvolor.helpchatter;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The SDK's alert: built like an AlertDialog.Builder, and dismissable once shown.
 */
public class MessageDialog extends AlertDialog.Builder {
    private AlertDialog dialog;

    public MessageDialog(Activity activity) {
        super(activity);
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
