/*
 * Wraps a Dialog that can only be created through the static show methods, which build it and
 * display it at once. The caller keeps the returned object and closes the dialog later with
 * dismiss.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;

/**
 * A wait dialog (layout wait_dialog): a turning image and a message, shown while work runs.
 */
public class ProgressDialog {

    /**
     * The activity is kept only to check whether it is finishing when dismiss is called.
     */
    private final Activity activity;
    private final Dialog dialog;

    private ProgressDialog(Activity activity, String message, boolean cancelable) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.wait_dialog);
        ((TextView) dialog.findViewById(R.id.wait_dialog_text)).setText(message);
        // The rotation animation starts while the dialog is being built, before it is shown.
        dialog.findViewById(R.id.wait_dialog_image).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_animation));
        dialog.setCancelable(cancelable);
    }

    public static ProgressDialog show(Activity activity, int messageRes) {
        // Not cancelable by default, so back cannot close it and only dismiss does.
        return show(activity, messageRes, false);
    }

    public static ProgressDialog show(Activity activity, int messageRes, boolean cancelable) {
        return show(activity, activity.getString(messageRes), cancelable);
    }

    public static ProgressDialog show(Activity activity, String message) {
        return show(activity, message, false);
    }

    private static ProgressDialog show(Activity activity, String message, boolean cancelable) {
        ProgressDialog progressDialog = new ProgressDialog(activity, message, cancelable);
        progressDialog.dialog.show();
        return progressDialog;
    }

    /** Closes the dialog; does nothing once it is closed or its activity has gone. */
    public void dismiss() {
        if (dialog.isShowing() && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
