/*
 * Provides the base screen for editing one form record. It loads the form definition and the
 * record off the UI thread, then lets a subclass draw and validate the fields, while it handles
 * saving, deleting, exporting, printing, photo capture and barcode scans itself. onCreate starts
 * BuildFormTask, which sets appFormDefinition and formInstance and then calls configureActionBar
 * and the subclass's onFormReady on the UI thread. formInstance is the working record that
 * subclasses fill through collectFormValues; originalForm is a copy taken by snapshotForm, and
 * onBackPressed compares against it to decide whether to prompt. Dialog answers come back through
 * onDialogPositive and onDialogNegative keyed by the DIALOG_ID constants, and camera and scanner
 * results are passed on to the form as broadcasts.
 */
package com.beardedhen.formhatcher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.beardedhen.common.barcode.BarcodeScanner;
import com.beardedhen.common.email.EmailSender;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.definitions.FormException;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager.DefinitionException;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.ExportFactory;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.export.ReportExporter;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.CustomerDefinition;
import com.beardedhen.formhatcher.form.ExportDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.PdfFormDefinition;
import com.beardedhen.formhatcher.form.builder.FormInstanceBuilder;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.state.FormViewState;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;
import com.beardedhen.formhatcher.ui.dialog.ExportTypeDialog;
import com.beardedhen.formhatcher.ui.dialog.ProgressDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply validateForm, collectFormValues, onFormReady and onViewModeChanged. Every
 * other step that needs the on-screen values in formInstance calls collectFormValues first.
 */
public abstract class EditBaseActivity extends FragmentActivity implements ExportTypeDialog.ExportTypeListener, DialogHelper.DialogListener, ActionBarController.MenuActionListener {

    /**
     * Request code for the camera started by PhotoCaptureReceiver; onActivityResult matches on it
     * to pass the photo URI on.
     */
    public static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Result code returned to the caller when the user accepts the prompt to sync missing option
     * lists; no result intent is attached in that case.
     */
    public static final int RESULT_SYNC_OPTIONS = 3;

    /**
     * Bundle keys for the record and the new-form flag, kept across activity recreation.
     */
    public static final String ARG_FORM_INSTANCE = "com.beardedhen.formhatcher.ui.EditBaseActivity.ARG_FORM_INSTANCE";
    public static final String ARG_IS_NEW_FORM = "com.beardedhen.formhatcher.ui.EditBaseActivity.ARG_IS_NEW_FORM";

    /**
     * Required intent extra naming the form definition; loadFormDefinition fails the build when it
     * is missing or empty.
     */
    public static final String EXTRA_FORM_LABEL = "com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_LABEL";
    /**
     * Optional intent extra holding a stored record's id; without it a fresh record is built.
     */
    public static final String EXTRA_FORM_INSTANCE_ID = "com.beardedhen.formhatcher.ui.EditBaseActivity.EXTRA_FORM_INSTANCE_ID";

    public static final String ACTION_FORM_BUILT = "com.beardedhen.formhatcher.ui.EditBaseActivity.ACTION_FORM_BUILT";

    /**
     * Dialog ids that onDialogPositive and onDialogNegative use to pick the follow-up action.
     */
    private static final String DIALOG_ID_FORM_ERROR = "DIALOG_ID_FORM_ERROR";
    private static final String DIALOG_ID_SAVE_CHANGES = "DIALOG_ID_SAVE_CHANGES";
    private static final String DIALOG_ID_CONFIRM_DELETE = "DIALOG_ID_CONFIRM_DELETE";
    private static final String DIALOG_ID_SYNC_OPTION_LISTS = "DIALOG_ID_SYNC_OPTION_LISTS";

