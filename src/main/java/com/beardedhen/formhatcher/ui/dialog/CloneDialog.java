/*
 * A dialog fragment that reads a copy count from a text field and passes it to the host activity
 * when OK is pressed with a valid number. The host becomes the listener in onAttach only if it
 * implements CloneListener. Otherwise OK still closes the dialog on a valid count but reports
 * nothing.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.beardedhen.formhatcher.R;

/**
 * Asks how many copies of the selected record to make (layout clone_form_dialog) and hands the
 * number to the host's {@link CloneListener}.
 */
public class CloneDialog extends DialogFragment {

    private static final String TAG = "DIALOG_CLONE_FORM";

    private CloneListener listener;

    public static void start(FragmentActivity activity) {
        new CloneDialog().show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CloneListener) {
            listener = (CloneListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.clone_form_dialog);

        final EditText countField = (EditText) dialog.findViewById(R.id.clone_count);

        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed first, so " 5 " counts as 5.
                String text = countField.getText().toString().trim();
                // Only one to three digits are accepted, so with the zero check the usable range
                // is 1 to 999. The length test keeps parseInt away from an empty string, and
                // anything else becomes 0. For example "12" gives 12, while "1000", "-3" or ""
                // give 0.
                int count = TextUtils.isDigitsOnly(text) && text.length() > 0 && text.length() < 4 ? Integer.parseInt(text) : 0;
                // a missing or zero count keeps the dialog open
                if (count > 0) {
                    if (listener != null) {
                        listener.startCloning(count);
                    }
                    dismiss();
                }
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }

    public interface CloneListener {
        /**
         * @param count the number of copies to make
         */
        void startCloning(int count);
    }
}
