/*
 * Shows a modal list of export types, one radio button per export definition, and reports the
 * first one the user checks back to the hosting activity. The static show method takes the export
 * type from each definition and passes that list to the fragment as its arguments. onCreateDialog
 * reads the list back and builds one row per type. Checking a row calls the activity's listener
 * and closes the dialog. Cancel closes it without any callback.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.form.ExportDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExportTypeDialog extends DialogFragment
{
    /**
     * Set in onAttach only when the host activity implements ExportTypeListener. While it stays
     * null, checking a row does nothing and the dialog stays open.
     */
    private ExportTypeListener listener;
    private static final String MESSAGE_TAG = "DIALOG_MESSAGE";
    /**
     * The export type list is stored under this key in the fragment arguments, so onCreateDialog
     * can rebuild the rows whenever the dialog is created.
     */
    private static final String SELECTION_LIST_KEY = "com.beardedhen.formhatcher.dialog.ARG_SELECTION_LIST";

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof ExportTypeListener)
        {
            this.listener = (ExportTypeListener) activity;
        }
    }

    /**
     * Creates a new ExportTypeDialog instance, and presents it to the user
     *
     * @param activity the activity whose fragment manager shows the dialog
     * @param exportDefinitions the list of export definitions to show
     */
    public static void show(final FragmentActivity activity, List<ExportDefinition> exportDefinitions)
    {
        // The list is presized to the number of definitions and filled in their order, so the
        // radio rows appear in the same order as the definitions passed in.
        ArrayList<ExportType> exportTypes = new ArrayList<>(exportDefinitions.size());
        for (ExportDefinition exportDefinition : exportDefinitions)
        {
            exportTypes.add(exportDefinition.getExportType());
        }

        final ExportTypeDialog exportTypeDialog = newInstance(exportTypes);
        exportTypeDialog.show(activity.getSupportFragmentManager(), MESSAGE_TAG);
    }

    /**
     * Creates a new ExportTypeDialog Dialog
     *
     * @param exportTypes list of ExportTypes
     * @return a new ExportTypeDialog
     */
    private static ExportTypeDialog newInstance(List<ExportType> exportTypes)
    {
        final ExportTypeDialog dialogFragment = new ExportTypeDialog();

        final Bundle args = new Bundle();
        // The Serializable cast holds because show always passes an ArrayList. onCreateDialog
        // casts the value back to ArrayList, so any other List type put here would fail there.
        args.putSerializable(SELECTION_LIST_KEY, (Serializable)exportTypes);

        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(R.layout.export_type_selector_dialog);

        ArrayList<ExportType> exportTypes = (ArrayList<ExportType>) getArguments().getSerializable(SELECTION_LIST_KEY);

        final RadioGroup exportTypeGroup = (RadioGroup) dialog.findViewById(R.id.export_type_selector);
        final RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );

        final Context context = dialog.getContext();
        final LayoutInflater layoutInflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (ExportType exportType : exportTypes)
        {
            // inflate the cell
            final ViewGroup layout = (ViewGroup) layoutInflater.inflate(
                R.layout.radio_button_dialog_option,
                exportTypeGroup,
                false
            );

            final Resources resources = context.getResources();
            final String label = resources.getString(exportType.getLabelResId());

            final RadioButton radioButton = (RadioButton) layout.findViewById(R.id.radio_button);
            final TextView labelView = (TextView) layout.findViewById(R.id.radio_button_label);

            labelView.setText(label);
            // The tag carries the ExportType, and the check listener reads the chosen type back
            // from the tag.
            radioButton.setTag(exportType);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Only a change to checked counts, so unchecking does nothing. The group is
                    // disabled before the listener is told and the dialog closes. Without a
                    // listener the check is shown but has no effect.
                    if (isChecked && listener != null)
                    {
                        exportTypeGroup.setEnabled(false);
                        listener.onExportTypeSelected((ExportType) buttonView.getTag());
                        dismiss();
                    }
                }
            });

            exportTypeGroup.addView(layout, layoutParams);
        }

        final Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the dialog without calling onExportTypeSelected, so the activity gets no
                // result for a cancelled choice.
                dismiss();
            }
        });

        return dialog;
    }

    /**
     * Interface to be implemented by classes that wish to receive the selected export type
     */
    public interface ExportTypeListener
    {
        /**
         * Called when the user has made a selection
         *
         * @param exportType the export type selected
         */
        void onExportTypeSelected(ExportType exportType);
    }
}
