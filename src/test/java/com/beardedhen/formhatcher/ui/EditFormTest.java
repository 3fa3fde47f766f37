/*
 * Exercises the home screen and the edit screens end to end under Robolectric: starting a form
 * from the home grid, filling and saving it, required-field checks, the missing option list
 * prompt, formula totals on reopened records and the header QR scan. Its static helpers are shared
 * with FormListTest. startHome and open build activities and drain the main looper, tapNewForm
 * returns the edit intent a grid tap starts, field finds a field's EditText by data field name,
 * and box reads a list straight from the database. AsyncTasks run inline so saving and loading
 * finish before each assertion.
 */
package com.beardedhen.formhatcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.purchase.Product;
import com.beardedhen.formhatcher.ui.widgets.HomeTabButton;
import com.inapp.billing.util.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/**
 * A new form started from the home grid, filled in and saved, then reopened from its list row.
 */
@RunWith(RobolectricTestRunner.class)
public class EditFormTest {

    @Before
    public void runTasksInline() {
        // AsyncTask work runs on the calling thread, so a save or a list load is done by the time
        // click or idle returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    static void idle() {
        // Runs every task queued on the paused main looper, such as posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static HomeActivity startHome() {
        // setup() takes the activity through create, start and resume; idling afterwards lets its
        // posted work finish.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Taps the grid cell of the definition with the given title and returns the intent started. */
    static Intent tapNewForm(HomeActivity home, String title) {
        // Each cell is inflated fresh from the adapter, with no recycled view, only to read its
        // title; the matching position is clicked and the intent it started for a result is
        // returned.
        GridView grid = (GridView) home.findViewById(R.id.compose_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) cell.findViewById(R.id.definition_name)).getText().toString())) {
                grid.performItemClick(cell, i, i);
                return shadowOf(home).getNextStartedActivityForResult().intent;
            }
        }
        // Reached only when no cell has the title.
        throw new AssertionError("no grid cell for " + title);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The edit text of the field view built for the given data field. */
    static EditText field(View root, String dataFieldName) {
        // Fails with the field name as the message when no view carries that field's component.
        View view = findComponentView(root, dataFieldName);
        assertNotNull(dataFieldName, view);
        return findEditText(view);
    }

    /**
     * Depth-first search for the first view whose FormComponent tag names the data field; returns
     * null when none matches.
     */
    private static View findComponentView(View view, String dataFieldName) {
        Object tag = view.getTag(R.id.FormComponent);
        if (tag instanceof FormComponent && dataFieldName.equals(((FormComponent) tag).getDataFieldName())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findComponentView(((ViewGroup) view).getChildAt(i), dataFieldName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the view itself if it is an EditText, otherwise the first one found depth-first
     * among its children, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the message of the most recently shown dialog and expects that dialog to have a
     * message_text view.
     */
    static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
    }

    /**
     * Idles after the click so the handlers' posted work and inline tasks complete.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads straight from the database, independent of what any list on screen shows.
     */
    static List<FormListInstance> box(Activity activity, FormListInstance.InspectionBox box) throws Exception {
        return new FormListInstanceDao(activity).getAll(box);
    }

    @After
    public void closeDatabase() {
        TestDatabase.close();
    }

    @Test
    public void newFormSavedAsDraftThenCompletedAfterRequiredFieldsMessage() throws Exception {
        HomeActivity home = startHome();
        Intent intent = tapNewForm(home, "Quick Check");
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());

        EditActivity edit = open(EditActivity.class, intent);
        field(edit.findViewById(R.id.row_container), "asset").setText("PUMP-1");
        // Saving a draft finishes the edit screen and stores one record in the drafts box.
        click(edit, R.id.save_draft_button);
        assertTrue(edit.isFinishing());
        assertEquals(1, box(edit, FormListInstance.InspectionBox.DRAFT).size());

        // back on the home screen the result selects the drafts tab (the New tab when the setting
        // asks for it, the lite default), whose count is reloaded
        shadowOf(home).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The tab to expect depends on the navigation setting, so the assertion reads the setting
        // rather than assuming the drafts tab.
        boolean toNewTab = AppSettings.shouldNavigateToComposeTab(home);
        assertTrue(home.findViewById(toNewTab ? R.id.home_tab_new_form : R.id.home_tab_draft).isSelected());
        // A freshly started home screen reads the count from the database, so its drafts tab shows
        // the one saved record.
        assertEquals("Drafts (1)", ((HomeTabButton) startHome().findViewById(R.id.home_tab_draft)).getText().toString());

        // a second form: completing it without the required asset is refused with a message
        EditActivity second = open(EditActivity.class, tapNewForm(home, "Quick Check"));
        // With the required asset still empty, completing is refused: the dialog shows the
        // required fields message and the screen stays open.
        click(second, R.id.save_complete_button);
        assertEquals(second.getString(R.string.record_save_required_fields), latestDialogText());
        assertTrue(!second.isFinishing());

        field(second.findViewById(R.id.row_container), "asset").setText("PUMP-2");
        // Once the asset is filled in, completing closes the screen and files the record in the
        // outbox.
        click(second, R.id.save_complete_button);
        assertTrue(second.isFinishing());
        assertEquals(1, box(second, FormListInstance.InspectionBox.OUTBOX).size());
    }

    @Test
    public void newFormsOpenWithoutTheMissingListPromptUnlessAListIsMissing() throws Exception {
        HomeActivity home = startHome();
        // In the lite build, Site Inspection is offered only after the multi-form purchase, so a
        // test purchase is granted and the dialog shown again to unlock it.
        if (AppSettings.isLiteBuild(home)) {
            // the subscription form opens in the lite build once bought (the test's own purchase)
            BillingHelper.givePurchaseForTest(Product.LITE_MULTI_FORM.getSku(), 0);
            home.showPurchaseDialog();
            idle();
        }
        String prompt = home.getString(R.string.sync_option_list_missing_message);
        EditActivity quickCheck = open(EditActivity.class, tapNewForm(home, "Quick Check"));
        EditTabbedActivity siteInspection = open(EditTabbedActivity.class, tapNewForm(home, "Site Inspection"));
        // dialogShown scans every dialog shown so far, so this single check covers both forms just
        // opened.
        assertFalse(dialogShown(prompt));
        assertFalse(quickCheck.isFinishing() || siteInspection.isFinishing());
        // Purchases are cleared so the granted one does not carry into later tests.
        BillingHelper.clearPurchasesForTest();

        // a dropdown whose named list is nowhere to be found still asks to log in
        Dropdown region = (Dropdown) InputHoundApplication.getInstance().loadAppFormDefinition("quick_check")
                .getFormComponentForField(null, null, "region");
        // The definition's region dropdown is pointed at a list name that does not exist and its
        // options are emptied, so the next Quick Check form opened has a dropdown with no list.
        region.setOptionListName("noSuchList");
        region.clearOptions();
        open(EditActivity.class, tapNewForm(home, "Quick Check"));
        assertTrue(dialogShown(prompt));
    }

    /**
     * Returns true when any dialog shown so far, not only the latest, has a message_text view
     * holding the given message; dialogs without that view are skipped.
     */
    static boolean dialogShown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(R.id.message_text);
            if (text != null && message.equals(text.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Types a value as a user does: the field gets the focus, then gives it up. */
    private static void type(EditText field, String value) {
        // Focus is taken and then given up around the new text, as a user would, and the total is
        // checked only after fields are set this way.
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
        idle();
    }

    private static Intent reopen(Activity activity, int id) {
        // Builds the intent that reopens a stored quick_check record by its instance id, as a list
        // row would.
        return new Intent(activity, EditActivity.class).putExtra(EditBaseActivity.EXTRA_FORM_LABEL, "quick_check")
                .putExtra(EditBaseActivity.EXTRA_FORM_INSTANCE_ID, id);
    }

    @Test
    public void reopenedRecordKeepsItsFormulaTotalUntilAFieldItUsesChanges() throws Exception {
        EditActivity edit = open(EditActivity.class, tapNewForm(startHome(), "Quick Check"));
        View rows = edit.findViewById(R.id.row_container);
        field(rows, "asset").setText("PUMP-7");
        // 7 units at 12.00 gives 84.00, shown with two decimals.
        type(field(rows, "units"), "7");
        type(field(rows, "price"), "12.00");
        assertEquals("84.00", field(rows, "total").getText().toString());
        click(edit, R.id.save_draft_button);
        // The only draft is this record, so its id is taken from index 0.
        int id = box(edit, FormListInstance.InspectionBox.DRAFT).get(0).getId();

        // stored as 84.0, shown in the field's display format
        EditActivity reopened = open(EditActivity.class, reopen(edit, id));
        rows = reopened.findViewById(R.id.row_container);
        assertEquals("84.00", field(rows, "total").getText().toString());
        click(reopened, R.id.save_draft_button);
        // Saving the reopened record unchanged stores the number as 84.0, while the field shows
        // 84.00.
        assertEquals("84.0", new FormInstanceDao(edit).get(id).getFieldValue("total"));

        EditActivity again = open(EditActivity.class, reopen(edit, id));
        rows = again.findViewById(R.id.row_container);
        // Changing units to 2 recalculates the total: 2 x 12.00 = 24.00.
        type(field(rows, "units"), "2");
        assertEquals("24.00", field(rows, "total").getText().toString());
        // text that is no number leaves the total as it was
        type(field(rows, "units"), "x");
        assertEquals("24.00", field(rows, "total").getText().toString());
    }

    @Test
    public void headerQrScanFillsTheFieldsOfTheQrFormatAndIsSaved() throws Exception {
        EditActivity edit = open(EditActivity.class, tapNewForm(startHome(), "Quick Check"));
        // quick_check's format is asset|region; a scan with another part count changes nothing
        scan(edit, "TRK-1|N|extra");
        assertEquals("", field(edit.findViewById(R.id.row_container), "asset").getText().toString());
        // Two parts fill asset with TRK-5521 and region with S.
        scan(edit, "TRK-5521|S");
        assertEquals("TRK-5521", field(edit.findViewById(R.id.row_container), "asset").getText().toString());

        click(edit, R.id.save_draft_button);
        FormInstance saved = new FormInstanceDao(edit).get(box(edit, FormListInstance.InspectionBox.DRAFT).get(0).getId());
        assertEquals("TRK-5521", saved.getFieldValue("asset"));
        // Region was filled only by the scan, so this shows the scanned values are saved, not just
        // shown.
        assertEquals("S", saved.getFieldValue("region"));
    }

    /** Taps the header scan; the test plays the scanner app, which returns the text. */
    private static void scan(EditActivity edit, String text) {
        // The click starts the scanner for a result; the test takes that intent and answers it
        // with RESULT_OK and the text in the SCAN_RESULT extra.
        click(edit, R.id.header_icon_qr_scan);
        Intent scanner = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        idle();
    }
}
