package com.beardedhen.formhatcher.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beardedhen.common.util.ActivityHelper;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.diagnostics.TimingLog;
import com.beardedhen.formhatcher.form.FormTab;
import com.beardedhen.formhatcher.form.builder.FormBuilder;
import com.beardedhen.formhatcher.form.builder.FormInstanceBuilder;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.state.FormViewState;
import com.beardedhen.formhatcher.ui.rows.FormRowBuilder;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;
import com.beardedhen.formhatcher.view.FormComponentView;

/**
 * Fragment shown when editing / creating Forms
 */
public class EditFragment extends Fragment implements FormComponentView.FormListener, FormComponentView.GuidanceListener, DialogCallbacks, DialogHelper.DialogListener {

    public static final String EXTRA_FORM = "com.beardedhen.formhatcher.ui.EditActivity.EXTRA_FORM";
    /**
     * Argument keys read when the view is created: the tab this fragment shows, and whether to
     * build the form straight away.
     */
    public static final String EXTRA_TAG_ID = "TagId";
    public static final String EXTRA_POPULATE_NOW = "PopulateNow";
    /**
     * Identifies the build-failure dialog. A result for this id calls finish() in onDialogResult;
     * results for other ids are ignored.
     */
    private static final String ERROR_DIALOG_ID = "DIALOG_ID_FORM_ERROR";
    private FormBuilder formBuilder;
    private Drawable background;
    private EditHost host;
    private ViewGroup rowContainer;
    private ScrollView scrollContainer;
    private RowOptionReceiver rowOptionReceiver;
    private QrScanReceiver qrScanReceiver;
    private PopupWindow guidancePopup;
    private TextView guidanceText;
    private View focusedView;
    private String guidanceMessage;
    private FormViewState guidanceSettings;
    private FormInstance formInstance;
    private FormRowBuilder rowViewFactory;
    private String tabId = null;
    /**
     * Set only after a build completes. buildForm(true) clears it so the next build goes ahead.
     * While it is false, populateForm copies values from a source instance; once true, it reads
     * them from the row views.
     */
    private boolean formBuilt = false;
    private boolean populateNow = false;