    /**
     * Working record the screen edits; it is replaced by the instance createForm returns when a
     * new record is first saved.
     */
    protected FormInstance formInstance;
    /**
     * Copy of formInstance taken at load and after each save that keeps the screen open. It is
     * null until then, and while it is null onBackPressed exits without prompting.
     */
    protected FormInstance originalForm;
    protected AppFormDefinition appFormDefinition;
    protected FormViewState formViewState;
    protected ActionBarController actionBarController;
    protected ActionBarController.MenuOptions menuOptions;
    protected CustomerDefinition customerDefinition;
    protected List<ExportDefinition> exportList;
    protected ProgressDialog progressDialog;
    protected FormManager formManager;
    protected PhotoCaptureReceiver photoReceiver;
    protected FormInstanceDao formInstanceDao;
    protected Uri photoUri;
    /**
     * Read by onDialogPositive when saving from the back-press prompt, and reported in the finish
     * result. Nothing in this class sets it, so it stays true unless a subclass changes it.
     */
    protected boolean saveAsDraft = true;
    /**
     * Cleared once a stored record is loaded by id; it travels in the edited-record broadcast and
     * is kept across recreation.
     */
    protected boolean isNewForm = true;
    /**
     * Set by onSendClicked so the next successful PDF export goes to the print screen rather than
     * a plain viewer. Every export outcome and the missing-customer-definition branch reset it.
     */
    private boolean printing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the record is restored whole, and loadFormInstance then keeps it instead
        // of reloading from the database, so unsaved edits survive.
        if(savedInstanceState != null) {
            Log.i(LogTags.logTag, "EditBaseActivity onSaveInstanceState != null");
            formInstance = (FormInstance) savedInstanceState.get(ARG_FORM_INSTANCE);
            isNewForm = savedInstanceState.getBoolean(ARG_IS_NEW_FORM);
        }
        // The receiver stays registered for the activity's whole life so other components can ask
        // for a photo; onDestroy unregisters it.
        photoReceiver = new PhotoCaptureReceiver();
        registerReceiver(photoReceiver, new IntentFilter(IntentKeys.ACTION_TAKE_PHOTO));
        formInstanceDao = new FormInstanceDao(this);
        formManager = new FormManager(this);
        formViewState = new FormViewState(this);
        // A missing or unparsable customer definition is only logged. customerDefinition then
        // stays null, which hides the PDF preview and makes exportPdfRecords show an error.
        try {
            customerDefinition = InputHoundApplication.getInstance().getCustomerDefinition();
        } catch (FileNotFoundException e) {
            Log.e(LogTags.logTag, "Failed to find customer definition file", e);
        } catch (FormException e) {
            Log.e(LogTags.logTag, "Failed to parse customer definition file", e);
        }

