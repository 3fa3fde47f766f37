/*
 * All public overloads funnel into show, which fills the shared message layout, always hides its
 * title and wires one or two buttons. Each button closes the dialog first and then calls report.
 * report notifies the activity and, when an id is given, also broadcasts the result. Passing 0 as
 * the negative text switches show into single-button mode.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.intent.IntentKeys;

/**
 * Shows the app's message and confirmation dialogs (layout message_dialog).
 * <p>
 * A button press is reported two ways: to the activity if it implements {@link DialogListener},
 * and as an ACTION_MESSAGE_DIALOG_DISMISSED broadcast carrying the dialog id and whether the
 * positive button was pressed (for views and fragments that listen for their own dialogs).
 */
public class DialogHelper {

    public interface DialogListener {
        void onDialogPositive(String id);
        void onDialogNegative(String id);
    }

    /** A message with one button and no id. */
    public static void showDialog(Activity activity, int messageRes, int buttonRes) {
        // With a null id a press reaches only a DialogListener activity, since report broadcasts
        // nothing without an id.
        showDialog(activity, null, messageRes, buttonRes);
    }

    /** A message with one button; the button reports positive for the id. */
    public static void showDialog(Activity activity, String id, int messageRes, int buttonRes) {
        // The 0 negative resource selects the single-button branch of show; the trailing true has
        // no effect there, because that branch always allows back.
        show(activity, id, activity.getString(messageRes), buttonRes, 0, true);
    }

    /** A confirmation with a positive and a negative button. */
    public static void showDialog(Activity activity, String id, int messageRes, int positiveRes, int negativeRes) {
        // Back is disabled here, so the user must pick one of the two buttons.
        showDialog(activity, id, messageRes, positiveRes, negativeRes, false);
    }

    /** A confirmation whose message is already a text. */
    public static void showDialog(Activity activity, String id, String message, int positiveRes, int negativeRes) {
        show(activity, id, message, positiveRes, negativeRes, false);
    }

    /**
     * A confirmation that can also be cancelled with back when cancelable is true; a cancel
     * reports neither positive nor negative.
     */
    public static void showDialog(Activity activity, String id, int messageRes, int positiveRes, int negativeRes, boolean cancelable) {
        show(activity, id, activity.getString(messageRes), positiveRes, negativeRes, cancelable);
    }

    private static void show(final Activity activity, final String id, String message, int positiveRes, int negativeRes, boolean cancelable) {
        final Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.message_dialog);
        dialog.findViewById(R.id.message_title).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.message_text)).setText(message);

        Button positive = (Button) dialog.findViewById(R.id.message_positive_button);
        positive.setText(positiveRes);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before reporting means the dialog is already closing when the
                // listeners run.
                dialog.dismiss();
                report(activity, id, true);
            }
        });

        Button negative = (Button) dialog.findViewById(R.id.message_negative_button);
        if (negativeRes == 0) {
            // a single button message: closing it with back acknowledges it like its button
            negative.setVisibility(View.GONE);
            // Back is allowed here whatever the cancelable argument was.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    report(activity, id, true);
                }
            });
        } else {
            negative.setText(negativeRes);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    report(activity, id, false);
                }
            });
            dialog.setCancelable(cancelable);
        }
        dialog.show();
    }

    private static void report(Activity activity, String id, boolean positive) {
        // The activity hears every press even without an id, and it receives the id as given,
        // which may be null.
        if (activity instanceof DialogListener) {
            if (positive) {
                ((DialogListener) activity).onDialogPositive(id);
            } else {
                ((DialogListener) activity).onDialogNegative(id);
            }
        }
        // Without an id there is nothing to match on, so no broadcast is sent. Receivers tell
        // dialogs apart by the id extra and read the outcome from the success extra.
        if (id != null) {
            Intent intent = new Intent(IntentKeys.ACTION_MESSAGE_DIALOG_DISMISSED);
            intent.putExtra(IntentKeys.EXTRA_MESSAGE_DIALOG_ID, id);
            intent.putExtra(IntentKeys.EXTRA_MESSAGE_SUCCESS, positive);
            activity.sendBroadcast(intent);
        }
    }
}