    // create new FormRowBuilder
    public EditFragment() {
        // One factory per fragment. countRows(false) returns the count from its last buildRows
        // call.
        rowViewFactory = new FormRowBuilder();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement EditHost. Any other activity is rejected with a
        // ClassCastException.
        if(activity instanceof EditHost) {
            host = (EditHost) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet EditFragment.OnRowsUpdated");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Arguments are optional. Without them tabId stays null and populateNow stays false, so
        // nothing is built here.
        Bundle bundle = getArguments();

        if(bundle != null) {
            tabId = bundle.getString(EXTRA_TAG_ID);
            populateNow = bundle.getBoolean(EXTRA_POPULATE_NOW, false);
        }

        View view = inflater.inflate(R.layout.edit_fragment, container, false);
        rowContainer = (ViewGroup) view.findViewById(R.id.row_container);
        scrollContainer = (ScrollView) view.findViewById(R.id.row_scroll_container);

        guidanceSettings = new FormViewState(getActivity());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Builds without forcing. Any failure is reported, logged and shown in the error dialog,
        // and that dialog's result calls finish().
        if(populateNow) {

            try {
                buildForm(false);
            } catch(Exception e) {
                FlurryReporter.reportError(getActivity(), FlurryReporter.ErrorEvent.FORM_INSTANCE_PARSE, "Failed to build form instance", e);
                Log.e(LogTags.logTag, "Failed to build form instance", e);
                DialogHelper.showDialog(getActivity(), ERROR_DIALOG_ID, R.string.record_error_build_form_instance, R.string.general_close);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // register for row option updates
        rowOptionReceiver = new RowOptionReceiver();
        // Registered here and unregistered in onStop(), so row option results are only handled between
        // these two calls.
        IntentFilter rowOptionFilter = new IntentFilter(IntentKeys.ACTION_TABLE_ROW_OPTION_DIALOG_DISMISSED);
        getActivity().registerReceiver(rowOptionReceiver, rowOptionFilter);

        // the header QR scan fills the fields named by the definition's QR format
        qrScanReceiver = new QrScanReceiver();
        getActivity().registerReceiver(qrScanReceiver, new IntentFilter(IntentKeys.ACTION_BARCODE_SCANNED));
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregister for row option updates
        if(rowOptionReceiver != null) {
            // Guarded so that a call to onStop() before any registration does nothing.
            getActivity().unregisterReceiver(rowOptionReceiver);
        }
        if (qrScanReceiver != null) {
            getActivity().unregisterReceiver(qrScanReceiver);
        }
    }

    /**
     * Fetch the host Activity's form instance
     * @return formInstance instance, or null if unable to load
     */
    private FormInstance fetchFormInstance() {

        // host is null before onAttach() and after onDetach(), so callers get null rather than an exception.
        if(host == null) {
            Log.e(LogTags.logTag, "EditFragment Listener has not been initialised");
            return null;
        }
        formInstance = host.getFormInstance();

        if(formInstance == null) {
            Log.e(LogTags.logTag, "EditFragment formInstance has not been initialised");
            return null;
        }
        return formInstance;
    }

    /**
     * Build the form, unless it is already built and not forced
     * @return true if the form was built
     */
    public boolean buildForm(boolean force) {

        // Forcing clears the flag, so an already built form is rebuilt.
        if(force) {
            formBuilt = false;
        }

        if(!formBuilt) {
            formInstance = fetchFormInstance();

            if(formInstance != null) {

                // Old rows are removed first so a rebuild does not add a second set of views.
                rowContainer.removeAllViews();

                TimingLog.log("Start Building ");
                formBuilder = new FormBuilder(getActivity(), formInstance, rowContainer, this, this);
                FormTab tab = formInstance.getDefinition().getFormTab(tabId);
                boolean isEditable = formInstance.isEditable();
                formBuilder.build(formInstance, isEditable, tab);
                TimingLog.log("Start End");

                // Reports the count already held by rowViewFactory; no rows are recreated.
                reportRowCount();

                ActivityHelper.refreshScroll(scrollContainer);

                // let the host know that the form has been built
                host.onFormPopulated();

                // Marked built only after every step above has finished. If any step throws,
                // formBuilt stays false and the next call tries again.
                this.formBuilt = true;

                TimingLog.log("End Tab display ");

                return true;
            }
        }

        // Reached when the form is already built and not forced, or when no form instance is
        // available.
        return false;
    }

    public void reportRowCount() {
        int rowCount = countRows(false);
        host.updateRowCount(tabId, rowCount);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // tell all the views we are finished
        if(formBuilder != null) {
            // formBuilder is only set once a form instance was found, so cleanUpViews has a
            // formInstance to read.
            cleanUpViews(rowContainer);
        }

        // dismiss any guidance
        dismissGuidance();

        // Cleared last. After this, fetchFormInstance returns null until onAttach() sets the host again.
        host = null;
    }

    /**
     * Show or hide the guidance popup
     */
    public void setGuidanceVisible(boolean isVisible) {

        // Uses the last message passed to showGuidance. An empty message dismisses the popup
        // instead.
        if(isVisible) {
            showGuidancePopup(guidanceMessage);
        } else {
            dismissGuidance();
        }
    }

    /**
     * Show the user some guidance text
     * @param guidanceMessage guidance text
     */
    private void showGuidancePopup(String guidanceMessage) {

        // An empty or null message never shows a popup and closes any open one.
        if(TextUtils.isEmpty(guidanceMessage)) {
            dismissGuidance();
            return;
        }

        // An open popup is reused. A new one is only created while scrollContainer has a window
        // token, which showAtLocation needs; otherwise nothing is shown.
        if(guidancePopup != null) {
            // guidance is already showing, so just update and return
            guidanceText.setText(guidanceMessage);

        } else if(scrollContainer.getWindowToken() != null) {

            // guidance not showing, and fragment visible
            Context context = getActivity();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.guidance_popup, null, false);

            guidanceText = (TextView) contentView.findViewById(R.id.guidance_text);
            guidanceText.setText(guidanceMessage);

            int widthMargin = context.getResources().getDimensionPixelSize(R.dimen.guidance_popup_width_margin);
            // Popup width is the screen width less the margin, e.g. 1080 - 64 = 1016 px.
            int width = ActivityHelper.getScreenWidth(context) - widthMargin;
            // Distance from the top is the popup margin plus the host's offset, e.g. 16 + 120 =
            // 136 px.
            int offset = context.getResources().getDimensionPixelSize(R.dimen.guidance_popup_height_margin) + host.getGuidanceOffset();

            this.guidancePopup = new PopupWindow(contentView, width ,ViewGroup.LayoutParams.WRAP_CONTENT);
            guidancePopup.showAtLocation(scrollContainer, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offset);

            // wire up the guidance text so it can be dismissed
            ViewGroup container = (ViewGroup) contentView.findViewById(R.id.guidance_container);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGuidance();
                }
            });
        }
    }

    /**
     * Dismiss the guidance popup
     */
    private void dismissGuidance() {
        if(guidancePopup != null) {
            // Cleared so the next show builds a new popup instead of updating a dismissed one.
            guidancePopup.dismiss();
            guidancePopup = null;
        }
    }

    /**
     * Create the child views for the currently displayed tab
     */
    public View createRowView(boolean forceRecreate) {
        FragmentActivity activity = getActivity();
        // revalidate treats a null result as a tab with nothing to show.
        return rowViewFactory.buildRows(activity, formInstance, rowContainer, forceRecreate);
    }

    /**
     * Populate the formInstance from the passed in form instance
     * @param sourceInstance to populate from
     */
    public void populateForm(FormInstance sourceInstance) {
        // Before the build, values come from sourceInstance for this fragment's tab; afterwards,
        // they come from the row views.
        if(!formBuilt) {

            // The tab id selects which tab of the source to copy, so without it nothing is done.
            if(TextUtils.isEmpty(tabId)) {
                Log.e(LogTags.logTag, "Empty tabId for unpopulated edit fragment");
                return;
            }

            formInstance = fetchFormInstance();
            FormTab fragmentFormTab = sourceInstance.getDefinition().getFormTab(tabId);
            FormInstanceBuilder formInstanceBuilder = new FormInstanceBuilder(getActivity(), sourceInstance);
            formInstanceBuilder.build(formInstance, false, fragmentFormTab);

        } else {
            // view update
            collectFieldValues(formInstance);
        }
    }

    @Override
    public void onComponentFocusChanged(View view, FormComponent component, boolean hasFocus, boolean showGuidance) {

        // A view losing focus is only recorded. The keyboard is hidden only when focus moves onto a
        // component that shows guidance.
        if(!hasFocus) {
            // store for future reference
            focusedView = view;
            return;
        }

        if(focusedView != null) {

            if(showGuidance) {
                // hide the keyboard from the old row
                hideKeyboard(focusedView);
            }
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void refresh() {
        // Recreates the rows before counting, so the host gets a count that matches the current
        // values.
        host.updateRowCount(tabId, countRows(true));
    }

    @Override
    public void showGuidance(String guidanceText) {
        // Stored even when not shown, so setGuidanceVisible(true) can show it later.
        this.guidanceMessage = guidanceText;

        // don't show guidance while the form is still initialising
        if(!formInstance.isInitialisingForm()) {

            if(!TextUtils.isEmpty(guidanceText)) {
                // only show guidance text if they haven't set it to never visible
                // but do set the text in case they change it afterwards
                if(guidanceSettings.isGuidanceEnabled()) {
                    showGuidancePopup(guidanceText);
                }

            } else {
                // received empty guidance message, so reset view
                dismissGuidance();
            }
        }
    }

    @Override
    public void revalidate() {

        // Forces the rows to be recreated so changes in validity are reflected.
        View fragmentView = createRowView(true);

        if (fragmentView == null) {

            // nothing to show, so tell the host activity
            if(host != null) {
                host.showEmptyTab(tabId);
            }
        }
    }

    @Override
    public void onChildFocus(View child) {
        // Views without a FormComponent tag are skipped. The ListIndex tag may be null and is
        // passed on as it is.
        FormComponent component = (FormComponent) child.getTag(R.id.FormComponent);
        if(component != null) {
            Long listIndex = (Long) child.getTag(R.id.ListIndex);
            String fullDataFieldName = component.getFullDataFieldName(listIndex);
            if(!TextUtils.isEmpty(fullDataFieldName)) {
                formBuilder.moveToNextField(fullDataFieldName);
            }
        }
    }

    /**
     * Collection all the values from the row views
     * @param instance of FormInstance
     */
    public void collectFieldValues(FormInstance instance) {

        if (rowContainer != null) {
            collectFields(instance, rowContainer);
        }
    }

    private void collectFields(FormInstance instance, ViewGroup rowContainer) {

        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            View view = rowContainer.getChildAt(i);

            // A FormComponentView is committed and not searched further. Other groups are only
            // searched while VISIBLE, so hidden sections add no values.
            if (view instanceof FormComponentView) {
                FormComponentView componentView = (FormComponentView) view;
                ComponentValueField field = componentView.commitValue(false);
                // A null field means the view has no value to add.
                if(field != null) {
                    Long listIndex = (Long) view.getTag(R.id.ListIndex);
                    instance.addField(field, componentView.getComponent(), listIndex);
                }

            } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
                collectFields(instance, (ViewGroup) view);
            }
        }
    }

    /**
     * Tell all the views we are no longer in edit mode
     * @param rowContainer to examine
     */
    private void cleanUpViews(ViewGroup rowContainer) {

        // Every component view, including those in hidden groups, gets setEditable(isSavingForm).
        // A view that throws is logged and the rest are still handled.
        boolean isSavingForm = formInstance.isSavingForm();

        for(int i = 0; i < rowContainer.getChildCount(); i++) {
            View view = rowContainer.getChildAt(i);

            if(view instanceof FormComponentView) {
                FormComponentView componentView = (FormComponentView) view;
                try {
                    componentView.setEditable(isSavingForm);
                } catch(Exception e){
                    Log.w(LogTags.logTag, "Failed to clean up view", e);
                }
            } else if(view instanceof ViewGroup) {
                cleanUpViews((ViewGroup) view);
            }
        }
    }

    /**
     * Count the number of rows in the page
     * @return number of rows
     */
    public int countRows(boolean createView) {

        // With createView true the rows are rebuilt first, so the count matches the current
        // values.
        if (createView) {
            createRowView(true);
        }

        return rowViewFactory.getRowCount();
    }

    /**
     * Alias for {@link #countRows(boolean)} with false
     * @return number of rows
     */
    public int getRowCount() {
        return countRows(false);
    }

    /**
     * Get the background
     * @return background drawable
     */
    public Drawable getBackground() {
        return background;
    }

    /**
     * Getter for the built flag
     * @return built flag value
     */
    public boolean isBuilt() {
        return formBuilt;
    }

    @Override
    public void onDialogPositive(String dialogId) {
        if(ERROR_DIALOG_ID.equals(dialogId)) {
            getActivity().finish();
        }
    }

    @Override
    public void onDialogNegative(String dialogId) {

    }

    /**
     * Interface notified when a hosted form is populated
     */
    public interface EditHost {

        /**
         * Update the calling object with the number of rows
         * @param tabId of tab containing rows
         * @param rowCount number of rows
         */
        public void updateRowCount(String tabId, int rowCount);

        /**
         * Inform the host activity that the tab has no rows
         * @param tabId to query
         */
        public void showEmptyTab(String tabId);

        /**
         * Retrieve the offset required for guidance popups
         * @return offset in pixels
         */
        public int getGuidanceOffset();

        /**
         * Provide the instance to be used by the fragment
         * @return FormInstance instance
         */
        public FormInstance getFormInstance();

        /**
         * This method is called when the form has been built
         */
        public void onFormPopulated();
    }

    /**
     * Broadcast receiver for row options
     */
    private class RowOptionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The selected option arrives as an index into RowEditOption.values(), with -1 when it
            // is missing.
            String dialogId = intent.getStringExtra(IntentKeys.EXTRA_TABLE_ROW_OPTION_DIALOG_ID);
            int resultCode = intent.getIntExtra(IntentKeys.EXTRA_TABLE_ROW_OPTION_SELECTED, -1);

            FormBuilder.RowEditOption[] options = FormBuilder.RowEditOption.values();

            // A missing or out-of-range index is ignored; with three options only 0 to 2 are
            // accepted. Results are also ignored before a form has been built.
            if(resultCode >= 0 && resultCode < options.length && dialogId != null && formBuilder != null) {
                FormBuilder.RowEditOption result = options[resultCode];
                formBuilder.performRowAction(dialogId, result);
            }
        }
    }

    /**
     * Broadcast receiver for QR scans. A cancelled scan brings no code and changes nothing; a
     * definition without a QR format takes scans only into the field that asked for them.
     */
    private class QrScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra(IntentKeys.EXTRA_BARCODE);
            if (code != null && formBuilder != null) {
                formBuilder.parseScanResult(code);
            }
        }
    }
}
