/*
 * Drives the lite build's purchase gates through the real views, starting from HomeActivity under
 * Robolectric. The unlock dialog lists three products and a commit leaves them unpaid, a locked
 * form shows its lock and will not open, and CSV export is refused. PDF export carries the
 * watermark until test purchases are given. Results are read from started intents, the latest
 * dialog or the exported file. Background work is waited for with await, which idles the main
 * looper between checks.
 */
package com.beardedhen.formhatcher.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.export.ExportType;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.ui.HomeActivity;
import com.inapp.billing.util.BillingHelper;
import com.lowagie.text.pdf.PdfReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The lite build's purchase gates, from the launcher, with the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LitePurchaseTest {

    /**
     * Text the grid cell's plus-icon view is expected to show for a form that needs a purchase.
     */
    private static final String LOCK_GLYPH = "\u2298";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Skips, rather than fails, every test when the app under test is not the lite build.
        assumeTrue(AppSettings.isLiteBuild(app));
    }

    @After
    public void tearDown() {
        // Removes purchases given with givePurchaseForTest so the next test starts unpaid.
        BillingHelper.clearPurchasesForTest();
        TestDatabase.close();
    }

    @Test
    public void purchaseItemOffersTheThreeProductsAndCommitEndsUnpaid() {
        HomeActivity home = startHome();
        ViewGroup rows = openUnlockDialog(home);
        // Each child row holds one product's checkbox, so the child count is the number of
        // products offered.
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            checkBox(rows, i).setChecked(true);
        }
        // The commit runs with every box ticked, yet no product may end up PURCHASED afterwards.
        unlockDialog(home).getDialog().findViewById(R.id.commit_button).performClick();
        idle();

        for (Product product : Product.values()) {
            assertNotEquals(PurchaseState.PURCHASED, AppSettings.getPurchaseStatus(app, product));
        }
        // Reopening the dialog builds the list again from the stored states. A product left unpaid
        // comes back unticked and still selectable.
        rows = openUnlockDialog(home);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertFalse(checkBox(rows, i).isChecked());
            assertTrue(checkBox(rows, i).isEnabled());
        }
    }

    @Test
    public void untickedProductIsNotBought() {
        HomeActivity home = startHome();
        ViewGroup rows = openUnlockDialog(home);
        checkBox(rows, 0).setChecked(true);
        checkBox(rows, 0).setChecked(false);
        // The commit button follows the ticks, so ticking and then unticking the only selected
        // product leaves it disabled.
        assertFalse(unlockDialog(home).getDialog().findViewById(R.id.commit_button).isEnabled());
    }

    @Test
    public void subscriptionFormIsShownLockedAndDoesNotOpen() {
        HomeActivity home = startHome();
        GridView grid = (GridView) home.findViewById(R.id.compose_grid);
        int position = positionOf(grid, "Site Inspection");
        // getView with a null convertView inflates a fresh cell for the position, so the lock can
        // be read without the grid having been laid out.
        View cell = grid.getAdapter().getView(position, null, grid);
        assertEquals(LOCK_GLYPH, ((TextView) cell.findViewById(R.id.definition_plus_icon)).getText().toString());

        grid.performItemClick(cell, position, position);
        idle();

        assertEquals(app.getString(R.string.in_app_no_custom_forms_product), latestMessage());
        // Null means no activity was started, so the locked form did not open.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void csvExportIsRefusedWithItsMessage() {
        FragmentActivity edit = openForm(startHome(), "Quick Check");
        chooseExport(edit, ExportType.CSV_EXPORT);
        assertEquals(app.getString(R.string.export_purchase_required_for_csv_export), latestMessage());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void pdfExportCarriesTheWatermark() throws Exception {
        FragmentActivity edit = openForm(startHome(), "Quick Check");
        chooseExport(edit, ExportType.PDF_EXPORT);
        // PDF export ends in a share chooser, and the attachment's raw page content must hold the
        // watermark text.
        assertTrue(pageText(awaitAttachment(edit)).contains(app.getString(R.string.pdf_watermark)));
    }

    @Test
    public void testPurchaseRemovesWatermarkAndUnlocksCsvExport() throws Exception {
        // These are given before the home screen starts, so the inventory check that the unlock
        // dialog triggers reports both products as bought.
        BillingHelper.givePurchaseForTest(Product.LITE_REMOVE_WATERMARK.getSku(), 0);
        BillingHelper.givePurchaseForTest(Product.LITE_CSV.getSku(), 0);
        HomeActivity home = startHome();
        openUnlockDialog(home); // the inventory check stores what the store reports
        unlockDialog(home).dismiss();
        idle();

        FragmentActivity edit = openForm(home, "Quick Check");
        chooseExport(edit, ExportType.PDF_EXPORT);
        assertFalse(pageText(awaitAttachment(edit)).contains(app.getString(R.string.pdf_watermark)));

        // the new, unsaved record goes out as it stands on the screen
        field(edit.findViewById(R.id.row_container), "asset", false).setText("LP-7");
        chooseExport(edit, ExportType.CSV_EXPORT);
        // The CSV uses CRLF line ends, so the file splits into a header line and one record line.
        String[] lines = new String(Files.readAllBytes(new File(awaitAttachment(edit).getPath()).toPath()), "UTF-8").split("\r\n");
        assertEquals(2, lines.length);
        // The asset column is found by its header name rather than a fixed index, so the column
        // order may change.
        int asset = Arrays.asList(lines[0].split(",")).indexOf("asset");
        assertTrue(lines[0], asset >= 0);
        // A limit of -1 keeps trailing empty fields, so the index found in the header still lines
        // up when later columns are blank.
        assertEquals("LP-7", lines[1].split(",", -1)[asset]);
    }

    private HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Drains every activity recorded as started, so later getNextStartedActivity calls see
        // only intents caused by the test's own clicks.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the lite build opens its help page at start-up
        }
        return home;
    }

    private ViewGroup openUnlockDialog(HomeActivity home) {
        home.findViewById(R.id.header_icon_in_app_purchase).performClick();
        idle();
        return (ViewGroup) unlockDialog(home).getDialog().findViewById(R.id.unlock_list_container);
    }

    private DialogFragment unlockDialog(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        // The unlock and export dialogs are both shown under this tag. executePendingTransactions
        // runs first so that a dialog just shown can be found.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_MESSAGE");
        assertNotNull(dialog);
        return dialog;
    }

    private static CheckBox checkBox(ViewGroup rows, int index) {
        return (CheckBox) rows.getChildAt(index).findViewById(R.id.checkbox);
    }

    private int positionOf(final GridView grid, final String title) {
        // The grid's adapter fills in the background, so this polls until some cell carries the
        // title. Returning null keeps await waiting.
        return await(new Check<Integer>() {
            public Integer get() {
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    View cell = grid.getAdapter().getView(i, null, grid);
                    if (title.equals(((TextView) cell.findViewById(R.id.definition_name)).getText().toString())) {
                        return i;
                    }
                }
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private FragmentActivity openForm(HomeActivity home, String title) {
        GridView grid = (GridView) home.findViewById(R.id.compose_grid);
        int position = positionOf(grid, title);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
            // The started intent names the form's activity class, and building that class from the
            // same intent starts it as the app would.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return awaitLoaded((FragmentActivity) Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The form loads in the background; its header is wired once it is ready. */
    private static FragmentActivity awaitLoaded(final FragmentActivity edit) {
        return await(new Check<FragmentActivity>() {
            public FragmentActivity get() {
                // The send icon gets its click listener once the form is ready, so that listener
                // is the signal that loading has finished.
                return edit.findViewById(R.id.header_icon_send).hasOnClickListeners() ? edit : null;
            }
        });
    }

    private void chooseExport(FragmentActivity edit, ExportType exportType) {
        edit.findViewById(R.id.header_icon_send).performClick();
        idle();
        RadioGroup choices = (RadioGroup) unlockDialog(edit).getDialog().findViewById(R.id.export_type_selector);
        ((CompoundButton) choices.findViewWithTag(exportType)).setChecked(true);
        idle();
    }

    private Uri awaitAttachment(final FragmentActivity edit) {
        Intent chooser = await(new Check<Intent>() {
            public Intent get() {
                return shadowOf(edit).getNextStartedActivity();
            }
        });
        // The started activity is a chooser wrapping the send intent, and the exported file is the
        // first of its stream URIs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        return uris.get(0);
    }

    /** The text drawn on the first page, as it stands in the page's content stream. */
    private static String pageText(Uri pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            // ISO-8859-1 turns each byte into one char, so text written as plain strings in the
            // content stream can be matched with contains.
            return new String(reader.getPageContent(1), "ISO-8859-1");
        } finally {
            reader.close();
        }
    }

    /** The text box of the field view built for the given data field. */
    private static EditText field(View view, String dataFieldName, boolean inField) {
        Object tag = view.getTag(R.id.FormComponent);
        // Once a view tagged with the wanted FormComponent is reached, inField stays true for its
        // whole subtree, so the first EditText below it is returned.
        inField |= tag instanceof FormComponent && dataFieldName.equals(((FormComponent) tag).getDataFieldName());
        if (inField && view instanceof EditText) {
            return (EditText) view;
        }
        // The search goes depth-first over the children; a view that is not a ViewGroup skips the
        // loop and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), dataFieldName, inField);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks and posted results take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Check<T> {
        T get();
    }

    /** Waits for work of background tasks (definition loading, export) to reach the main thread. */
    private static <T> T await(Check<T> check) {
        // There are at most 600 polls 50 ms apart, roughly 30 seconds plus idle time, before it
        // fails with "timed out".
        for (int i = 0; i < 600; i++) {
            idle();
            T value = check.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