        // Load the form in the background
        BuildFormTask task = new BuildFormTask(savedInstanceState != null);
        // Passing true when restoring makes the task re-list the form summaries before loading the
        // definition. The task's constructor shows its progress dialog, here on the UI thread.
        task.execute((Void) null);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Values are pulled from the views first so the serialized record holds what is on screen.
        // Before the build finishes, formInstance may be null and only the flag is stored.
        if (formInstance != null) {
            Log.i(LogTags.logTag, "EditBaseActivity onSaveInstanceState");
            collectFormValues();
            savedInstanceState.putSerializable(ARG_FORM_INSTANCE, formInstance);
        }
        savedInstanceState.putBoolean(ARG_IS_NEW_FORM, isNewForm);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in onCreate and is skipped when no receiver
        // was created.
        if (photoReceiver != null) {
            unregisterReceiver(photoReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, so it spans the time the screen
        // is visible.
        FlurryReporter.startFlurrySession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryReporter.endFlurrySession(this);
    }

    protected void configureActionBar() {
        // QR scanning is offered only when the definition has a QR code format. PDF preview is
        // offered only when a customer definition exists and asks for it.
        menuOptions = new ActionBarController.MenuOptions();
        menuOptions.showDelete = true;
        menuOptions.showSend = true;
        menuOptions.showGuidance = true;
        menuOptions.showHelp = true;
        menuOptions.showExport = true;
        menuOptions.showQrScan = ((AppFormDefinition) formInstance.getDefinition()).getQrCodeFormat() != null;
        menuOptions.showPdfPreview = customerDefinition != null && customerDefinition.getShowPdfPreview();
        View contentView = findViewById(android.R.id.content);
        actionBarController = new ActionBarController();
        actionBarController.initialise(this, contentView, this, menuOptions);
        actionBarController.setVisible(true);
        // Hands the controller the current view state so the menu items match view or edit mode.
        refreshMenuOptions();

        // Check if form can be edited - show error if not
        if (formInstance != null && !appFormDefinition.getFormSummaryDefinition().isReadOnly() && !formInstance.isEditable()) {
            // The check is skipped for read-only definitions. For other definitions, a record that
            // is not editable only triggers a notice and the screen still opens.
            DialogHelper.showDialog(this, R.string.record_error_not_editable, R.string.general_close);
        }

        // Get export list
        exportList = appFormDefinition.getFormSummaryDefinition().getExportList(false, this);

        // Configure menu item state.
        actionBarController.setItemEnabled(ActionBarController.MenuItem.DELETE, true);
        // Send needs an export list. Delete is shown only for records already stored, matching the
        // isNew guard in showDeleteConfirmation.
        actionBarController.setItemEnabled(ActionBarController.MenuItem.SEND, exportList != null);
        actionBarController.setItemVisible(ActionBarController.MenuItem.DELETE, !formInstance.isNew());
        actionBarController.setItemEnabled(ActionBarController.MenuItem.GUIDANCE, appFormDefinition.hasGuidanceNotes());
        actionBarController.setItemEnabled(ActionBarController.MenuItem.QR_SCAN, appFormDefinition.getQrCodeFormat() != null);
        actionBarController.setItemEnabled(ActionBarController.MenuItem.PDF_PREVIEW, menuOptions.showPdfPreview);
    }

    @Override
    public void onBackPressed() {
        // Do additional processing if form has been changed.
        if (originalForm != null && formInstance != null && formInstance.isEditable()) {
            // Values are collected before comparing so edits still in the views count as changes.
            // Without a snapshot in originalForm, or for an uneditable record, the screen exits at
            // once as cancelled.
            collectFormValues();
            if (formInstance.hasUncommittedChanges(this, originalForm)) {
                // Save leads to saveForm with exit, and Discard to deleting a new record's files
                // and exiting; both answers arrive through the DIALOG_ID_SAVE_CHANGES branches.
                DialogHelper.showDialog(this, DIALOG_ID_SAVE_CHANGES, R.string.record_save_uncomitted_changes_before_exit, R.string.general_save, R.string.general_discard, true);
            } else {
                finishWithResult(false, false);
            }
        } else {
            finishWithResult(false, false);
        }
    }

    /**
     * Read-only definitions skip validation and field collection: the record is only marked draft,
     * updated and the screen closed. Otherwise nothing is written unless validateForm accepts the
     * record, and a failed database write shows an error and leaves the screen open.
     */
    protected void saveForm(boolean exitForm, boolean saveAsDraft) {
        if (appFormDefinition.getFormSummaryDefinition().isReadOnly()) {
            formInstance.setInspectionStatus(FormListInstance.InspectionStatus.DRAFT);
            try {
                formManager.updateForm(formInstance);
                finishWithResult(true, false);
            } catch (SQLException sqle) {
                DialogHelper.showDialog(this, R.string.record_save_error, R.string.general_close);
            }
        }
        else {
            // These states are set on the record before validateForm runs, so the subclass
            // validation sees it as being saved and validated.
            formInstance.setSavingForm(true);
            formInstance.setValidatingForm(true);
            formInstance.clearFields();

            // Validate the form.
            if (validateForm(saveAsDraft)) {
                collectFormValues();

                try {
                    // Example: saving with saveAsDraft false marks the record COMPLETED, while
                    // true marks it DRAFT.
                    if (saveAsDraft) {
                        formInstance.setInspectionStatus(FormListInstance.InspectionStatus.DRAFT);
                    } else {
                        formInstance.setInspectionStatus(FormListInstance.InspectionStatus.COMPLETED);
                    }
                    // Whether the record was new is captured before createForm, because createForm
                    // returns a replacement instance that is assigned to formInstance. This local
                    // shadows the field of the same name.
                    boolean isNewForm = formInstance.isNew();
                    boolean hasCreateSection = false;
                    if (isNewForm) {
                        // hasCreateSection is read from the record before it is replaced; when it
                        // is true, the success dialog below is not shown.
                        hasCreateSection = formInstance.hasCreateSection();
                        formInstance = formManager.createForm(formInstance);
                    } else {
                        formManager.updateForm(formInstance);
                    }

                    if (exitForm) {
                        // The second argument tells the caller that a record was just created.
                        finishWithResult( true, isNewForm);
                    } else {
                        // Keep a copy of the saved state to detect later changes.
                        snapshotForm();
                        // Taking the snapshot after a save that keeps the screen open means a
                        // later back press only prompts for edits made after this save.
                        if (!hasCreateSection) {
                            DialogHelper.showDialog(this, R.string.record_save_successful, R.string.general_close);
                        }
                    }
                } catch (SQLException sqle) {
                    DialogHelper.showDialog(this, R.string.record_save_error, R.string.general_close);
                }
            }
        }
    }

    /**
     * The result intent carries the saveAsDraft field and the isNewForm argument. The
     * edited-record broadcast is sent only for a saved record and carries the isNewForm field
     * instead, which is false for any record loaded by id. Example: discarding changes gives
     * RESULT_CANCELED and no broadcast.
     */
    private void finishWithResult( boolean saved, boolean isNewForm) {
        Intent result = new Intent(IntentKeys.ACTION_EDIT_FORM_FINISHED);
        result.putExtra(IntentKeys.EXTRA_EDIT_FORM_SAVED_AS_DRAFT, saveAsDraft);
        result.putExtra(IntentKeys.EXTRA_EDIT_FORM_JUST_CREATED, isNewForm);
        setResult(saved ? RESULT_OK : RESULT_CANCELED, result);
        if (formInstance != null && saved) {
            Intent intent = new Intent(IntentKeys.ACTION_FORM_INSTANCE_EDITED);
            intent.putExtra(IntentKeys.EXTRA_FORM_ID, formInstance.getId());
            intent.putExtra(IntentKeys.EXTRA_IS_NEW_FORM, this.isNewForm);
            sendBroadcast(intent);
        }
        finish();
    }

    protected void snapshotForm() {
        // Uses FormInstance's copy constructor so later edits to formInstance can be compared
        // against this baseline.
        originalForm = new FormInstance(formInstance);
    }

    /**
     * Files are removed, by the record's id, only for a record that was never stored. A failure is
     * logged and the exit continues.
     */
    private void deleteNewFormFiles() {
        if (formInstance != null) {
            if (formInstance.isNew()) {
                try {
                    FormFiles.deleteFormFiles(this, formInstance.getId());
                } catch (IOException e) {
                    Log.w(LogTags.logTag, "Failed to clean up discarded new form files", e);
                }
            }
        }
    }

    @Override
    public void sendRecords() {
        // With no export list nothing happens. Example: a list of one entry runs at once, while
        // two or more open ExportTypeDialog, whose choice comes back through onExportTypeSelected.
        if (exportList != null) {
            if (exportList.size() == 1) {
                // If there is only one option, just run it
                runPaidExport(exportList.get(0));
            } else {
                ExportTypeDialog.show(this, exportList);
            }
        }
    }

    private void runPaidExport(ExportDefinition exportDefinition) {
        // Unpaid exports only show the purchase notice. Paid ones export this single record with
        // viewOnly false, so the result is emailed.
        if (exportDefinition.isExportPaidFor(this)) {
            List<FormInstance> formInstances = new ArrayList<FormInstance>(1);
            formInstances.add(formInstance);
            runExport(exportDefinition, formInstance.getDefinition(), formInstances, false);
        } else {
            DialogHelper.showDialog(this, R.string.export_purchase_required_for_csv_export, R.string.general_ok);
        }
    }

    @Override
    public void onSendClicked() {
        // Printing needs a connection, and per isNetworkAvailable a connecting network counts as
        // one.
        if (!isNetworkAvailable()) {
            DialogHelper.showDialog(this, R.string.print_internet_connection, R.string.general_close);
        } else {
            // print the record's PDF through the print page
            printing = true;
            exportPdfRecords();
        }
    }

    /**
     * Menu actions this screen does not support are left empty.
     */
    @Override
    public void exportRecords() {
    }

    @Override
    public void cloneSelectedForm() {
    }

    @Override
    public void startLogin() {
    }

    @Override
    public void showPurchaseDialog() {
    }

    /**
     * Returns false when there is no active network; a network that is still connecting is treated
     * as available.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo info;
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    @Override
    public void showDeleteConfirmation() {
        // New records have nothing stored to delete, so the prompt is skipped for them.
        if (!formInstance.isNew()) {
            DialogHelper.showDialog(this, DIALOG_ID_CONFIRM_DELETE, R.string.record_delete_confirmation_prompt, R.string.general_delete, R.string.general_cancel);
        }
    }

    @Override
    public void onHelpClicked() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    @Override
    public void exportPdfRecords() {
        if (customerDefinition == null) {
            // without a customer definition there is no PDF export to run
            printing = false;
            DialogHelper.showDialog(this, R.string.export_generation_error_message, R.string.general_ok);
            return;
        }
        // The PDF export runs with viewOnly true, so success opens the file or the print screen
        // instead of an email.
        final List<FormInstance> formInstances = new ArrayList<FormInstance>(1);
        formInstances.add(formInstance);
        runExport(customerDefinition.getPdfExportDefinition(), formInstance.getDefinition(), formInstances, true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A photo result is passed on only on success. It uses the URI stored by
        // PhotoCaptureReceiver, because the camera was told to write the image there.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(IntentKeys.ACTION_PHOTO_TAKEN);
                intent.putExtra(IntentKeys.EXTRA_TAKE_PHOTO_URI, photoUri);
                sendBroadcast(intent);
            }
        } else if (requestCode == BarcodeScanner.REQUEST_CODE) {
            // Scan results are broadcast whatever the result code, carrying whatever getScanResult
            // returns; the request-code extra here is always BarcodeScanner.REQUEST_CODE.
            String code = BarcodeScanner.getScanResult(requestCode, resultCode, data);
            Log.d(LogTags.logTag, "Scanned Code: " + code);
            Intent intent = new Intent(IntentKeys.ACTION_BARCODE_SCANNED);
            intent.putExtra(IntentKeys.EXTRA_BARCODE, code);
            intent.putExtra(IntentKeys.EXTRA_BARCODE_REQUEST_CODE, requestCode);
            sendBroadcast(intent);
        }
    }

    public void refreshMenuOptions() {
        // The controller gets a newly constructed FormViewState, not the formViewState field.
        actionBarController.setFormViewState(new FormViewState(this));
    }

    @Override
    public void toggleViewMode() {
        // Flips the stored mode, redraws the menu, then lets the subclass switch its views.
        boolean viewMode = !formViewState.isViewMode();
        formViewState.setViewMode(viewMode);
        refreshMenuOptions();
        onViewModeChanged(viewMode);
    }

    /**
     * Hook for subclasses, called by completeFormSetup after the snapshot is taken.
     */
    public void onFormLoaded() {
    }

    /**
     * Called by a screen once its views are set up, before the form is first built: keeps a copy
     * of the loaded form, against which later changes are found.
     */
    protected void completeFormSetup() {
        snapshotForm();
        onFormLoaded();
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void onFormSaved() {
    }

    public void onSaveCancelled() {
    }

    @Override
    public void onDialogPositive(final String dialogId) {
        if (DIALOG_ID_SAVE_CHANGES.equals(dialogId)) {
            // Saves and exits on success; if validation fails, the screen stays open.
            saveForm(true, saveAsDraft);
        } else if (DIALOG_ID_CONFIRM_DELETE.equals(dialogId)) {
            try {
                // A delete is reported as saved, so the caller gets RESULT_OK and the
                // edited-record broadcast is sent with the deleted record's id.
                FormManager formManager = new FormManager(this);
                formManager.deleteForm(formInstance);
                finishWithResult( true, false);
            } catch (SQLException e) {
                DialogHelper.showDialog(this, R.string.record_delete_error, R.string.general_close);
            }
        } else if (DIALOG_ID_SYNC_OPTION_LISTS.equals(dialogId)) {
            // The caller receives RESULT_SYNC_OPTIONS and can start the option list sync.
            setResult(RESULT_SYNC_OPTIONS);
            finish();
        } else if (DIALOG_ID_FORM_ERROR.equals(dialogId)) {
            // A form that failed to build can't be shown, so closing its error dialog closes the
            // screen.
            finish();
        }
    }

    @Override
    public void onDialogNegative(final String dialogId) {
        // Only the save prompt has a negative action: discarding drops a new record's files and
        // exits as cancelled.
        if (DIALOG_ID_SAVE_CHANGES.equals(dialogId)) {
            deleteNewFormFiles();
            finishWithResult(false, false);
        }
    }

    @Override
    public void scanQrCode() {
        // The scan result returns through onActivityResult under BarcodeScanner.REQUEST_CODE.
        BarcodeScanner.startScan(this, BarcodeScanner.ScanType.QR_CODE);
    }

    @Override
    public void onPreviewClicked() {
    }

    /**
     * Returns true when the record may be saved; asDraft true asks for the draft rules to be
     * applied.
     */
    protected abstract boolean validateForm(boolean asDraft);

    protected abstract void onViewModeChanged(boolean isViewMode);

    /**
     * Copies the values shown in the views into formInstance; it is called before saving,
     * comparing, exporting and serializing.
     */
    protected abstract void collectFormValues();

    /**
     * Called on the UI thread once the form is built and the action bar is set up.
     */
    protected abstract void onFormReady();

    /**
     * Starts the camera when another component broadcasts ACTION_TAKE_PHOTO with a target URI. The
     * URI is kept in photoUri so the later result can report where the image was written.
     */
    private class PhotoCaptureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null
                    && IntentKeys.ACTION_TAKE_PHOTO.equals(intent.getAction())) {

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoUri = intent.getParcelableExtra(IntentKeys.EXTRA_TAKE_PHOTO_URI);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(captureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

	/**
	 * Collects values first so the export matches the screen, shows a progress dialog, then hands
	 * the records to the exporter. The callback dismisses the dialog and then views, prints or
	 * emails the output.
	 */
	private void runExport(final ExportDefinition exportDefinition, final FormDefinition formDefinition, final List<FormInstance> formInstances, final boolean viewOnly) {
		
		collectFormValues();
		
		final ExportType exportType = exportDefinition.getExportType();
		final String exportLabel = getResources().getString(exportType.getLabelResId());
		
		progressDialog = ProgressDialog.show(EditBaseActivity.this, getResources().getString(R.string.generating_report_progress_prompt, exportLabel));
		
		ReportExporter exporter = ExportFactory.create(EditBaseActivity.this, false, exportDefinition, formDefinition.getFormLabel(), formInstances);
		exporter.exportReport(new ReportExporter.ExportCallback() {
			@Override
			public void onFailure(final Exception e) {
				printing = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				DialogHelper.showDialog(EditBaseActivity.this, R.string.export_generation_error_message, R.string.general_ok);
			}
			
			@Override
			public void onSuccess(final List<Uri> uris) {
				// printing is copied and then cleared, so one print request affects only this
				// export.
				final boolean print = printing;
				printing = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (viewOnly) {
					// Only a single PDF is opened; any other outcome in view mode does nothing
					// more. Example: with printing set, the intent goes to PrintDialogActivity
					// with a title extra instead of to any PDF viewer.
					if (exportDefinition.getExportType() == ExportType.PDF_EXPORT && uris != null && uris.size() == 1) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(uris.get(0), "application/pdf");
						if (print) {
							intent.setClass(EditBaseActivity.this, PrintDialogActivity.class);
							intent.putExtra("title", exportDefinition.getExportTitle(EditBaseActivity.this, formInstance));
						}
						startActivity(intent);
					}
				} else {
					String[] toAddress = exportDefinition.getDefaultEmailAddresses();
					// Addresses from the export definition win, and settings supply them only when
					// those are null or empty; cc and bcc always come from settings. The email has
					// no body, uses the export title as subject and attaches the outputs.
					if (toAddress == null || toAddress.length == 0) {
						toAddress = AppSettings.getDefaultEmailToAddresses(EditBaseActivity.this);
					}
					String[] ccAddress = AppSettings.getDefaultEmailCcAddresses(EditBaseActivity.this);
					String[] bccAddress = AppSettings.getDefaultEmailBccAddresses(EditBaseActivity.this);
					final String message = null;
					final String subject = exportDefinition.getExportTitle(EditBaseActivity.this, formInstance);
					EmailSender.sendEmail(EditBaseActivity.this, toAddress, ccAddress, bccAddress, subject, message, uris);
				}
			}
			
			@Override
			public FormDefinition getDefinition() throws FileNotFoundException, DefinitionException {
				PdfFormDefinition formDef = null;
				// Only PDF exports need a layout definition, loaded by form label; every other
				// type gets null.
				switch (exportType) {
					case PDF_EXPORT:
						formDef = InputHoundApplication.getInstance().loadPdfFormDefinition(formDefinition.getFormLabel());
						break;
					
					default:
						break;
				}
				return formDef;
			}
		});
	}

    @Override
    public void onExportTypeSelected(final ExportType exportType) {
        // A null type means the dialog closed without a choice, so only the progress dialog is
        // dismissed.
        if (exportType != null) {
            runPaidExport(appFormDefinition.getFormSummaryDefinition().getExportItem(false, exportType));
        } else {
            // No export type chosen
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private AppFormDefinition loadFormDefinition() throws FileNotFoundException, DefinitionException {
        // Both failures throw a RuntimeException, which loadFormInBackground catches and reports
        // as a build error. Sets appFormDefinition as a side effect, which loadFormInstance needs
        // when it creates a new record.
        if (getIntent() == null) {
            throw new RuntimeException("No intent passed to edit activity");
        }
        final String formLabel = getIntent().getStringExtra(EXTRA_FORM_LABEL);
        if (TextUtils.isEmpty(formLabel)) {
            throw new RuntimeException("No intent passed to edit activity");
        }
        appFormDefinition = InputHoundApplication.getInstance().loadAppFormDefinition(formLabel);
        return appFormDefinition;
    }

    private FormInstance loadFormInstance() throws SQLException {
        // A record restored from saved state is kept as it is. Otherwise an id extra loads the
        // stored record and clears isNewForm; the -1 default never applies because the extra is
        // checked first.
        if (formInstance == null) {
            Integer formInstanceId = null;
            if (getIntent().hasExtra(EXTRA_FORM_INSTANCE_ID)) {
                formInstanceId = getIntent().getIntExtra(EXTRA_FORM_INSTANCE_ID, -1);
            }
            if (formInstanceId == null) {
                formInstance = new FormInstance(this, appFormDefinition);
            } else {
                formInstance = formInstanceDao.get(formInstanceId);
                formInstance.setInitialisingForm(true);
                isNewForm = false;
            }
        }
        return formInstance;
    }

    private boolean buildFormFields() throws Exception {
        // Returns false without building when the fields are null or already present, as with a
        // restored record, so a rebuild never duplicates them. Otherwise it builds the fields and
        // returns true when an option list was missing.
        if (formInstance.getFields() == null || formInstance.getFields().size() != 0) {
            return false;
        }
        FormInstanceBuilder builder = new FormInstanceBuilder(this);
        builder.build(formInstance, true);
        if (builder.isMissingOptionList()) {
            Log.d(LogTags.logTag, "Missing option list in form");
            return true;
        }
        return false;
    }

    /**
     * Loads the definition and record off the UI thread. Any exception is returned rather than
     * thrown, so onPostExecute can report it on the UI thread.
     */
    private class BuildFormTask extends AsyncTask<Void, Void, Exception> {

        /**
         * True when the activity was recreated, in which case the form summaries are re-listed
         * before loading.
         */
        private boolean refreshDefinitions;
        private boolean optionListsMissing;
        /**
         * The task's own progress dialog, separate from the activity's export progressDialog
         * field.
         */
        private ProgressDialog progressDialog;

        public BuildFormTask(boolean refreshDefinitions) {
            this.refreshDefinitions = refreshDefinitions;
            progressDialog = ProgressDialog.show(EditBaseActivity.this, R.string.building_form, false);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            return loadFormInBackground(params);
        }

        @Override
        protected void onPostExecute(Exception e) {
            onFormBuildFinished(e);
        }

        protected Exception loadFormInBackground(final Void... params) {
            Exception exception = null;
            try {
                // Order matters: the definition must load before the record, and the record before
                // its fields are built.
                if (refreshDefinitions) {
                    InputHoundApplication.getInstance().listFormSummaries(false);
                }
                loadFormDefinition();
                loadFormInstance();
                optionListsMissing = buildFormFields();
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        protected void onFormBuildFinished(final Exception exception) {
            // On failure only the error dialog is shown; configureActionBar and onFormReady never
            // run, and closing the dialog finishes the activity.
            if (exception != null) {
                progressDialog.dismiss();
                DialogHelper.showDialog(EditBaseActivity.this, DIALOG_ID_FORM_ERROR, R.string.record_error_build_form_instance, R.string.general_close);
                FlurryReporter.reportError(EditBaseActivity.this, FlurryReporter.ErrorEvent.FORM_INSTANCE_PARSE, "Failed to build form instance", exception);
                Log.e(LogTags.logTag, "Failed to build form instance", exception);
            } else {
                // Missing option lists still let the form render behind the sync prompt. The
                // progress dialog is dismissed early and nulled, so the later dismiss is skipped.
                if (optionListsMissing) {
                    // Ask to sync option lists
                    progressDialog.dismiss();
                    progressDialog = null;
                    DialogHelper.showDialog(EditBaseActivity.this, DIALOG_ID_SYNC_OPTION_LISTS, R.string.sync_option_list_missing_message, R.string.general_login, R.string.general_cancel);
                }
                // Form loaded, now set up the action bar and render form elements.
                configureActionBar();
                onFormReady();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
