/*
 * Builds the dialog fresh on each call and lists every RowEditOption by label in enum order, so a
 * list position is also the option's index. A tap either sends the result at once or swaps the
 * list for a confirmation panel. Yes in that panel sends the result, and No closes without
 * sending. The result travels only as a broadcast tagged with the caller's dialog id.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.builder.FormBuilder;
import com.beardedhen.formhatcher.intent.IntentKeys;

/**
 * Lists what can be done to a row of a repeating table (layout form_table_row_options_dialog).
 * An option that needs confirming asks first. The chosen option goes out as a broadcast with the
 * dialog id and the option's index in {@link FormBuilder.RowEditOption#values()}.
 */
public class RowOptionsDialog {

    public static void show(final FragmentActivity activity, final String dialogId) {
        final Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(R.layout.form_table_row_options_dialog);

        // Receivers decode the sent index against the same values() array, so reordering
        // RowEditOption changes what a sent number means.
        final FormBuilder.RowEditOption[] options = FormBuilder.RowEditOption.values();
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = activity.getString(options[i].getLabelResId());
        }

        final ListView actionList = (ListView) dialog.findViewById(R.id.action_list);
        final View confirmation = dialog.findViewById(R.id.confirmation_container);
        confirmation.setVisibility(View.GONE);
        actionList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A null resource from getConfirmRedId means the option needs no confirmation.
                Integer confirmRes = options[position].getConfirmRedId();
                if (confirmRes == null) {
                    dialog.dismiss();
                    sendResult(activity, dialogId, position);
                    return;
                }
                // The same dialog is reused for confirming: the list hides and the confirmation
                // panel appears in its place.
                actionList.setVisibility(View.GONE);
                confirmation.setVisibility(View.VISIBLE);
                ((TextView) dialog.findViewById(R.id.confirmation_prompt)).setText(confirmRes);
                // The listeners are set on the confirming tap, and position is captured so Yes
                // sends the option that was tapped.
                dialog.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        sendResult(activity, dialogId, position);
                    }
                });
                dialog.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No closes the dialog without a broadcast, so the caller hears nothing.
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private static void sendResult(FragmentActivity activity, String dialogId, int option) {
        Intent intent = new Intent(IntentKeys.ACTION_TABLE_ROW_OPTION_DIALOG_DISMISSED);
        intent.putExtra(IntentKeys.EXTRA_TABLE_ROW_OPTION_DIALOG_ID, dialogId);
        intent.putExtra(IntentKeys.EXTRA_TABLE_ROW_OPTION_SELECTED, option);
        activity.sendBroadcast(intent);
    }
}
