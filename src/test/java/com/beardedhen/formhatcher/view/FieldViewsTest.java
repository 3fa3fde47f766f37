/*
 * Robolectric tests of single form field views, built from the bundled quick_check definition.
 * buildForm starts a Host activity, fills a FormInstance through FormInstanceBuilder, then has
 * FormBuilder add the views into the host's rows. field() finds a view by its data field name, and
 * stored() commits a view to read the value it would save. Touch helpers send synthetic gestures,
 * size() lays views out at fixed sizes, and native graphics mode makes bitmaps real, so pixels can
 * be checked.
 */
package com.beardedhen.formhatcher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beardedhen.common.graphics.ImageUtils;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.FormListInstanceDao;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.builder.FormBuilder;
import com.beardedhen.formhatcher.form.builder.FormInstanceBuilder;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.image.CropImageEditView;
import com.beardedhen.formhatcher.form.image.ImageEditView;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.ui.EditActivity;
import com.beardedhen.formhatcher.ui.EditBaseActivity;
import com.beardedhen.formhatcher.ui.ImageViewerActivityPortrait;
import com.beardedhen.formhatcher.ui.SignatureCaptureActivity;
import com.beardedhen.formhatcher.ui.rows.FormRowBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Builds the bundled flat form with FormBuilder as EditFragment does, and works each field type
 * through its view (the photo through the edit screen, which starts the camera). The camera,
 * scanner and dialer are other apps; the tests play their part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldViewsTest {

    /** Hosts the form like EditFragment: it hears guidance and revalidation requests. */
    public static class Host extends FragmentActivity implements FormComponentView.GuidanceListener, FormComponentView.FormListener {
        /**
         * Holds the last notes passed to showGuidance; it stays null until a field asks for
         * guidance.
         */
        String guidance;
        /**
         * The vertical container FormBuilder fills, placed in a ScrollView as on the real screen.
         */
        LinearLayout rows;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ScrollView scroll = new ScrollView(this);
            rows = new LinearLayout(this);
            rows.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(rows);
            setContentView(scroll);
        }

        @Override public void showGuidance(String notes) { guidance = notes; }
        /**
         * These callbacks do nothing here, so a change in one field never rebuilds or revalidates
         * the form around it.
         */
        @Override public void revalidate() { }
        @Override public void refresh() { }
        @Override public void onChildFocus(View view) { }
    }

    private Host host;
    private FormInstance instance;
    private FormBuilder builder;

    @Before
    public void buildForm() throws Exception {
        host = Robolectric.buildActivity(Host.class).setup().get();
        AppFormDefinition definition = InputHoundApplication.getInstance().loadAppFormDefinition("quick_check");
        instance = new FormInstance(host, definition);
        // The instance is filled first. FormBuilder then builds views from it into host.rows, with
        // the host as both guidance and form listener.
        new FormInstanceBuilder(host).build(instance, true);
        builder = new FormBuilder(host, instance, host.rows, host, host);
        builder.build(instance, true, null);
        // Runs work the build posted to the main looper, so every test starts from a settled form.
        idle();
    }

    @After
    public void closeDatabase() {
        TestDatabase.close();
    }

    /** Builds the form again, for device features set after the first build. */
    private void rebuild() {
        builder = new FormBuilder(host, instance, host.rows, host, host);
        // Old rows are removed before building again, so no field appears twice and field() finds
        // the new view.
        host.rows.removeAllViews();
        builder.build(instance, true, null);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted broadcasts and view updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FormComponentView<?> field(String name) {
        return find(host.rows, name);
    }

    /**
     * A depth-first search that compares each FormComponentView's tagged FormComponent data field
     * name. It returns the first match before searching that view's own children, and null when
     * nothing matches.
     */
    private static FormComponentView<?> find(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof FormComponentView
                    && name.equals(((FormComponent) child.getTag(R.id.FormComponent)).getDataFieldName())) {
                return (FormComponentView<?>) child;
            }
            if (child instanceof ViewGroup) {
                FormComponentView<?> found = find((ViewGroup) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String stored(FormComponentView<?> view) {
        // Reads the value a field would save, rather than its on-screen text, so display formats
        // don't get in the way; the total below shows "15.00" but stores "15.0".
        return view.commitValue(true).getFieldValue();
    }

    private static void tap(View view) {
        // A tap is a down and an up at (5, 5), 10 ms apart, sharing one down time so the view sees
        // a single gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * A stroke is a down at the first point, a move at the midpoint and an up at the second point,
     * 10 ms apart. A drawing view therefore sees a line through the midpoint, e.g. (20, 20) to
     * (200, 300) passes (110, 160).
     */
    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static Dialog latestDialog() {
        // Fails the test when no dialog was shown or the latest one has already closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Lays the view out at the given size, as its screen would. */
    private static void size(View view, int width, int height) {
        // Measures at exactly the given size and lays out at the origin, so stroke coordinates
        // fall inside a real drawing area.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void writePng(File file, int width, int height, int colour) throws Exception {
        // Makes a bitmap of one colour at the given size and writes it as PNG. PNG is lossless, so
        // the quality value of 100 changes nothing.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    // ---------------------------------------------------------------- text

    @Test
    public void textFieldStoresItsFormatAndRecomputesItsFormula() {
        EditText total = (EditText) field("total").findViewById(R.id.edit_field);
        assertEquals("10.00", total.getText().toString());

        EditText units = (EditText) field("units").findViewById(R.id.edit_field);
        units.requestFocus();
        // Units is focused, changed and then unfocused; after idling, the formula total shows the
        // new result.
        units.setText("6");
        units.clearFocus();
        idle();
        assertEquals("15.00", total.getText().toString());
        // The total shows two decimals but stores "15.0", so the display format is not part of the
        // saved value.
        assertEquals("15.0", stored(field("total")));
        // Tab with no field to the left is taken and changes nothing
        assertTrue(field("units").onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)));
    }

    @Test
    public void barcodeButtonStartsTheScannerAndOnlyItsOwnScanFillsTheField() {
        // The scan button needs a camera and an app answering the SCAN action. Both are faked on
        // the package manager before the rebuild reads them.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
        rebuild();

        View button = field("asset").findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The scanner is started for a result, so the request is read from the started-for-result
        // queue.
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // the scanner app answers; EditBaseActivity passes the code on by broadcast
        Intent scanned = new Intent(IntentKeys.ACTION_BARCODE_SCANNED).putExtra(IntentKeys.EXTRA_BARCODE, "A-123");
        host.sendBroadcast(scanned);
        idle();
        // The field took the scanned code from the broadcast.
        assertEquals("A-123", stored(field("asset")));

        // a later scan meant for another field leaves this one alone
        host.sendBroadcast(new Intent(IntentKeys.ACTION_BARCODE_SCANNED).putExtra(IntentKeys.EXTRA_BARCODE, "OTHER"));
        idle();
        assertEquals("A-123", stored(field("asset")));
    }

    @Test
    public void callAndMapButtonsHandOutTheDialerAndMapsIntents() {
        // The telephony feature enables the call button. A resolve info for the exact directions
        // URI makes the map button's VIEW intent resolvable.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "MapsActivity";
        String directions = "http://maps.google.com/maps?daddr=1%20Station%20Road%2C%20Leeds";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(directions)), maps);
        rebuild();

        field("depotPhone").findViewById(R.id.action_button).performClick();
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialer gets the field's number as a tel: URI; ACTION_DIAL opens the dialer without
        // placing a call.
        assertEquals("tel:01632960000", dial.getDataString());

        field("depotAddress").findViewById(R.id.action_button).performClick();
        Intent map = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent's data equals the directions URI, with the depot address encoded in
        // daddr.
        assertEquals(directions, map.getDataString());
    }

    @Test
    public void guidanceIsShownWhenAFieldIsTouched() {
        View asset = field("asset").findViewById(R.id.edit_field);
        // A tap and then focus, as a real touch gives. The field passes its notes to the host's
        // showGuidance.
        tap(asset);
        asset.requestFocus();
        idle();
        assertEquals("Scan the asset tag or type its number.", host.guidance);
    }

    // ---------------------------------------------------------------- date and time

    @Test
    public void dateIsChosenInThePickerAndCleared() {
        FormComponentView<?> date = field("checkDate");
        EditText text = (EditText) date.findViewById(R.id.edit_field);
        // A tap on the date text opens the picker dialog.
        tap(text);
        Dialog picker = latestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2024, Calendar.MARCH, 5);
        picker.findViewById(R.id.date_time_picker_set).performClick();
        // The field shows the day first but stores the year first, in ISO order.
        assertEquals("05/03/2024", text.getText().toString());
        assertEquals("2024-03-05", stored(date));

        tap(text);
        latestDialog().findViewById(R.id.date_time_picker_clear).performClick();
        assertEquals("", text.getText().toString());
    }

    // ---------------------------------------------------------------- choices

    @Test
    public void dropdownChoiceFiltersItsChildList() {
        Spinner region = (Spinner) field("region").findViewById(R.id.spinner_field);
        // Selecting position 1 stores S, and the depot spinner below is filtered by that choice.
        region.setSelection(1);
        idle();
        assertEquals("S", stored(field("region")));

        Spinner depot = (Spinner) field("depot").findViewById(R.id.spinner_field);
        List<String> depots = new ArrayList<String>();
        for (int i = 0; i < depot.getAdapter().getCount(); i++) {
            depots.add(depot.getAdapter().getItem(i).toString());
        }
        // The depot list must hold that region's depots and none of another's. The list is the
        // assertion message, so a failure shows what was offered.
        assertTrue(depots.toString(), depots.contains("Bristol") && depots.contains("Exeter") && !depots.contains("Leeds"));

        // the error shown is the message given
        field("region").setError("Pick a region");
        // setError on the field lands on the text inside the spinner's selected view.
        TextView shown = (TextView) region.getSelectedView().findViewById(R.id.dropdown_text);
        assertEquals("Pick a region", shown.getError().toString());
    }

    @Test
    public void radioChoiceIsStoredWithItsReportLevelAndHidesARow() {
        FormComponentView<?> status = field("status");
        // The notes row is the field view's parent, since hiding applies to the whole row.
        View notesRow = (View) field("notes").getParent();
        android.widget.RadioGroup group = (android.widget.RadioGroup) status.findViewById(R.id.radio_group);

        ((RadioButton) group.getChildAt(0)).performClick();
        idle();
        assertEquals("pass", stored(status));
        assertEquals(View.GONE, notesRow.getVisibility());

        // Keeps the second button's drawable from before it is checked, so the comparison below
        // shows that checking it changes the drawable.
        android.graphics.drawable.Drawable unchecked = ((RadioButton) group.getChildAt(1)).getButtonDrawable().getCurrent();
        ((RadioButton) group.getChildAt(1)).performClick();
        idle();
        assertTrue(unchecked != ((RadioButton) group.getChildAt(1)).getButtonDrawable().getCurrent());
        assertEquals("fail", stored(status));
        // The fail choice carries the CRITICAL report level with its value.
        assertEquals(ReportLevel.CRITICAL, status.commitValue(true).getReportLevel());
        assertEquals(View.VISIBLE, notesRow.getVisibility());

        // the form's report mask carries the critical bit
        FormRowBuilder validator = new FormRowBuilder();
        // Rows are built again with false, and only the lowest bit of getRowCount is checked.
        validator.buildRows(host, instance, host.rows, false);
        assertEquals(1, validator.getRowCount() & 1);
    }

    @Test
    public void checkBoxMultiSelectAndRatingStoreTheirValues() {
        FormComponentView<?> access = field("accessOk");
        ((CheckBox) access.findViewById(R.id.checkbox)).setChecked(true);
        // A ticked box stores "1".
        assertEquals("1", stored(access));

        FormComponentView<?> hazards = field("hazards");
        hazards.findViewById(R.id.edit_field).performClick();
        Dialog checklist = latestDialog();
        ListView list = (ListView) checklist.findViewById(R.id.checklist);
        // Robolectric's ListView creates no child views until populateItems, so without it
        // getChildAt would return null.
        shadowOf(list).populateItems();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.item_check)).performClick();
        ((CheckBox) list.getChildAt(2).findViewById(R.id.item_check)).performClick();
        checklist.findViewById(R.id.ok_button).performClick();
        // Ticking items 0 and 2 stores their values in list order, joined by "|".
        assertEquals("trip|leak", stored(hazards));

        FormComponentView<?> rating = field("rating");
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(3f);
        // The rating is stored as a float's text, so 3 stars become "3.0".
        assertEquals("3.0", stored(rating));
    }

    @Test
    public void requiredFieldLeftEmptyIsTheFirstInvalidFieldAndShowsTheMessage() {
        FormRowBuilder validator = new FormRowBuilder();
        // With true, buildRows returns the first invalid field. On a new form that is asset, which
        // is required and still empty.
        View invalid = validator.buildRows(host, instance, host.rows, true);
        assertEquals(field("asset"), invalid);
        assertEquals(host.getString(R.string.error_mandatory_field),
                ((EditText) field("asset").findViewById(R.id.edit_field)).getError().toString());
    }

    // ---------------------------------------------------------------- read-only parts

    @Test
    public void freeTextHeadingAndDividerAreShown() {
        List<View> shown = new ArrayList<View>();
        // collect flattens the whole tree, so heading, free text and divider are found at any
        // depth.
        collect(host.rows, shown);
        boolean heading = false, freeText = false, divider = false;
        for (View v : shown) {
            heading |= v instanceof HeadingView && "Quick check".equals(((TextView) v.findViewById(R.id.label)).getText().toString());
            freeText |= v instanceof FreeTextView && ((TextView) v.findViewById(R.id.label)).getText().toString().startsWith("Check the asset");
            divider |= v instanceof DividerView && v.findViewById(R.id.divider) != null;
        }
        assertTrue(heading && freeText && divider);
    }

    /**
     * Adds each child before its own children, so parents come first in the list.
     */
    private static void collect(ViewGroup group, List<View> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(group.getChildAt(i));
            if (group.getChildAt(i) instanceof ViewGroup) {
                collect((ViewGroup) group.getChildAt(i), out);
            }
        }
    }

    // ---------------------------------------------------------------- repeating list

    @Test
    public void rowIsInsertedAndDeletedInARepeatingList() {
        ViewGroup rowList = (ViewGroup) host.rows.findViewById(R.id.row_list_container);
        // The row count before adding, so the add and the delete are each checked against it.
        int rows = rowList.getChildCount();
        ((View) rowList.getParent().getParent()).findViewById(R.id.form_list_add_button).performClick();
        assertEquals(rows + 1, rowList.getChildCount());

        // delete the new last row through its options dialog, confirming
        View lastRow = rowList.getChildAt(rowList.getChildCount() - 1);
        // The receiver must be registered before the dialog closes, or the delete chosen there
        // never reaches the builder.
        registerRowOptionForwarder();
        lastRow.findViewById(R.id.options_button).performClick();
        Dialog options = latestDialog();
        ListView actions = (ListView) options.findViewById(R.id.action_list);
        // The item's position is the DELETE_ROW ordinal, so the action list must be in
        // RowEditOption order.
        shadowOf(actions).performItemClick(FormBuilder.RowEditOption.DELETE_ROW.ordinal());
        // Yes confirms the delete; the row goes only after idle runs the dismiss broadcast.
        options.findViewById(R.id.yes_button).performClick();
        idle();
        assertEquals(rows, rowList.getChildCount());
    }

    /** Plays EditFragment's part: hands the row option chosen in the dialog to the builder. */
    private void registerRowOptionForwarder() {
        // The selected option comes back as an int and is mapped to RowEditOption by ordinal. A
        // missing extra gives -1, which values() cannot index.
        host.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                builder.performRowAction(intent.getStringExtra(IntentKeys.EXTRA_TABLE_ROW_OPTION_DIALOG_ID),
                        FormBuilder.RowEditOption.values()[intent.getIntExtra(IntentKeys.EXTRA_TABLE_ROW_OPTION_SELECTED, -1)]);
            }
        }, new IntentFilter(IntentKeys.ACTION_TABLE_ROW_OPTION_DIALOG_DISMISSED));
    }

    // ---------------------------------------------------------------- images

    @Test
    public void photoIsTakenOpenedDrawnOnCroppedAndSaved() throws Exception {
        // the edit screen of a new Quick Check starts the camera app for a tap on the photo field
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(host, EditActivity.class)
                .putExtra(EditBaseActivity.EXTRA_FORM_LABEL, "quick_check")).setup().get();
        // Lets the edit screen finish building its rows before the photo field is searched for.
        idle();
        FormComponentView<?> photo = find((ViewGroup) edit.findViewById(R.id.row_container), "photo");
        photo.findViewById(R.id.image_container).performClick();
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera app writes the picture to the file it is given and returns
        File photoFile = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePng(photoFile, 300, 400, Color.BLUE);
        // Returns RESULT_OK for the same intent the edit screen started, with no result data.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        // The picture loads in the background and the container is disabled until it finishes.
        // Polling waits up to 100 rounds of 50 ms, about five seconds.
        for (int i = 0; i < 100 && !photo.findViewById(R.id.image_container).isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(((android.widget.ImageView) photo.findViewById(R.id.photo_image)).getDrawable());
        // The field stores the file's name, not its path.
        assertEquals(photoFile.getName(), stored(photo));

        // a second tap opens a copy in the viewer
        photo.findViewById(R.id.image_container).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageViewerActivityPortrait.class.getName(), open.getComponent().getClassName());
        // The viewer works on a copy, and the saved picture is read from this file afterwards.
        File copy = (File) open.getSerializableExtra(ImageViewerActivityPortrait.EXTRA_IMAGE_FILE);

        // Runs the viewer's AsyncTasks on the calling thread, so its save completes within the
        // confirm click.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ImageViewerActivityPortrait viewer = Robolectric.buildActivity(ImageViewerActivityPortrait.class, open).setup().get();
        CropImageEditView image = (CropImageEditView) viewer.findViewById(R.id.photo_viewer_image);
        // The viewer image is laid out at the photo's own 300 by 400, so stroke points land inside
        // it.
        size(image, 300, 400);
        stroke(image, 20, 20, 200, 300);
        assertTrue(image.isUpdated());
        // Undo takes the stroke away, so the image is no longer updated. Redo restores it before
        // the crop and the confirm.
        viewer.findViewById(R.id.photo_viewer_undo).performClick();
        assertFalse(image.isUpdated());
        viewer.findViewById(R.id.photo_viewer_redo).performClick();
        viewer.findViewById(R.id.photo_viewer_crop).performClick();
        viewer.findViewById(R.id.photo_viewer_confirm).performClick();
        idle();

        assertTrue(viewer.isFinishing());
        Bitmap saved = ImageUtils.decodeBitmap(copy.getPath());
        // The crop leaves the saved width at 300.
        assertEquals(300, saved.getWidth());
        // (110, 160) is the stroke's midpoint between (20, 20) and (200, 300), so it must be drawn
        // over. (290, 10) lies far from the line and keeps the photo's blue.
        assertTrue(saved.getPixel(110, 160) != Color.BLUE);
        assertEquals(Color.BLUE, saved.getPixel(290, 10));
        assertEquals(copy.getName(), stored(photo));

        // the record keeps the edited picture
        ((EditText) find((ViewGroup) edit.findViewById(R.id.row_container), "asset").findViewById(R.id.edit_field)).setText("PUMP-9");
        edit.findViewById(R.id.save_draft_button).performClick();
        idle();
        // The draft box holds only this record, which is fetched whole by its list id.
        FormInstance record = new FormInstanceDao(edit).get(new FormListInstanceDao(edit).getAll(FormListInstance.InspectionBox.DRAFT).get(0).getId());
        assertEquals(copy.getName(), record.getFieldValue("photo"));
        // The edited picture file sits among the record's own files.
        assertTrue(FormFiles.getFormFile(edit, record, copy.getName()).isFile());
    }

    @Test
    public void signatureIsDrawnInlineAndCapturedFullScreen() throws Exception {
        FormComponentView<?> signature = field("signature");
        ImageEditView pad = (ImageEditView) signature.findViewById(R.id.signature_image);
        // The pad needs a real size before the stroke is drawn on it.
        size(pad, 400, 150);
        // An untouched pad stores an empty string.
        assertEquals("", stored(signature));
        stroke(pad, 10, 10, 390, 140);
        // Drawing makes the field store a PNG file name.
        String name = stored(signature);
        assertTrue(name.endsWith(".png"));

        // a tap on the expanding signature opens the full screen capture, which writes the file
        // it is given and reports it back to the field
        FormComponentView<?> customer = field("customerSignature");
        customer.findViewById(R.id.signature_image).performClick();
        Intent capture = shadowOf(host).getNextStartedActivity();
        assertEquals(SignatureCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The capture screen is given the path to write the signature to.
        File file = new File(capture.getStringExtra(IntentKeys.EXTRA_SIGNATURE_FILENAME));
        // Nothing is stored until the capture screen reports back.
        assertEquals("", stored(customer));
        SignatureCaptureActivity screen = Robolectric.buildActivity(SignatureCaptureActivity.class, capture).setup().get();
        assertEquals("Customer signature", ((TextView) screen.findViewById(R.id.overlay_label)).getText().toString());
        View sheet = screen.findViewById(R.id.signature_image);
        size(sheet, 800, 400);
        stroke(sheet, 10, 200, 790, 200);
        screen.findViewById(R.id.save_button).performClick();
        idle();
        assertTrue(stored(customer).endsWith(".png"));
        Bitmap saved = ImageUtils.decodeBitmap(file.getPath());
        // The file is 600 by 300 although the sheet was laid out at 800 by 400, so its size does
        // not follow the view's.
        assertEquals(600, saved.getWidth());
        assertEquals(300, saved.getHeight());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clearingASignatureAsksFirst() {
        FormComponentView<?> signature = field("signature");
        ImageEditView pad = (ImageEditView) signature.findViewById(R.id.signature_image);
        size(pad, 400, 150);
        stroke(pad, 10, 10, 390, 140);

        signature.findViewById(R.id.signature_clear).performClick();
        // The negative answer keeps the drawing.
        latestDialog().findViewById(R.id.message_negative_button).performClick();
        idle();
        assertTrue(pad.isUpdated());

        signature.findViewById(R.id.signature_clear).performClick();
        // The positive answer clears the pad and the stored value becomes empty.
        latestDialog().findViewById(R.id.message_positive_button).performClick();
        idle();
        assertFalse(pad.isUpdated());
        assertEquals("", stored(signature));
    }

    @Test
    public void blankSketchOpensAsANewSketchAndIsNotChangedUntilDrawnOn() {
        field("sketch").findViewById(R.id.image_container).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertTrue(open.getBooleanExtra(ImageViewerActivityPortrait.EXTRA_IS_NEW_SKETCH, false));
        assertTrue(open.getBooleanExtra(ImageViewerActivityPortrait.EXTRA_IS_CROPPING_ALLOWED, false));

        // saving an untouched blank sketch stores nothing, whatever crop window an earlier viewer left;
        // stored pen settings out of range fall back to the first size and colour
        AppSettings.setPenSize(host, 9);
        AppSettings.setPenColour(host, 9);
        ImageViewerActivityPortrait viewer = Robolectric.buildActivity(ImageViewerActivityPortrait.class, open).setup().get();
        viewer.findViewById(R.id.photo_viewer_pen_size).performClick();
        // The out-of-range size 9 reads back as 1 after the pen size control is used.
        assertEquals(1, AppSettings.getPenSize(host).intValue());
        CropImageEditView image = (CropImageEditView) viewer.findViewById(R.id.photo_viewer_image);
        size(image, 320, 240);
        // The viewer reports nothing changed before any stroke.
        assertFalse(image.isUpdated());
        viewer.findViewById(R.id.photo_viewer_confirm).performClick();
        idle();
        assertTrue(viewer.isFinishing());
        // An untouched blank sketch stores null, unlike an untouched signature's empty string.
        assertEquals(null, stored(field("sketch")));
    }

    @Test
    public void sketchOnABackgroundShowsItAndOpensItForDrawingWithoutCropping() throws Exception {
        FormComponentView<?> sketch = field("layoutSketch");
        // With a background image the prompt is hidden and the image is shown instead.
        assertEquals(View.GONE, sketch.findViewById(R.id.sketch_prompt).getVisibility());
        assertNotNull(((android.widget.ImageView) sketch.findViewById(R.id.sketch_image)).getDrawable());
        // A sketch with a background already stores a PNG name before any drawing.
        assertTrue(stored(sketch).endsWith(".png"));

        sketch.findViewById(R.id.image_container).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertFalse(open.getBooleanExtra(ImageViewerActivityPortrait.EXTRA_IS_NEW_SKETCH, true));
        assertFalse(open.getBooleanExtra(ImageViewerActivityPortrait.EXTRA_IS_CROPPING_ALLOWED, true));
        // the copy handed to the viewer is the definition's background image
        Bitmap background = ImageUtils.decodeBitmap(((File) open.getSerializableExtra(ImageViewerActivityPortrait.EXTRA_IMAGE_FILE)).getPath());
        // The copy has the background's 160-pixel width and its colour at (5, 5).
        assertEquals(160, background.getWidth());
        assertEquals(0xFFE0E8F0, background.getPixel(5, 5));
    }
}
