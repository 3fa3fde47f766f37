/*
 * Runs the home screen: a row of tab buttons paired with a ViewPager whose pages are a form picker
 * followed by form-instance lists for inbox (only with a server connection), drafts and outbox.
 * onCreate gives each tab its pager position, builds the pager and picks a start tab. Tab clicks,
 * swipes, list callbacks and record-count changes all route through selectTab, which also switches
 * action bar items on or off through setupFlags. Menu actions work on the list fragment of the
 * current page, found by its pager tag, while dialog answers, editor results and a chain of in-app
 * purchase flows come back through listener callbacks and onActivityResult.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.purchase.Product;
import com.beardedhen.formhatcher.purchase.PurchaseChecker;
import com.beardedhen.formhatcher.purchase.PurchaseState;
import com.beardedhen.formhatcher.ui.ActionBarController.MenuItem;
import com.beardedhen.formhatcher.ui.dialog.CloneDialog;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;
import com.beardedhen.formhatcher.ui.dialog.LoginDialog;
import com.beardedhen.formhatcher.ui.dialog.OptionListSyncDialog;
import com.beardedhen.formhatcher.ui.dialog.ProgressDialog;
import com.beardedhen.formhatcher.ui.dialog.UnlockDialog;
import com.beardedhen.formhatcher.ui.widgets.HomeTabButton;
import com.inapp.billing.util.BillingHelper;
import com.inapp.billing.util.BillingResult;
import com.inapp.billing.util.Purchase;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements BillingHelper.OnPurchaseFinishedListener, CloneDialog.CloneListener, UnlockDialog.UnlockListener, LoginDialog.LoginListener, DialogHelper.DialogListener, CountListener, SelectionListener, FormListFragment.OnCountsReportedListener, FormListFragment.SelectionListener, ActionBarController.MenuActionListener {

    /**
     * Dialog tags: onDialogPositive compares the confirmed dialog's tag against these to decide
     * what to do, so each one must stay distinct.
     */
    private static final String SYNC_OPTIONS_DIALOG_ID = "DIALOG_ID_SYNC_OPTION_LISTS";
    /**
     * Request codes passed to startActivityForResult and to the billing flow; onActivityResult
     * switches on them to route each result.
     */
    private static final int REQUEST_EDIT_FORM = 1;
    private static final int REQUEST_BILLING = 2;
    private static final String DELETE_RECORDS_DIALOG_ID = "DIALOG_ID_DELETE_RECORDS";
    private static final String READ_ERROR_DIALOG_ID = "DIALOG_ID_FORM_READ_ERROR";
    private static final String READ_EMPTY_DIALOG_ID = "DIALOG_ID_FORM_READ_EMPTY";

    /**
     * Shared by all instances and handed to the BaseActivity constructor, so the static block
     * below fills it in once, before any activity is created.
     */
    private static ActionBarController.MenuOptions menuOptions = new ActionBarController.MenuOptions();

    static {
        menuOptions.showHomeButton = true;
        menuOptions.showBackButton = false;

        menuOptions.showOverflowMenu = true;
        menuOptions.showSettingsItem = true;
        menuOptions.showHelpItem = true;
        menuOptions.showLogoutItem = true;

        menuOptions.showSyncItem = true;
        menuOptions.showAboutItem = true;
    }

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private BillingHelper billingHelper;

    /**
     * Pager position of each tab, assigned in onCreate in the order the tabs are added; -1 means
     * the tab is absent, which happens only for the inbox without a server connection. For
     * example, with a connection the positions are 0, 1, 2, 3; without one they are 0, -1, 1, 2.
     */
    public int newFormPosition = -1;
    public int inboxPosition = -1;
    public int draftPosition = -1;
    public int outboxPosition = -1;

    /**
     * Running number of tabs added; it is also the pager's page count and its offscreen page
     * limit.
     */
    private int tabCount;

    private HomeTabButton newFormTab;
    private HomeTabButton inboxTab;
    private HomeTabButton draftTab;
    private HomeTabButton outboxTab;

    /**
     * Indexed by pager position, because addTab appends each button in the same order that the
     * positions are assigned.
     */
    private List<HomeTabButton> tabButtons;
    /**
     * Last page reported by the pager listener; getCurrentFragment resolves every menu action
     * against it.
     */
    private int currentPage;

    private boolean hasInboxTab = false;

    /**
     * Set by onRecordCountChanged from the last reported count; selectStartTab falls back to it
     * when the database query finds no entry.
     */
    private boolean hasRecords = false;
    /**
     * Kept so that only one clone runs at a time and so that onDestroy can cancel it.
     */
    private CloneFormTask cloneTask;

    public HomeActivity() {
        super(menuOptions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // check for intent containing a form to be imported
        Uri importDefinitionUri = getIntent().getData();
        if (importDefinitionUri != null) {
            // Cleared before importing, so later reads of this activity's intent no longer carry
            // the URI and it is not imported again.
            getIntent().setData(null);
            importDefinition(importDefinitionUri);
        }

        if (savedInstanceState != null) {
            // reload the form definitions when the activity is recreated
            InputHoundApplication.getInstance().listFormSummaries(false);
        }

        // mark test builds with a green header
        if (customerSettings != null && customerSettings.isTestApp()) {
            ViewGroup header = (ViewGroup) findViewById(R.id.header);
            header.setBackgroundResource(R.color.indicator_green);
        }

        // determine tab order
        tabCount = 0;
        tabButtons = new ArrayList<HomeTabButton>();

        // Add new form tab
        newFormPosition = tabCount;
        newFormTab = (HomeTabButton) findViewById(R.id.home_tab_new_form);
        // Each position field is read from tabCount just before addTab increments it, so the field
        // and the index captured by the button's click handler always agree.
        addTab(newFormTab);

        // Add inbox tab, if the user has a connection to the server
        if (customerSettings != null && customerSettings.hasServerConnection()) {
            inboxPosition = tabCount;
            inboxTab = (HomeTabButton) findViewById(R.id.home_tab_inbox);
            addTab(inboxTab);
            // Read by selectStartTab, which sends the user to the inbox only when this tab exists.
            hasInboxTab = true;
        }

        // Show the draft tab
        draftPosition = tabCount;
        draftTab = (HomeTabButton) findViewById(R.id.home_tab_draft);
        addTab(draftTab);

        // Add the sent items tab
        outboxPosition = tabCount;
        outboxTab = (HomeTabButton) findViewById(R.id.home_tab_outbox);
        addTab(outboxTab);

        // Custom names replace the default labels and are also stored as the button tag, which
        // onCountsReported uses as the base text when it appends a count. inboxTab is null-checked
        // because it is only looked up when there is a server connection.
        if (customerSettings != null) {
            if (inboxTab != null && !TextUtils.isEmpty(customerSettings.getInboxTabName())) {
                inboxTab.setText(customerSettings.getInboxTabName());
                inboxTab.setTag(customerSettings.getInboxTabName());
            }
            if (!TextUtils.isEmpty(customerSettings.getDraftTabName())) {
                draftTab.setText(customerSettings.getDraftTabName());
                draftTab.setTag(customerSettings.getDraftTabName());
            }
            if (!TextUtils.isEmpty(customerSettings.getOutboxTabName())) {
                outboxTab.setText(customerSettings.getOutboxTabName());
                outboxTab.setTag(customerSettings.getOutboxTabName());
            }
        }

        // configure the view pager
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(tabCount); // makes sure that each fragment lives
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // currentPage changes only here, so getCurrentFragment follows the pager's page
                // rather than the last button tapped; selectTab reads the new page's list.
                currentPage = position;
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // ask user if they want to sync option lists if they have a server connection and they are currently signed out
        if (customerSettings != null && customerSettings.hasServerConnection() && !session.isSignedIn()) {
            // The positive answer comes back to onDialogPositive under this tag and opens the
            // login dialog.
            DialogHelper.showDialog(this, SYNC_OPTIONS_DIALOG_ID,
                    R.string.sync_option_list_message, R.string.general_login, R.string.general_cancel);
        }

        // enable google play billing
        if (getResources().getBoolean(R.bool.fom_lite)) {
            billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            // Setup finishes asynchronously. The purchase menu item is enabled only once setup
            // succeeds; whether it is visible is decided separately in onPostCreate.
            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {

                @Override
                public void onSetupFinished(BillingResult result) {
                    if (!result.isSuccess()) {
                        Log.d("FormHatcher", "Problem setting up In-app Billing: " + result);
                    } else {
                        setupFlags.setItemEnabled(MenuItem.IN_APP_PURCHASE, true);
                    }
                }
            });
        }

        // Also runs again in onPostCreate after the menu flags are set up, so the chosen tab's
        // DELETE and SEND states are applied over the defaults set there.
        selectStartTab();
    }

    /**
     * Picks the first tab to show from whether the database holds any form instance. Worked cases:
     * a stored record with an inbox tab selects inboxPosition; a stored record without one keeps
     * draftPosition; no stored record but a positive count last reported to onRecordCountChanged
     * selects newFormPosition; otherwise draftPosition.
     */
    private void selectStartTab() {
        // check if there are records and find out which tab is best to display
        boolean hasRecords = false;
        FormInstanceDao formInstanceDao = new FormInstanceDao(this);
        try {
            // check for a single record
            if (formInstanceDao.getFirstEntry() != null) {
                hasRecords = true;
            }
        } catch (SQLException e) {
            Log.e(LogTags.logTag, "Unable to read form instances", e);
        }
        int selectedTab = draftPosition;
        if (hasRecords) {
            // show the inbox if there are records and if it is set up, otherwise show the draft tab
            if (hasInboxTab) {
                selectedTab = inboxPosition;
            }
        } else if (this.hasRecords) {
            // no stored records, but a positive record count was reported: show the new form tab
            selectedTab = newFormPosition;
        }
        selectTab(selectedTab);
    }

    /**
     * Imports a form definition from a URI, with a progress dialog shown until the import callback
     * reports success or failure. Either way the progress dialog is dismissed before the result
     * dialog is shown.
     */
    private void importDefinition(Uri definitionUri) {

        final ProgressDialog progressDialog = ProgressDialog.show(this, R.string.definition_import_prompt);
        InputHoundApplication.getInstance().importFormDefinition(definitionUri, new FormDefinitionManager.ImportCallback() {

            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                DialogHelper.showDialog(HomeActivity.this, R.string.definition_import_success, R.string.general_close);
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                DialogHelper.showDialog(HomeActivity.this, R.string.definition_import_error, R.string.general_close);
            }
        });
    }

    /**
     * Runs after onCreate has built the tabs and started billing setup. It sets the default menu
     * flags and then reselects the start tab, so the tab-specific DELETE and SEND states override
     * those defaults.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // initialise the Action Bar items
        boolean allowExports = getResources().getBoolean(R.bool.allow_exports);
        boolean liteEnabled = getResources().getBoolean(R.bool.fom_lite);

        setupFlags.setItemVisible(MenuItem.DELETE, true); // delete is always visible, but only enabled if records are selected on the list
        // SEND starts hidden and disabled; that state stays when there are no customer settings.
        setupFlags.setItemVisible(MenuItem.SEND, false);
        setupFlags.setItemEnabled(MenuItem.SEND, false);

        if (customerSettings != null) {
            // Sync and send exclude each other: SEND is shown only when exports are allowed and
            // sync is not. For example, a full build with a server connection shows SYNC and hides
            // SEND, while a lite build with exports allowed hides SYNC and shows SEND.
            boolean hasSync = customerSettings.hasServerConnection() && !liteEnabled;
            setupFlags.setItemEnabled(MenuItem.SYNC, hasSync);
            setupFlags.setItemVisible(MenuItem.SYNC, hasSync);

            setupFlags.setItemVisible(MenuItem.SEND, allowExports && !hasSync);
            setupFlags.setItemEnabled(MenuItem.SEND, allowExports && !hasSync);

            setupFlags.setItemVisible(MenuItem.SETUP, customerSettings.showMenu());
            setupFlags.setItemEnabled(MenuItem.SETUP, customerSettings.showMenu());

            // show in-app purchase menu item
            setupFlags.setItemVisible(MenuItem.IN_APP_PURCHASE, liteEnabled);
            // Cloning is hidden in lite builds; whether it is enabled is driven by
            // onSelectionUpdated and onSelectionEmpty.
            setupFlags.setItemVisible(MenuItem.CLONE_FORM, !liteEnabled);
        }

        // select the location to show
        selectStartTab();

        // show the quick start help if required
        if (AppSettings.shouldShowHelpOnStartup(this)) {
            // start an Analytics session
            analytics.startSession();

            // launch help
            Intent helpIntent = new Intent(HomeActivity.this, HelpActivity.class);
            // The help screen opens without a transition animation and with the quick start extra
            // set to true.
            helpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            helpIntent.putExtra(IntentKeys.EXTRA_HELP_QUICK_START, true);
            startActivity(helpIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling with interruption stops a clone that is still running, and a cancelled
        // AsyncTask does not call onPostExecute, so the finished task does not touch the destroyed
        // activity.
        if (cloneTask != null) {
            cloneTask.cancel(true);
        }

        // Dispose of in-app billing helper
        if (billingHelper != null) {
            // Disposed and then nulled so that no later billing call uses the released helper.
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    private FormListFragment getDraftFragment() {
        return findFragmentForTab(draftPosition);
    }

    private FormListFragment getCurrentFragment() {
        return findFragmentForTab(currentPage);
    }

    /**
     * Finds the page's fragment by the tag that FragmentPagerAdapter gives each page it creates: a
     * fixed prefix followed by the position. Returns null when that page has not been created yet
     * or holds another fragment type. The new form page holds a FormSelectorFragment, so its
     * position always yields null here.
     */
    private FormListFragment findFragmentForTab(int index) {
        FormListFragment formListFragment = null;
        // tag given to the fragment by the pager adapter
        String tag = "android:switcher:2131034149:" + index;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof FormListFragment) {
            formListFragment = (FormListFragment) fragment;
        }

        return formListFragment;
    }

    /**
     * Registers a button at the next free position. The index is captured before tabCount is
     * incremented, so the first button maps to page 0, the second to page 1 and so on, matching
     * the order the pager adapter uses.
     */
    private void addTab(final HomeTabButton tabButton) {

        final int index = tabCount;
        tabButtons.add(tabButton);
        tabButton.setVisibility(View.VISIBLE);
        tabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTab(index);
            }
        });
        tabCount++;
    }

    /**
     * Marks only the given button as selected, shows its page without a scroll animation, and
     * updates DELETE and SEND for that page. The index must be a valid position, because
     * tabButtons.get throws for -1 or for an index past the last tab.
     */
    private void selectTab(int index) {
        for (HomeTabButton homeTabButton : tabButtons) {
            homeTabButton.setSelected(false);
        }
        tabButtons.get(index).setSelected(true);
        viewPager.setCurrentItem(index, false);

        // update the enabled state of menu items based on the selection
        if (index == newFormPosition) {
            // The form picker page has no selectable records, so the actions that work on a
            // selection are switched off.
            setupFlags.setItemEnabled(MenuItem.DELETE, false);
            setupFlags.setItemEnabled(MenuItem.SEND, false);
        } else {
            // If the list page has not been created yet, the DELETE and SEND flags keep their
            // previous values.
            FormListFragment formListFragment = getCurrentFragment();
            if (formListFragment != null) {
                setupFlags.setItemEnabled(MenuItem.DELETE, formListFragment.hasSelectedForms());
                setupFlags.setItemEnabled(MenuItem.SEND, formListFragment.canExportSelected());
            }
        }
    }

    /**
     * Exports the records of each exportable definition.
     */
    @Override
    public void sendRecords() {
        // Works on the current page's list and exports each exportable definition's group report
        // in turn. A null or empty list shows a no-records message instead.
        List<FormSummaryDefinition> summaryDefinitions = getCurrentFragment().getExportableDefinitions();
        if (summaryDefinitions != null && !summaryDefinitions.isEmpty()) {
            // Full builds always export. Lite builds export only when the CSV product is purchased.
            if (!AppSettings.isLiteBuild(this) || (AppSettings.getPurchaseStatus(this, Product.LITE_CSV) == PurchaseState.PURCHASED)) {
                for (FormSummaryDefinition definition : summaryDefinitions) {
                    getCurrentFragment().exportGroupReport(definition);
                }
            } else {
                DialogHelper.showDialog(this, R.string.export_purchase_required_for_csv_export, R.string.general_ok);
            }
        } else {
            DialogHelper.showDialog(this, R.string.export_no_records, R.string.general_ok);
        }
    }

    @Override
    public void exportRecords() {
    }

    @Override
    public void exportPdfRecords() {
    }

    @Override
    public void toggleViewMode() {
    }

    /**
     * Shows the clone dialog for the single selected form.
     */
    @Override
    public void cloneSelectedForm() {

        FormListFragment formListFragment = getCurrentFragment();
        List<FormListInstance> selectedInstances = formListFragment.getSelectedInstances();
        // Does nothing unless exactly one record is selected; the background task checks this
        // again before it clones.
        if (selectedInstances != null && selectedInstances.size() == 1) {
            // get the selected instance
            final FormListInstance selectedInstance = selectedInstances.get(0);
            String username = AppSettings.getCurrentUsername(this);
            FormSummaryDefinition formSummaryDefinition = selectedInstance.getFormSummaryDefinition();
            // A form whose definition requires sign-in cannot be cloned without a current
            // username; an empty or missing username counts as signed out.
            if (TextUtils.isEmpty(username) && !formSummaryDefinition.isCreationAllowedWithoutBeingSignedIn()) {
                DialogHelper.showDialog(this, R.string.current_user_required_for_cloning_form, R.string.general_ok);
            } else {
                // This only opens the dialog; cloning itself starts when startCloning is called
                // with a count.
                CloneDialog.start(this);
            }
        }

    }

    @Override
    public void startCloning(int count) {
        // A new task is created each time because an AsyncTask instance can run only once. A
        // request made while an earlier task is still pending or running is ignored.
        if (cloneTask == null || cloneTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            cloneTask = new CloneFormTask();
            cloneTask.setChildFormCount(count);
            cloneTask.execute((Void) null);
        }
    }

    /**
     * Performs cloning of the selected form.
     */
    private class CloneFormTask extends AsyncTask<Void, Void, Void> {

        /**
         * Number of child instances to create; it must be set before execute is called.
         */
        private int childFormCount;
        private ProgressDialog progressDialog;

        public void setChildFormCount(int childFormCount) {
            this.childFormCount = childFormCount;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The selection is read when the task runs, so it clones whatever is selected on the
            // current page at that moment, not at the moment the dialog was opened.
            FormListFragment formListFragment = getCurrentFragment();
            List<FormListInstance> selectedInstances = formListFragment.getSelectedInstances();
            if (selectedInstances != null && selectedInstances.size() == 1) {

                // get the selected instance
                FormListInstance selectedInstance = selectedInstances.get(0);
                try {
                    // load and clone
                    AppFormDefinition formDefinition = InputHoundApplication.getInstance().loadAppFormDefinition(selectedInstance.getFormLabel());
                    InputHoundApplication.getInstance().createChildFormInstances(HomeActivity.this, selectedInstance, formDefinition, childFormCount);

                } catch (SQLException e) {
                    Log.e(LogTags.logTag, "Error getting definition for selected instance.", e);
                } catch (FileNotFoundException e) {
                    Log.e(LogTags.logTag, "Error getting definition for selected instance.", e);
                } catch (FormDefinitionManager.DefinitionException e) {
                    Log.e(LogTags.logTag, "Error getting definition for selected instance.", e);
                }

            } else {
                Log.e(LogTags.logTag, "Error getting selected instance to clone.");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the background work starts, and dismissed in
            // onPostExecute.
            progressDialog = ProgressDialog.show(HomeActivity.this, R.string.cloning_form, true);
        }

        @Override
        protected void onPostExecute(Void result) {
            // refresh the draft fragment
            if (draftPosition != -1) {
                getDraftFragment().loadForms();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        }
    }

    /**
     * Shows the login dialog.
     */
    @Override
    public void startLogin() {
        LoginDialog.start(this);
    }

    @Override
    public void scanQrCode() {
    }

    /**
     * Asks the user to confirm the deletion of the selected records.
     */
    @Override
    public void showDeleteConfirmation() {
        FormListFragment formListFragment = getCurrentFragment();
        if (formListFragment != null) {
            // The count is passed both as the plural quantity and as the format argument, so three
            // selected records pick the plural form and print 3. The answer comes back to
            // onDialogPositive under DELETE_RECORDS_DIALOG_ID.
            int selectedCount = formListFragment.getSelectedCount();
            DialogHelper.showDialog(this, DELETE_RECORDS_DIALOG_ID,
                    getResources().getQuantityString(R.plurals.list_delete_confirmation_prompt, selectedCount, selectedCount),
                    R.string.general_delete, R.string.general_cancel
            );
        }
    }

    @Override
    public void showPurchaseDialog() {
        // Checks the billing inventory first, and opens the unlock dialog only once that check
        // reports completion.
        PurchaseChecker.checkInventory(this, billingHelper, new PurchaseChecker.PurchaseCallback() {

            @Override
            public void onComplete() {
                UnlockDialog.start(HomeActivity.this);
            }
        });
    }

    /**
     * Handles dialogs based on their tags.
     *
     * @param tag to identify the dialog.
     */
    @Override
    public void onDialogPositive(String tag) {
        // The base class handles the tag first; the branches here then act on this screen's own
        // dialogs.
        super.onDialogPositive(tag);

        if (READ_ERROR_DIALOG_ID.equals(tag) || READ_EMPTY_DIALOG_ID.equals(tag)) {
            // A failed or empty form read closes the home screen.
            finish();
        } else if (DELETE_RECORDS_DIALOG_ID.equals(tag)) {
            // user has confirmed the deletion
            if (getCurrentFragment() != null && !getCurrentFragment().deleteSelected()) {
                DialogHelper.showDialog(this, R.string.list_delete_error, R.string.general_close);
            }
        } else if (SYNC_OPTIONS_DIALOG_ID.equals(tag)) {
            startLogin();
        }
    }

    /**
     * Handles dialogs that have been cancelled.
     *
     * @param dialogId to identify the dialog.
     */
    @Override
    public void onDialogNegative(String dialogId) {
        super.onDialogNegative(dialogId);
    }

    /**
     * Updates the enabled state of menu items based on the list of selected form instances.
     *
     * @param selectedInstances the currently selected instances.
     */
    @Override
    public void onSelectionUpdated(List<FormListInstance> selectedInstances) {
        // Any reported selection enables DELETE, while CLONE_FORM and SEND depend on what is
        // selected. For example, one selected cloneable record with a CSV export enables all
        // three, while two such records disable only CLONE_FORM.
        setupFlags.setItemEnabled(MenuItem.DELETE, true);

        // set CLONE_FORM to enabled if 1 item is selected, and flagged as cloneable
        boolean cloneFormEnabled = false;
        if (selectedInstances.size() == 1) {
            FormListInstance formInstance = selectedInstances.get(0);
            FormSummaryDefinition formSummaryDefinition = formInstance.getFormSummaryDefinition();
            cloneFormEnabled = formSummaryDefinition.isCloneable();
        }
        setupFlags.setItemEnabled(MenuItem.CLONE_FORM, cloneFormEnabled);

        boolean allowExports = getResources().getBoolean(R.bool.allow_exports);
        if (allowExports) {
            // Send needs a selected record whose definition has a CSV export
            allowExports = false;
            // Stops at the first selected record whose definition has a CSV export item; if none
            // has one, or the list is empty, SEND stays disabled.
            for (FormListInstance selectedInstance : selectedInstances) {
                FormSummaryDefinition formSummaryDefinition = selectedInstance.getFormSummaryDefinition();
                if (formSummaryDefinition.getExportItem(true, ExportType.CSV_EXPORT) != null) {
                    allowExports = true;
                    break;
                }
            }
        }

        setupFlags.setItemEnabled(MenuItem.SEND, allowExports);
    }

    @Override
    public void onSelectionEmpty() {
        // The counterpart of onSelectionUpdated for an empty selection: every action that works on
        // a selection is turned off.
        setupFlags.setItemEnabled(MenuItem.DELETE, false);
        setupFlags.setItemEnabled(MenuItem.CLONE_FORM, false);
        setupFlags.setItemEnabled(MenuItem.SEND, false);
    }

    /**
     * Starts a new edit activity for the selected form.
     *
     * @param formInstance          the selected instance, if any.
     * @param formSummaryDefinition the definition of the form to be loaded.
     */
    @Override
    public void onFormSelected(FormListInstance formInstance, FormSummaryDefinition formSummaryDefinition) {

        // A null definition is only logged, and no editor is launched.
        if (formSummaryDefinition != null) {

            // check if the form requires a username, but none is currently set
            String username = AppSettings.getCurrentUsername(this);
            // An empty or missing current username blocks forms that require sign-in.
            if (TextUtils.isEmpty(username) && !formSummaryDefinition.isCreationAllowedWithoutBeingSignedIn()) {
                DialogHelper.showDialog(this, R.string.current_user_required_for_form, R.string.general_ok);
            } else {
                Intent intent;
                if (formSummaryDefinition.hasTabs()) {
                    // launch a activity that can display tabs
                    intent = new Intent(this, EditTabbedActivity.class);
                } else {
                    intent = new Intent(this, EditActivity.class);
                }

                // A null instance opens the editor on a new form; otherwise the editor gets the
                // existing instance's id. The form label is sent in both cases.
                if (formInstance != null) {
                    intent.putExtra(EditBaseActivity.EXTRA_FORM_INSTANCE_ID, formInstance.getId());
                }
                intent.putExtra(EditBaseActivity.EXTRA_FORM_LABEL, formSummaryDefinition.getFormLabel());
                // The result comes back to onActivityResult under REQUEST_EDIT_FORM, which picks
                // the tab to show next.
                startActivityForResult(intent, REQUEST_EDIT_FORM);
            }
        } else {
            Log.e(LogTags.logTag, "No form definition for selected form.");
        }
    }

    /**
     * Updates tab labels with the number of tasks in each box.
     *
     * @param inspectionBox the source box (INBOX, DRAFT, OUTBOX).
     * @param count         the number of items in the given box.
     */
    @Override
    public void onCountsReported(FormListInstance.InspectionBox inspectionBox, int count, FormInstanceDao.ReportSummaryCounts summaryCounts) {
        // Maps the box to its tab button. A box with no tab, such as the inbox without a server
        // connection, leaves tabButton null, and the report is ignored.
        if (inspectionBox != null) {
            HomeTabButton tabButton = null;
            switch (inspectionBox) {
                case INBOX:
                    tabButton = inboxTab;
                    break;
                case DRAFT:
                    tabButton = draftTab;
                    break;
                case OUTBOX:
                    tabButton = outboxTab;
                    break;
            }

            if (tabButton != null) {
                // The tag holds the base label, so each report replaces the count instead of
                // appending another one. For example, the tag Drafts with a count of 4 gives
                // Drafts (4), or Drafts and (4) on two lines when display_tab_on_two_lines is
                // true.
                String tag = (String) tabButton.getTag();
                boolean displayOnNewLine = getResources().getBoolean(R.bool.display_tab_on_two_lines);
                String label = displayOnNewLine ? tag + "\n(" + count + ")" : tag + " (" + count + ")";
                tabButton.setText(label);
                if (summaryCounts != null) {
                    tabButton.setReportLevels(summaryCounts);
                }
            }
        }
    }

    @Override
    public void onLoginSucceeded() {
        // A successful login opens the option list sync dialog, which completes the flow started
        // by the sync prompt in onCreate.
        OptionListSyncDialog.start(this);
    }

    @Override
    public void onLoginDismissed() {
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        Log.e("FormHatcher", "Purchase Finished");
    }

    @Override
    public void onCommitRequested() {
        // Starts the first requested purchase; any further requested products follow one at a time
        // from onActivityResult.
        startNextPurchase();
    }

    /**
     * Launches the purchase flow for the first product whose stored state is REQUESTED, at most
     * one per call. That product's state is set back to NOT_PURCHASED before launching, so the
     * next call moves on. For example, with A and B both requested, the first call launches A, the
     * call after A's billing result launches B, and a further call finds nothing and does nothing.
     */
    private void startNextPurchase() {
        Product[] products = Product.values();
        for (Product product : products) {
            if (AppSettings.getPurchaseStatus(this, product) == PurchaseState.REQUESTED) {
                Log.i("FormHatcher", "Buying: " + product.getSku());
                AppSettings.setPurchaseStatus(this, product, PurchaseState.NOT_PURCHASED);
                // Products enabled by default go through the subscription flow and the others
                // through the one-time purchase flow. Both pass this activity as the finish
                // listener and return under REQUEST_BILLING.
                if (product.isEnabledByDefault()) {
                    billingHelper.launchSubscriptionPurchaseFlow(this, product.getSku(), REQUEST_BILLING, this);
                } else {
                    billingHelper.launchPurchaseFlow(this, product.getSku(), REQUEST_BILLING, this);
                }
                break;
            }
        }
    }

    /**
     * Listens for activity results from secondary activities.
     *
     * @param requestCode the request identifier.
     * @param resultCode  the result.
     * @param data        the optional data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_EDIT_FORM:
                // After a saved edit, the tab shown depends on the editor's extras: a newly
                // created form returns to the form picker when the compose-tab setting is on, a
                // draft save shows the drafts, and any other result shows the outbox.
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getBooleanExtra(IntentKeys.EXTRA_EDIT_FORM_JUST_CREATED, false) && AppSettings.shouldNavigateToComposeTab(this)) {
                        selectTab(newFormPosition);
                    } else if (data.getBooleanExtra(IntentKeys.EXTRA_EDIT_FORM_SAVED_AS_DRAFT, false)) {
                        selectTab(draftPosition);
                    } else {
                        selectTab(outboxPosition);
                    }
                } else if (resultCode == EditBaseActivity.RESULT_SYNC_OPTIONS) {
                    // show the login dialog again shortly after returning
                    viewPager.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            startLogin();
                        }
                    }, 500);
                }
                break;
            case REQUEST_BILLING:
                Log.d("FormHatcher", "Returning from In App Billing");
                // The billing helper must process the result before the inventory is checked
                // again.
                billingHelper.handleActivityResult(requestCode, resultCode, data);
                PurchaseChecker.checkInventory(this, billingHelper, new PurchaseChecker.PurchaseCallback() {

                    @Override
                    public void onComplete() {
                        // Once the inventory check completes, the form picker grid is refreshed
                        // and then the next requested product, if any, is launched. The adapter
                        // creates the page at newFormPosition as a FormSelectorFragment, so the
                        // cast matches; a page not yet created returns null and is skipped.
                        if (newFormPosition != -1) {
                            FormSelectorFragment frag = (FormSelectorFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131034149:" + newFormPosition);
                            if (frag != null) {
                                frag.refreshGrid();
                            }
                            startNextPurchase();
                        }
                    }

                });
                break;
        }
    }

    /**
     * Shows the new form tab only when there are records and reselects the start tab.
     */
    @Override
    public void onRecordCountChanged(int recordCount) {
        // With zero records the form picker tab button is hidden, although its pager page remains.
        // The start tab is then recomputed, and the field set here feeds its fallback case.
        hasRecords = recordCount > 0;

        newFormTab.setVisibility(hasRecords ? View.VISIBLE : View.GONE);

        if (newFormPosition != -1 && !hasRecords) {
        }
        selectStartTab();
    }

    /**
     * ViewPager Fragment Definition
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Compares the position against each tab's assigned position. Positions run from 0 to
            // tabCount - 1 with no gaps, and inboxPosition is -1 without a server connection, so
            // every real position finds exactly one page.
            Fragment fragment = null;
            if (position == newFormPosition) {
                fragment = FormSelectorFragment.newInstance();
            } else if (position == inboxPosition) {
                fragment = FormListFragment.newInstance(FormListInstance.InspectionBox.INBOX);
            } else if (position == draftPosition) {
                fragment = FormListFragment.newInstance(FormListInstance.InspectionBox.DRAFT);
            } else if (position == outboxPosition) {
                fragment = FormListFragment.newInstance(FormListInstance.InspectionBox.OUTBOX);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Equals the number of buttons added in onCreate, so pages and tab buttons line up one
            // to one.
            return tabCount;
        }
    }
}
