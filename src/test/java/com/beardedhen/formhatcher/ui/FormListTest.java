/*
 * Tests the drafts list on the home screen using the helpers of EditFormTest: opening a row for
 * editing, row recycling, sorting, search filtering, and selecting and deleting records from the
 * list and from the edit screen. Before each test, two drafts, PUMP-1 and VALVE-2, are saved
 * through the edit screen; then a fresh home screen is started and its drafts tab selected. Rows
 * are built on demand from the list's adapter, so each helper reads the current list state rather
 * than holding on to views.
 */
package com.beardedhen.formhatcher.ui;

import static com.beardedhen.formhatcher.ui.EditFormTest.box;
import static com.beardedhen.formhatcher.ui.EditFormTest.click;
import static com.beardedhen.formhatcher.ui.EditFormTest.field;
import static com.beardedhen.formhatcher.ui.EditFormTest.idle;
import static com.beardedhen.formhatcher.ui.EditFormTest.open;
import static com.beardedhen.formhatcher.ui.EditFormTest.startHome;
import static com.beardedhen.formhatcher.ui.EditFormTest.tapNewForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.db.FormListInstance.InspectionBox;
import com.beardedhen.formhatcher.form.FormManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Records on the drafts list: opened from a row and edited, searched, sorted, selected and
 * deleted, also from the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FormListTest {

    /**
     * Replaced whenever a test restarts the home screen, so the helpers always read the current
     * one.
     */
    private HomeActivity home;

    @Before
    public void twoDrafts() {
        // AsyncTasks must run inline before the drafts are saved, so this comes first.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        home = startHome();
        for (String asset : new String[] {"PUMP-1", "VALVE-2"}) {
            EditActivity edit = open(EditActivity.class, tapNewForm(home, "Quick Check"));
            field(edit.findViewById(R.id.row_container), "asset").setText(asset);
            click(edit, R.id.save_draft_button);
        }
        // The home screen is restarted so the list loads both saved drafts.
        home = startHome();
        home.findViewById(R.id.home_tab_draft).performClick();
        idle();
    }

    private ListView draftList() {
        // The drafts page's fragment is found by a tag made of a fixed prefix followed by
        // draftPosition, and its record_list is the list under test.
        View page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:2131034149:" + home.draftPosition).getView();
        return (ListView) page.findViewById(R.id.record_list);
    }

    private View row(int position) {
        // Builds a new row view for the position, with no view to recycle.
        ListView list = draftList();
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position) {
        return text(row(position), R.id.listing_field_1);
    }

    /**
     * Finds a row by the asset shown in its first listing field. It throws when no row shows that
     * asset, so calling it works as an assertion.
     */
    private int rowOf(String asset) {
        for (int i = 0; i < draftList().getAdapter().getCount(); i++) {
            if (asset.equals(rowText(i))) {
                return i;
            }
        }
        throw new AssertionError("no row " + asset);
    }

    /**
     * Presses the positive button of the latest dialog, then idles so the confirmed action
     * completes.
     */
    private static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.message_positive_button).performClick();
        idle();
    }

    @After
    public void closeDatabase() {
        TestDatabase.close();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recycledRowShowsOnlyItsOwnRecordsValues() throws Exception {
        // a draft that holds none of the second and third listing fields (date, total)
        FormInstance bare = new FormInstance(home, InputHoundApplication.getInstance().loadAppFormDefinition("quick_check"));
        bare.addField(new FormField("asset", "BARE-3"));
        new FormManager(home).createForm(bare);
        home = startHome();
        home.findViewById(R.id.home_tab_draft).performClick();
        idle();

        ListView list = draftList();
        View row = list.getAdapter().getView(rowOf("PUMP-1"), null, list);
        // PUMP-1 shows 10.00 in its third listing field.
        assertEquals("10.00", text(row, R.id.listing_field_3));
        // The PUMP-1 row view is passed back as the view to recycle for BARE-3. BARE-3 holds
        // neither the second nor the third field, so both must be cleared to empty rather than
        // keep PUMP-1's values.
        row = list.getAdapter().getView(rowOf("BARE-3"), row, list);
        assertEquals("BARE-3", text(row, R.id.listing_field_1));
        assertEquals("", text(row, R.id.listing_field_2));
        assertEquals("", text(row, R.id.listing_field_3));
    }

    @Test
    public void draftOpenedFromItsRowIsEditedAndSaved() throws Exception {
        // Tapping the row container starts the edit screen with the record's instance id.
        row(rowOf("PUMP-1")).findViewById(R.id.record_list_row_container).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertTrue(intent.hasExtra(EditBaseActivity.EXTRA_FORM_INSTANCE_ID));

        EditActivity edit = open(EditActivity.class, intent);
        EditText asset = field(edit.findViewById(R.id.row_container), "asset");
        assertEquals("PUMP-1", asset.getText().toString());
        asset.setText("PUMP-9");
        click(edit, R.id.save_draft_button);

        // There are still two drafts, so the save updated the record instead of adding one.
        assertEquals(2, box(edit, InspectionBox.DRAFT).size());
        home = startHome();
        home.findViewById(R.id.home_tab_draft).performClick();
        idle();
        // Throws if no row shows the new asset.
        rowOf("PUMP-9");
    }

    @Test
    public void recordsAreSearchedSortedSelectedAndDeletedAfterConfirmation() throws Exception {
        View page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:2131034149:" + home.draftPosition).getView();

        // sorting: the alphabetical button steps the order
        String first = rowText(0);
        // Rows are rebuilt from the adapter after the click, so a different first row shows that
        // the order changed.
        page.findViewById(R.id.button_sort_forms_alphabetical).performClick();
        assertTrue(!first.equals(rowText(0)));

        // search: three characters filter the rows
        ((EditText) page.findViewById(R.id.search_filter)).setText("VAL");
        // The filter is given time to apply: the looper is advanced 500 ms, then the loop idles up
        // to 50 times, 20 ms apart, until one row remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 50 && draftList().getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, draftList().getAdapter().getCount());
        assertEquals("VALVE-2", rowText(0));

        // select the row; delete asks first, then removes it
        assertTrue(!home.findViewById(R.id.header_icon_delete).isEnabled());
        ((CheckBox) row(0).findViewById(R.id.selector_checkbox)).setChecked(true);
        // Checking a row's box enables Delete in the header.
        assertTrue(home.findViewById(R.id.header_icon_delete).isEnabled());
        // swiping to the sent list takes Delete's state from that list, and back again
        ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        // Moving to the outbox page, which has nothing selected, disables Delete; moving back
        // restores it from the draft list's selection.
        pager.setCurrentItem(home.outboxPosition, false);
        assertTrue(!home.findViewById(R.id.header_icon_delete).isEnabled());
        pager.setCurrentItem(home.draftPosition, false);
        assertTrue(home.findViewById(R.id.header_icon_delete).isEnabled());
        click(home, R.id.header_icon_delete);
        // At first, Delete only asks; the record is still stored until the dialog is confirmed.
        assertEquals(2, box(home, InspectionBox.DRAFT).size());
        confirmLatestDialog();
        assertEquals(1, box(home, InspectionBox.DRAFT).size());
    }

    @Test
    public void recordIsDeletedFromTheEditScreen() throws Exception {
        row(0).findViewById(R.id.record_list_row_container).performClick();
        EditActivity edit = open(EditActivity.class, shadowOf(home).getNextStartedActivityForResult().intent);
        // The delete icon is shown for a record opened from its row.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.header_icon_delete).getVisibility());
        click(edit, R.id.header_icon_delete);
        confirmLatestDialog();
        // Confirming deletes the record and closes the edit screen, leaving one draft.
        assertTrue(edit.isFinishing());
        assertEquals(1, box(edit, InspectionBox.DRAFT).size());
    }
}
