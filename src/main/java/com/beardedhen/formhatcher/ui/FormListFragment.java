/*
 * Shows the form instances of one inspection box as a searchable, sortable, multi-select list, and
 * lets the hosting activity open, delete or export them. LoadFormsTask reads the instances, plus
 * report summaries outside the inbox, on a background thread. onLoadComplete then hands the list
 * to FormListAdapter and reports counts to the activity. allInstances holds everything loaded,
 * displayedInstances holds what is shown after search, and selectedInstances holds the ticked
 * rows. Search, sort, selection and the two broadcast receivers all reread and rewrite these
 * shared fields, then refresh visibility and selection state. The InspectionBox must arrive in the
 * arguments, which newInstance sets.
 */
package com.beardedhen.formhatcher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beardedhen.common.email.EmailSender;
import com.beardedhen.common.util.ActivityHelper;
import com.beardedhen.common.util.DateUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeButton;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormInstanceDao.FormInstanceReportSummary;
import com.beardedhen.formhatcher.db.FormInstanceDao.ReportSummaryCounts;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionBox;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionStatus;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager.DefinitionException;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.ExportFactory;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.export.ReportExporter;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.listing.ListingField;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;
import com.beardedhen.formhatcher.ui.dialog.ProgressDialog;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FormListFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the InspectionBox that onCreateView reads back;
     * a fragment created without it fails there.
     */
    public static final String ARG_FORM_STATUS = "com.beardedhen.formhatcher.ARG_FORM_STATUS";

    /**
     * Tag passed to the retry dialog and compared in ResetErrorReceiver, so only dismissals of
     * that dialog reset an upload failure.
     */
    private static final String RESET_ERROR_DIALOG_ID = "DIALOG_ID_RESET_ERROR";
    private static final int DEFAULT_FLAG = 1;

    //listeners
    private SelectionListener selectionListener;
    /**
     * Activity callback for opening a row; its type is the package-level SelectionListener, not
     * the nested interface below.
     */
    private com.beardedhen.formhatcher.ui.SelectionListener formClickListener;
    private OnCountsReportedListener countsListener;

    //state
    private InspectionBox inspectionBox;
    /**
     * Both receivers are registered in onCreateView and unregistered in onDestroyView, so each
     * view lifetime owns one registration.
     */
    private FormUpdateReceiver formUpdateReceiver;
    private ResetErrorReceiver resetErrorReceiver;
    /**
     * Totals for the box from the last non-inbox load; an inbox load never assigns it, so it keeps
     * its earlier value, or null.
     */
    private FormInstanceDao.ReportSummaryCounts reportSummaryCounts;

    //lists
    private List<FormListInstance> selectedInstances;
    /**
     * Set by the background load; after a load displayedInstances refers to this same list object,
     * so sorting one reorders the other.
     */
    private List<FormListInstance> allInstances;
    /**
     * Either the same object as allInstances or a new list produced by the search filter; sorting
     * and select-all act on this list.
     */
    private List<FormListInstance> displayedInstances;
    /**
     * Report summaries keyed by form instance id; empty after an inbox load.
     */
    private Map<Integer, FormInstanceDao.FormInstanceReportSummary> reportSummaries;

    //UI
    private FormListAdapter adapter;
    private CheckBox selectAllCheckBox;
    private EditText searchFilter;
    private TextView noRecordsView;
    private RelativeLayout alphaSortButton, dateSortButton;
    private TextView alphaSortTopText, alphaSortBottomText;
    private FontAwesomeButton dateSortArrow, dateSortClock, alphaSortArrow;
    private ListView recordList;

    //misc
    private int resetFormId;
    /**
     * Both sort buttons step through this one value, and both comparators read it during every
     * comparison.
     */
    private SortOrder sortOrder = SortOrder.ALPHA_UP;
    /**
     * At most one load runs at a time; loadForms checks this task's status before starting
     * another.
     */
    private LoadFormsTask loadTask;
    /**
     * Cleared after the first non-empty load, so the date sort in onLoadComplete happens once per
     * fragment instance.
     */
    boolean firstLoad = true;
    /**
     * True only when the allow_exports resource and the application's export setting are both on;
     * rows use it for the export indicator.
     */
    boolean exportsAllowed = false;
    /**
     * Debounce state for the search box; searchHandler is nulled once the pending search runs.
     */
    private Handler searchHandler;
    private Runnable searchRunnable;

    /**
     * Serialises the box into the arguments so it survives the fragment being recreated by the
     * system.
     */
    public static FormListFragment newInstance(InspectionBox inspectionBox) {
        FormListFragment formListFragment = new FormListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FORM_STATUS, inspectionBox);
        formListFragment.setArguments(args);
        return formListFragment;
    }

    /**
     * Picks up whichever of the three callback interfaces the activity implements; the others stay
     * null, and every use checks for null first.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof SelectionListener) {
            selectionListener = (SelectionListener) activity;
        }
        if (activity instanceof com.beardedhen.formhatcher.ui.SelectionListener) {
            formClickListener = (com.beardedhen.formhatcher.ui.SelectionListener)activity;
        }
        if (activity instanceof OnCountsReportedListener) {
            countsListener = (OnCountsReportedListener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.form_list_fragment, container, false);

        // Requires the ARG_FORM_STATUS argument that newInstance sets.
        inspectionBox = (InspectionBox) getArguments().getSerializable(ARG_FORM_STATUS);
        selectedInstances = new ArrayList<FormListInstance>();

        searchFilter = (EditText) rootView.findViewById(R.id.search_filter);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.select_button);
        recordList = (ListView) rootView.findViewById(R.id.record_list);
        noRecordsView = (TextView) rootView.findViewById(R.id.no_records);

        // Computed once per view, so a later change to the export setting shows only after the
        // view is rebuilt.
        exportsAllowed = getResources().getBoolean(R.bool.allow_exports) && InputHoundApplication.getInstance().isExportEnabled();

        searchFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Debounces typing: each edit cancels the pending search and schedules a new one 400
            // ms out, so only the last edit in a burst runs.
            @Override
            public void afterTextChanged(final Editable s) {

                // searchHandler is null after a search has run, so there is nothing to cancel in
                // that case.
                if (searchRunnable != null && searchHandler != null){
                    searchHandler.removeCallbacks(searchRunnable);
                }

                // s is the live Editable, so the runnable reads the text as it stands when it
                // fires, not as it was at this edit.
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Only three or more characters filter; for example "ab" restores the full
                        // list, while "abc" filters. Filtering is asynchronous, and publishResults
                        // repeats the view updates once results arrive.
                        if (s.toString().length() > 2){
                            adapter.getFilter().filter(s.toString());
                        } else {
                            displayedInstances = allInstances;
                            adapter.setInstances(allInstances);
                        }

                        // Any change of search clears the selection, so no hidden row stays
                        // ticked.
                        selectedInstances.clear();
                        updateSelectionState();
                        updateEmptyView();
                        updateVisibility();
                        adapter.notifyDataSetChanged();

                        // Marks that nothing is pending, so the next edit skips removeCallbacks.
                        searchHandler = null;
                    }
                };

                // A new Handler on the UI thread each time; the runnable therefore touches views
                // on that thread.
                searchHandler = new Handler();
                searchHandler.postDelayed(searchRunnable, 400);

            }
        });

        setupSortButtons(rootView);

        // Checking copies every displayed row into the selection; unchecking empties it. Rows pick
        // up the change when the adapter redraws.
        selectAllCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedInstances.clear();
                    selectedInstances.addAll(displayedInstances);
                } else {
                    selectedInstances.clear();
                }

                updateSelectionState();
                adapter.notifyDataSetChanged();
            }
        });

        adapter = new FormListAdapter(getActivity());
        recordList.setAdapter(adapter);

        formUpdateReceiver = new FormUpdateReceiver();
        IntentFilter recentFormFilter = new IntentFilter();
        recentFormFilter.addAction(IntentKeys.ACTION_FORM_INSTANCES_UPDATED);
        recentFormFilter.addAction(IntentKeys.ACTION_FORM_INSTANCE_EDITED);
        getActivity().registerReceiver(formUpdateReceiver, recentFormFilter);

        resetErrorReceiver = new ResetErrorReceiver();
        // Listens for dialog dismissals so a confirmed retry on a failed upload can reset its
        // count.
        getActivity().registerReceiver(resetErrorReceiver, new IntentFilter(IntentKeys.ACTION_MESSAGE_DIALOG_DISMISSED));

        ActivityHelper.initialiseView(rootView);

        updateEmptyView();

        return rootView;
    }

    /**
     * Reloads each time the fragment becomes visible, so edits made elsewhere show on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadForms();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling with interrupt means AsyncTask skips onPostExecute, so onLoadComplete does
        // not run for a load abandoned here.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the receivers are registered in onCreateView
        if (formUpdateReceiver != null) {
            getActivity().unregisterReceiver(formUpdateReceiver);
        }
        if (resetErrorReceiver != null) {
            getActivity().unregisterReceiver(resetErrorReceiver);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Safe to call repeatedly: a request made while a load is pending or running is dropped, not
     * queued.
     */
    public void loadForms() {
        if (loadTask == null || loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            loadTask = new LoadFormsTask();
            loadTask.execute((Void) null);
        }
    }

    /**
     * Caches the sort widgets and resets the mode to ALPHA_UP, so a rebuilt view starts with
     * ascending abbreviation order.
     */
    private void setupSortButtons(View rootView) {
        //reference buttons
        alphaSortButton     = (RelativeLayout) rootView.findViewById(R.id.button_sort_forms_alphabetical);
        alphaSortArrow      = (FontAwesomeButton) rootView.findViewById(R.id.sort_forms_alphabetical_arrow);
        alphaSortTopText    = (TextView) rootView.findViewById(R.id.sort_forms_alphabetical_top_text);
        alphaSortBottomText = (TextView) rootView.findViewById(R.id.sort_forms_alphabetical_bottom_text);
        dateSortButton      = (RelativeLayout) rootView.findViewById(R.id.button_sort_forms_date);
        dateSortArrow       = (FontAwesomeButton) rootView.findViewById(R.id.sort_forms_date_arrow);
        dateSortClock       = (FontAwesomeButton) rootView.findViewById(R.id.sort_forms_date_clock);

        //initialise icons
        alphaSortArrow.setIcon("fa-long-arrow-down");
        dateSortArrow.setIcon("fa-long-arrow-down");
        dateSortClock.setIcon("fa-clock-o");
        sortOrder = SortOrder.ALPHA_UP;

        //setup click listeners
        alphaSortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either button advances the shared mode, so one click on the alphabetical button
                // after ALPHA_DOWN switches to DATE_UP and shows the date button instead.
                sortOrder = sortOrder.next();
                applySortOrder();
            }
        });
        dateSortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sortOrder = sortOrder.next();
                applySortOrder();
            }
        });
    }

    /**
     * Updates visibility first so the button for the new mode is the one shown, then sets its
     * arrow and sorts displayedInstances in place.
     */
    private void applySortOrder() {
        updateVisibility();
        // When descending, the top and bottom labels swap as well as the arrow, so the button
        // reads in the direction of the sort.
        if (sortOrder.isAlphabetical()) {
            if (sortOrder.isAscending()) {
                alphaSortArrow.setIcon("fa-long-arrow-down");
                alphaSortBottomText.setText(R.string.sort_forms_alphabet_bottom_text);
                alphaSortTopText.setText(R.string.sort_forms_alphabet_top_text);
            } else {
                alphaSortArrow.setIcon("fa-long-arrow-up");
                alphaSortBottomText.setText(R.string.sort_forms_alphabet_top_text);
                alphaSortTopText.setText(R.string.sort_forms_alphabet_bottom_text);
            }
            sortAlphabetically();
        } else {
            if (sortOrder.isAscending()) {
                dateSortArrow.setIcon("fa-long-arrow-down");
            } else {
                dateSortArrow.setIcon("fa-long-arrow-up");
            }
            sortByDate();
        }
    }

    /**
     * The search box depends on allInstances, so it stays visible while a search shows no matches.
     * The sort buttons depend on the displayed list.
     */
    private void updateVisibility() {
        if (allInstances != null && allInstances.size() >= 1) {
            searchFilter.setVisibility(View.VISIBLE);
        } else {
            searchFilter.setVisibility(View.GONE);
        }

        // Only the button for the current mode is visible, and it is the only way to change mode.
        if (displayedInstances != null && displayedInstances.size() >= 1) {
            if (sortOrder.isAlphabetical()) {
                alphaSortButton.setVisibility(View.VISIBLE);
                dateSortButton.setVisibility(View.GONE);
            } else {
                alphaSortButton.setVisibility(View.GONE);
                dateSortButton.setVisibility(View.VISIBLE);
            }
        } else {
            // When nothing is shown, the date button is INVISIBLE and keeps its layout space,
            // while the alphabetical button is GONE.
            alphaSortButton.setVisibility(View.GONE);
            dateSortButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sorts in place; because displayedInstances may be allInstances itself, the full list is
     * reordered too.
     */
    private void sortAlphabetically() {
        Collections.sort(displayedInstances, new AlphabetComparator());
        adapter.notifyDataSetChanged();
    }

    private void sortByDate() {
        Collections.sort(displayedInstances, new DateComparator());
        adapter.notifyDataSetChanged();
    }

    public boolean hasSelectedForms() {
        return getSelectedCount() > 0;
    }

    /**
     * True if the exports resource allows it and at least one selected instance's definition has a
     * CSV export item; an empty selection gives false.
     */
    public boolean canExportSelected() {
        if (selectedInstances != null && getResources().getBoolean(R.bool.allow_exports)) {
            for (FormListInstance instance : selectedInstances) {
                if (instance.getFormSummaryDefinition().getExportItem(true, ExportType.CSV_EXPORT) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<FormListInstance> getSelectedInstances() {
        return selectedInstances;
    }

    public int getSelectedCount() {
        return selectedInstances == null ? 0 : selectedInstances.size();
    }

    /**
     * Returns true only when a non-empty selection was passed to FormManager without an exception;
     * on failure the selection is kept.
     */
    public boolean deleteSelected() {
        boolean didStartDeletion = false;
        FormManager manager = new FormManager(getActivity());
        try {
            if (selectedInstances != null && !selectedInstances.isEmpty()) {
                manager.deleteForms(selectedInstances);
                selectedInstances.clear();
                // Unchecking select-all also fires its listener, which clears the already empty
                // selection and refreshes selection state.
                selectAllCheckBox.setChecked(false);
                loadForms();
                didStartDeletion = true;
            }
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Failed to delete form instances", e);
        }
        return didStartDeletion;
    }

    /**
     * One entry per distinct definition among displayed rows, in first-seen order, kept only if it
     * supports group export. Duplicates are detected with list.contains, which means equals.
     */
    public List<FormSummaryDefinition> getExportableDefinitions() {
        List<FormSummaryDefinition> list = new ArrayList<FormSummaryDefinition>();
        if (displayedInstances != null) {
            for (FormListInstance listInstance : displayedInstances) {
                FormSummaryDefinition definition = listInstance.getFormSummaryDefinition();
                if (!list.contains(definition)) {
                    if (definition.supportsGroupExport(getActivity())) {
                        list.add(definition);
                    } 
                }
            }
        }
        return list;
    }

    public boolean hasExportableDefinitions() {
        return !getExportableDefinitions().isEmpty();
    }

    /**
     * Builds one report from every displayed row whose form label matches the definition's label.
     * It uses the definition's first export entry, shows progress, and on success opens an email
     * with the generated files attached.
     */
    public void exportGroupReport(final FormSummaryDefinition definition) {
        final String definitionLabel = definition.getFormLabel();
        if (displayedInstances != null) {
            //pull out list of instances for this definition
            List<FormListInstance> listForDefinition = new ArrayList<FormListInstance>();
            for (FormListInstance instance : displayedInstances) {
                // Matching is by label, so rows hidden by the search filter are left out of the
                // report.
                if (definitionLabel.equals(instance.getFormLabel())) {
                    listForDefinition.add(instance);
                }
            }
            if (!listForDefinition.isEmpty()) {
                // With no export entries nothing happens and no dialog is shown; errors while
                // reading instances or creating the exporter show the error dialog.
                List<ExportDefinition> exports = definition.getExportList(true, getActivity());
                try {
                    FormInstanceDao dao = new FormInstanceDao(getActivity());
                    List<FormInstance> formInstances = dao.getAll(listForDefinition);
                    if (exports != null && !exports.isEmpty()) {
                        final ExportDefinition exportDefinition = exports.get(0);
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), R.string.generate_report_prompt);
                        ExportFactory.create(getActivity(), true, exportDefinition, definitionLabel, formInstances)
                                .exportReport(new ReportExporter.ExportCallback() {
                            @Override
                            public void onSuccess(List<Uri> uriList) {
                                FragmentActivity activity = getActivity();
                                progressDialog.dismiss();
                                // Recipients come from the export definition when it lists any,
                                // otherwise from the app's default To addresses; Cc and Bcc always
                                // come from the app settings.
                                String[] defaultEmailToAddresses = exportDefinition.getDefaultEmailAddresses();
                                if (defaultEmailToAddresses == null || defaultEmailToAddresses.length == 0) {
                                    defaultEmailToAddresses = AppSettings.getDefaultEmailToAddresses(activity);
                                }
                                EmailSender.sendEmail(
                                        activity,
                                        defaultEmailToAddresses,
                                        AppSettings.getDefaultEmailCcAddresses(activity),
                                        AppSettings.getDefaultEmailBccAddresses(activity),
                                        exportDefinition.getExportTitle(getActivity(), definition),
                                        null,
                                        uriList);
                            }
                            @Override
                            public void onFailure(Exception e) {
                                progressDialog.dismiss();
                                DialogHelper.showDialog(getActivity(), R.string.export_generation_error_message, R.string.general_ok);
                            }
                            @Override
                            public FormDefinition getDefinition() throws FileNotFoundException, DefinitionException {
                                return null;
                            }
                        });
                    }
                } catch (Exception e) {
                    DialogHelper.showDialog(getActivity(), R.string.export_generation_error_message, R.string.general_ok);
                }
            }
        }
    }

    /**
     * Keeps the select-all box and the activity in step: with nothing displayed the box is hidden
     * and the listener hears "empty"; otherwise it hears the current selection.
     */
    private void updateSelectionState() {
        if (displayedInstances == null || displayedInstances.isEmpty()) {
            if (selectionListener != null) {
                selectionListener.onSelectionEmpty();
            }
            selectAllCheckBox.setVisibility(View.INVISIBLE);
        } else {
            selectAllCheckBox.setVisibility(View.VISIBLE);

            // Passes the live selectedInstances list, not a copy, so the listener sees later
            // changes made by this fragment.
            if (selectedInstances.isEmpty()) {
                if (selectionListener != null) {
                    selectionListener.onSelectionEmpty();
                }
            } else {
                if (selectionListener != null) {
                    selectionListener.onSelectionUpdated(selectedInstances);
                }
            }
        }
    }

    /**
     * The message tells an empty box apart from a search with no matches, using whether the search
     * box holds any text.
     */
    private void updateEmptyView() {
        if (displayedInstances == null || displayedInstances.size() <= 0) {
            noRecordsView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(searchFilter.getText().toString())) {
                noRecordsView.setText(R.string.no_records);
            } else {
                noRecordsView.setText(R.string.no_records_for_search);
            }
        } else {
            noRecordsView.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the hosting activity to enable or disable actions as rows are ticked.
     */
    public interface SelectionListener {
        void onSelectionEmpty();
        void onSelectionUpdated(List<FormListInstance> selectedInstances);
    }

    /**
     * Runs the database read off the UI thread, then updates the list on the UI thread; loadForms
     * ensures only one runs at a time.
     */
    private class LoadFormsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return loadInstances(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadComplete(result);
        }

        /**
         * Errors are logged and swallowed, so a failed read still runs onLoadComplete with
         * whatever the fields held before.
         */
        protected Void loadInstances(Void... params) {
            try {
                FormListInstanceDao dao = new FormListInstanceDao(getActivity());
                // Assigned from the background thread; the UI reads these fields only after
                // onPostExecute.
                allInstances = dao.getAll(inspectionBox);
                displayedInstances = allInstances;
                // Natural ordering of FormListInstance; onLoadComplete and later sorts may reorder
                // it.
                Collections.sort(displayedInstances);
                reportSummaries = new HashMap<Integer, FormInstanceDao.FormInstanceReportSummary>();

                // Inbox rows get no summaries or totals; the map is emptied so getView shows no
                // counts for them.
                if (inspectionBox != InspectionBox.INBOX) {
                    FormManager manager = new FormManager(getActivity());
                    List<FormInstanceDao.FormInstanceReportSummary> summaries = manager.getFormInstanceSummaries(inspectionBox);
                    int criticalCount = 0, errorCount = 0, warningCount = 0;
                    if (summaries != null && !summaries.isEmpty()) {
                        for (FormInstanceDao.FormInstanceReportSummary summary : summaries) {
                            // Summaries are keyed by getFormInstanceId, and getView looks them
                            // up with instance.getId(). The totals add up every summary, not only
                            // those for loaded instances.
                            reportSummaries.put(summary.getFormInstanceId(), summary);
                            criticalCount += summary.getCriticalCount();
                            errorCount += summary.getErrorCount();
                            warningCount += summary.getWarningCount();
                        }
                    }
                    // Totals over all summaries; for example summaries with criticals 1 and 2 give
                    // a criticalCount of 3.
                    reportSummaryCounts = new ReportSummaryCounts(criticalCount, errorCount, warningCount);
                }

            } catch (Exception e) {
                Log.e(LogTags.logTag, "Failed to read form instances", e);
            }
            return null;
        }

        /**
         * Runs on the UI thread before the load, re-sorting the list from the previous load by the
         * current mode.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (displayedInstances != null) {
                //refresh sort indicators and ordering for the current list
                applySortOrder();
            }
        }

        /**
         * The load's results reach the adapter and the activity here. Selection is cleared,
         * because the old FormListInstance objects are replaced by newly loaded ones.
         */
        protected void onLoadComplete(Void result) {
            updateVisibility();
            // On the first non-empty load the mode is set to ALPHA_UP and the list is date-sorted.
            // With ALPHA_UP, isAscending is true, so DateComparator orders oldest first.
            if (displayedInstances != null && !displayedInstances.isEmpty() && firstLoad) {
                sortOrder = SortOrder.ALPHA_UP;
                sortByDate();
                firstLoad = false;
            }
            updateSelectionState();
            updateEmptyView();

            // updateSelectionState runs again after the clear, so the listener ends up told the
            // selection is empty.
            if (selectedInstances != null) {
                selectedInstances.clear();
                updateSelectionState();
            }

            // The adapter shares the displayedInstances list rather than copying it, so in-place
            // sorts show after notifyDataSetChanged.
            adapter.setInstances(displayedInstances);

            // formCount is the full loaded size, not the filtered count; summaryCounts may be null
            // for the inbox.
            if (countsListener != null) {
                int totalCount = 0;
                if (allInstances != null) {
                    totalCount = allInstances.size();
                }
                countsListener.onCountsReported(inspectionBox, totalCount, reportSummaryCounts);
            }
        }
    }

    /**
     * Draws rows from its own instances reference, which setInstances and the filter keep pointing
     * at displayedInstances. The ArrayAdapter's internal list is left unused, so getCount and
     * getItem are overridden.
     */
    private class FormListAdapter extends ArrayAdapter implements Filterable {

        private Context context;
        private LayoutInflater inflater;
        private List<FormListInstance> instances;

        public FormListAdapter(Context context) {
            super(context, R.layout.record_list_row);
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the reference and redraws; passing null shows an empty list.
         */
        public void setInstances(List<FormListInstance> newInstances) {
            instances = newInstances;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return instances != null ? instances.size() : 0;
        }

        /**
         * A new Filter on each call; Android runs performFiltering on a worker thread and
         * publishResults on the UI thread.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The filtered list is a new list, so from here on sorting reorders only the
                    // search results, not allInstances.
                    displayedInstances = (List<FormListInstance>) results.values;
                    instances = displayedInstances;
                    notifyDataSetChanged();
                    updateEmptyView();
                    updateSelectionState();
                    updateVisibility();
                }
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    List<FormListInstance> filteredResults = new ArrayList<FormListInstance>();
                    // Case-insensitive substring match: "ABC" becomes "abc" and matches a field
                    // value "Xabcy".
                    String searchTerm = constraint.toString().toLowerCase();

                    for (FormListInstance instance : allInstances) {
                        for (ListingField listingField : instance.getFormSummaryDefinition().getListingDefinition()
                                .getListingComponents()){
                            String value = listingField.getDisplayableFieldValue(getActivity(), instance);

                            if (value != null && value.toLowerCase().contains(searchTerm)){
                                filteredResults.add(instance);
                                // Stops at the first matching field so an instance is added once
                                // even if several fields match.
                                break;
                            }
                        }
                    }
                    results.count = filteredResults.size();
                    results.values = filteredResults;
                    return results;
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return getInstance(position);
        }

        /**
         * Returns null for positions past the end; size >= position + 1 is the same as position <
         * size.
         */
        public FormListInstance getInstance(int position) {
            return instances != null && instances.size() >= position + 1 ? instances.get(position) : null;
        }

        /**
         * Binds one row for the instance at position, reusing a recycled view when given one. The
         * row shows its selection, colour bar and abbreviation, timestamp, up to three listing
         * fields, report counts, error icon and indicators.
         */
        @Override
        @SuppressLint("SimpleDateFormat")
        public View getView(int position, View view, ViewGroup parent) {
            final FormListInstance instance = instances.get(position);

            View container = view;
            if (container == null) {
                container = inflater.inflate(R.layout.record_list_row, parent, false);
            }

            CheckBox selectionBox = (CheckBox) container.findViewById(R.id.selector_checkbox);
            // The listener is attached before setChecked, so the programmatic change goes to this
            // row's instance and not to the instance a recycled view showed before.
            // onSelectionChanged ignores it when the state already matches.
            selectionBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSelectionChanged(isChecked, instance);
                }
            });
            // Uses contains, so selection is matched by equals on FormListInstance.
            boolean isSelected = selectedInstances.contains(instance);
            selectionBox.setChecked(isSelected);

            View reportBar = container.findViewById(R.id.report_bar);
            // Colour and abbreviation are set only when present.
            Integer colour = instance.getFormSummaryDefinition().getFormColourRGB();
            if (colour != null) {
                reportBar.setBackgroundColor(colour);
            }
            TextView reportBarLabel = (TextView) container.findViewById(R.id.report_bar_label);
            String abbreviation = instance.getFormSummaryDefinition().getFormAbbreviation();
            if (!TextUtils.isEmpty(abbreviation)) {
                // Stacks the abbreviation one character per line; for example "ABC" becomes
                // "A\nB\nC", with no newline after the last character.
                if (FormListFragment.this.getResources().getBoolean(R.bool.report_bar_vertical_text)) {
                    //convert char sequence to vertical text
                    String verticalText = "";
                    for (int ch = 0; ch < abbreviation.length() - 1; ch++) {
                        verticalText += abbreviation.charAt(ch) + "\n";
                    }
                    verticalText += abbreviation.charAt(abbreviation.length() - 1);
                    abbreviation = verticalText;
                }
                reportBarLabel.setText(abbreviation);
            }

            bindTimestamp(container, instance.getUpdateTimestamp());

            final ViewGroup rowContainer = (ViewGroup) container.findViewById(R.id.record_list_row_container);
            List<ListingField> listingFields = instance.getFormSummaryDefinition().getListingDefinition().getListingComponents();
            // Only the first three listing components are shown in a row. A recycled row keeps
            // no other record's values.
            ((TextView) container.findViewById(R.id.listing_field_1)).setText(null);
            ((TextView) container.findViewById(R.id.listing_field_2)).setText(null);
            ((TextView) container.findViewById(R.id.listing_field_3)).setText(null);
            if (listingFields.size() > 0) {
                bindListingField(container, R.id.listing_field_1, instance, listingFields.get(0));
                if (listingFields.size() > 1) {
                    bindListingField(container, R.id.listing_field_2, instance, listingFields.get(1));
                    if (listingFields.size() > 2) {
                        bindListingField(container, R.id.listing_field_3, instance, listingFields.get(2));
                    }
                }
            }
            // The instance travels on the view tag, and the click handler reads it from there.
            rowContainer.setTag(instance);
            rowContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (formClickListener != null) {
                    	FormListInstance formListInstance = (FormListInstance)v.getTag();
                        formClickListener.onFormSelected(formListInstance, formListInstance.getFormSummaryDefinition());
                    }
                }
            });

            // Summaries are looked up by the row instance's id.
            FormInstanceReportSummary summary = null;
            if (reportSummaries != null) {
                summary = reportSummaries.get(instance.getId());
            }
            ViewGroup reportSummaryContainer = (ViewGroup) container.findViewById(R.id.report_summary_container);
            // The summary block starts hidden and appears only if at least one count is positive.
            // For counts of 0, 2 and 1, only error "2" and warning "1" are shown.
            reportSummaryContainer.setVisibility(View.INVISIBLE);
            if (summary != null) {
                TextView critical = (TextView) reportSummaryContainer.findViewById(R.id.report_summary_critical);
                TextView error = (TextView) reportSummaryContainer.findViewById(R.id.report_summary_error);
                TextView warning = (TextView) reportSummaryContainer.findViewById(R.id.report_summary_warning);
                critical.setVisibility(View.INVISIBLE);
                error.setVisibility(View.INVISIBLE);
                warning.setVisibility(View.INVISIBLE);

                if (summary.getCriticalCount() > 0) {
                    critical.setText(String.valueOf(summary.getCriticalCount()));
                    critical.setVisibility(View.VISIBLE);
                    reportSummaryContainer.setVisibility(View.VISIBLE);
                }
                if (summary.getErrorCount() > 0) {
                    error.setText(String.valueOf(summary.getErrorCount()));
                    error.setVisibility(View.VISIBLE);
                    reportSummaryContainer.setVisibility(View.VISIBLE);
                }
                if (summary.getWarningCount() > 0) {
                    warning.setText(String.valueOf(summary.getWarningCount()));
                    warning.setVisibility(View.VISIBLE);
                    reportSummaryContainer.setVisibility(View.VISIBLE);
                }
            }

            // A row in ERROR state gets a tappable icon that offers a retry.
            InspectionStatus status = instance.getInspectionStatus();
            TextView failureIcon = (TextView) container.findViewById(R.id.record_list_error_icon);
            if (InspectionStatus.ERROR.equals(status)) {
                failureIcon.setVisibility(View.VISIBLE);
                failureIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the id in a field because the dialog answer comes back later
                        // through ResetErrorReceiver; the last icon tapped wins.
                        resetFormId = instance.getId();
                        DialogHelper.showDialog(getActivity(), RESET_ERROR_DIALOG_ID, R.string.record_error_upload, R.string.general_retry, R.string.general_cancel);
                    }
                });
            } else {
                failureIcon.setVisibility(View.GONE);
            }

            FormSummaryDefinition formSummaryDefinition = instance.getFormSummaryDefinition();
            boolean isCloneable = formSummaryDefinition.isCloneable();
            // The export indicator needs both exportsAllowed and a CSV export item, while the
            // clone indicator depends only on the definition.
            boolean hasExports = FormListFragment.this.exportsAllowed && formSummaryDefinition.getExportItem(true, ExportType.CSV_EXPORT) != null;

            container.findViewById(R.id.cloneable_record_indicator).setVisibility(isCloneable ? View.VISIBLE : View.GONE);
            container.findViewById(R.id.exportable_record_indicator).setVisibility(hasExports ? View.VISIBLE : View.GONE);

            return container;
        }

        /**
         * Formats by age relative to now, with UK locale patterns from string resources: the same
         * day gets the "today" label plus the hour format, and other days within the last seven
         * get the day-name format. Anything older gets the typical format.
         */
        private void bindTimestamp(View container, Date timestamp) {
            TextView timestampView = (TextView) container.findViewById(R.id.listing_field_timestamp);
            SimpleDateFormat allDayFormatter = new SimpleDateFormat(getString(R.string.form_timestamp_date_format_hour), Locale.UK);
            SimpleDateFormat lessThanAWeekFormatter = new SimpleDateFormat(getString(R.string.form_timestamp_date_format_dayname), Locale.UK);
            SimpleDateFormat generalFormatter = new SimpleDateFormat(getString(R.string.form_timestamp_date_format_typical), Locale.UK);

            Calendar calendar = Calendar.getInstance();
            Calendar aWeekBefore = Calendar.getInstance();
            // aWeekBefore is exactly seven days back from the current moment. For example, a
            // timestamp from six days and 23 hours ago falls in the day-name branch.
            aWeekBefore.add(Calendar.DAY_OF_MONTH, -7);

            String formattedDate;
            if (DateUtils.isSameDay(timestamp, calendar.getTime())) {
                formattedDate = context.getString(R.string.form_timestamp_today) + " " + allDayFormatter.format(timestamp);
            } else if (timestamp.compareTo(aWeekBefore.getTime()) > 0) {
                formattedDate = lessThanAWeekFormatter.format(timestamp);
            } else {
                formattedDate = generalFormatter.format(timestamp);
            }
            timestampView.setText(formattedDate);
        }

        private void bindListingField(View container, int resId, FormListInstance instance, ListingField listingComponent) {
            TextView label = (TextView) container.findViewById(resId);
            String displayableFieldValue = listingComponent.getDisplayableFieldValue(getActivity(), instance);
            if (displayableFieldValue != null) {
                // Newlines become spaces so a multi-line value fits the single-line row; a null
                // value leaves the label as getView cleared it.
                displayableFieldValue = displayableFieldValue.replaceAll("\n", " ");
	        	label.setText(displayableFieldValue);
	        }
        }

        /**
         * Changes the selection only when the checkbox state differs from it, so redundant events
         * from binding do nothing.
         */
        private void onSelectionChanged(boolean isChecked, FormListInstance instance) {
            if (selectedInstances.contains(instance)) {
                if (!isChecked) {
                    selectedInstances.remove(instance);
                    updateSelectionState();
                }
            } else {
                if (isChecked) {
                    selectedInstances.add(instance);
                    updateSelectionState();
                }
            }
        }

    }

    /**
     * Orders by form abbreviation in the direction of sortOrder; ties go to the newest update
     * first whichever direction is set.
     */
    private class AlphabetComparator implements Comparator<FormListInstance> {
        @Override
        public int compare(FormListInstance o1, FormListInstance o2) {
            return compareByAbbreviation(o1, o2);
        }
        public int compareByAbbreviation(FormListInstance o1, FormListInstance o2) {
            String s1 = o1.getFormSummaryDefinition().getFormAbbreviation();
            String s2 = o2.getFormSummaryDefinition().getFormAbbreviation();

            int outcome;
            if (!sortOrder.isAscending()) {
                outcome = s2.compareTo(s1);
            } else {
                outcome = s1.compareTo(s2);
            }

            // For two rows both abbreviated "AB", the one updated later comes first.
            if (outcome == 0) {
                Date ts1 = o1.getUpdateTimestamp();
                Date ts2 = o2.getUpdateTimestamp();
                outcome = ts2.compareTo(ts1);
            }

            return outcome;
        }
    }

    /**
     * Ascending puts the oldest update first, descending the newest first; there is no
     * tie-breaker.
     */
    private class DateComparator implements Comparator<FormListInstance> {
        @Override
        public int compare(FormListInstance o1, FormListInstance o2) {
            return compareByDate(o1, o2);
        }
        public int compareByDate(FormListInstance o1, FormListInstance o2) {
            Date ts1 = o1.getUpdateTimestamp();
            Date ts2 = o2.getUpdateTimestamp();

            int outcome;
            if (sortOrder.isAscending()) {
                outcome = ts1.compareTo(ts2);
            } else {
                outcome = ts2.compareTo(ts1);
            }

            return outcome;
        }
    }

    /**
     * The four modes, in the order the sort buttons cycle through them.
     */
    private enum SortOrder {
        ALPHA_UP, ALPHA_DOWN, DATE_UP, DATE_DOWN;

        public boolean isAlphabetical() {
            return this == ALPHA_UP || this == ALPHA_DOWN;
        }
        /**
         * Wraps after the last value: ALPHA_UP, ALPHA_DOWN, DATE_UP and DATE_DOWN, then back to
         * ALPHA_UP, since DATE_DOWN's ordinal 3 equals length - 1.
         */
        public SortOrder next() {
            return this.ordinal() < SortOrder.values().length - 1 ? SortOrder.values()[this.ordinal() + 1] : SortOrder.ALPHA_UP;
        }
        public boolean isAscending() {
            return this == ALPHA_UP || this == DATE_UP;
        }
    }

    /**
     * Acts only on a successful dismissal of this fragment's retry dialog; it clears the failure
     * count for resetFormId and reloads so the error icon goes away.
     */
    private class ResetErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String dialogTag = intent.getStringExtra(IntentKeys.EXTRA_MESSAGE_DIALOG_ID);
            boolean success = intent.getBooleanExtra(IntentKeys.EXTRA_MESSAGE_SUCCESS, false);
            // A missing success extra counts as false, so a cancelled or unknown dismissal does
            // nothing.
            if (RESET_ERROR_DIALOG_ID.equals(dialogTag) && success) {
                FormInstanceDao dao = new FormInstanceDao(getActivity());
                try {
                    dao.resetUploadFailureCount(resetFormId);
                    loadForms();
                } catch (SQLException e) {
                    Log.e(LogTags.logTag, "Failed to reset form upload count", e);
                }
            }
        }
    }

    /**
     * A bulk update triggers a full reload; a single edit only redraws rows, plus a scroll to the
     * top when the edit created a new record.
     */
    private class FormUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (IntentKeys.ACTION_FORM_INSTANCES_UPDATED.equals(intent.getAction())) {
                    loadForms();
                } else if (IntentKeys.ACTION_FORM_INSTANCE_EDITED.equals(intent.getAction())) {

                    boolean isNewRecord = intent.getBooleanExtra(IntentKeys.EXTRA_IS_NEW_FORM, false);
                    if (isNewRecord) {
                        // Posting with no delay defers the scroll until after the current message,
                        // once the list has had a chance to lay out.
                        recordList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recordList.smoothScrollToPosition(0);
                            }
                        }, 0);
                    }

                    // Redraws from the current list without a reload; new data appears only after
                    // a later loadForms call.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity to show per-box totals; it is called after each
     * completed load.
     */
    public interface OnCountsReportedListener {
        void onCountsReported(InspectionBox inspectionBox, int formCount, ReportSummaryCounts summaryCounts);
    }

}
