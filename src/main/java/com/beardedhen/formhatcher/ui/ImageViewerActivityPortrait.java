/*
 * Lets the user draw on or crop an image file passed in the launching intent, then writes the
 * result back to that same file. onCreate reads the extras, loads the existing image unless a new
 * sketch was asked for, and restores the last pen colour and size from AppSettings. It also wires
 * the toolbar buttons to the edit view. Confirm saves on a background task only when the view
 * reports edits, then broadcasts the request id so the caller can reload. Cancel asks before
 * discarding edits and learns the answer through a dialog-dismissed broadcast, while the cropping
 * flag changes both the toolbar and what the two bottom buttons do.
 */
package com.beardedhen.formhatcher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.beardedhen.common.util.FileUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.image.CropImageEditView;
import com.beardedhen.formhatcher.form.image.DrawableView;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;
import com.beardedhen.formhatcher.ui.dialog.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class ImageViewerActivityPortrait extends FragmentActivity {

    /**
     * Intent extra keys read in onCreate; the request id is only echoed back in the image-updated
     * broadcast so the receiver can match it to its request.
     */
    public static final String EXTRA_REQUEST_ID = "com.beardedhen.formhatcher.dialog.EXTRA_REQUEST_ID";
    public static final String EXTRA_IMAGE_FILE = "com.beardedhen.formhatcher.dialog.EXTRA_IMAGE_FILE";
    public static final String EXTRA_IMAGE_SIZE = "com.beardedhen.formhatcher.dialog.EXTRA_IMAGE_SIZE";
    public static final String EXTRA_IS_NEW_SKETCH = "com.beardedhen.formhatcher.dialog.EXTRA_IS_NEW_SKETCH";
    public static final String EXTRA_IS_CROPPING_ALLOWED = "com.beardedhen.formhatcher.dialog.EXTRA_IS_CROPPING_ALLOWED";

    /**
     * Fallback for a missing size extra; it is passed unchanged to save as both width and height.
     */
    private static final int NO_VALUE = -1;
    /**
     * Colour resources indexed by the stored pen colour setting; the stored value is a position in
     * this array, so reordering it changes what saved settings mean.
     */
    private static final int[] PEN_COLOURS = {
            R.color.pen_red,
            R.color.pen_blue,
            R.color.pen_green,
            R.color.black,
            R.color.white,
    };

    private String requestId;
    private File imageFile;
    private int imageSize;
    private boolean isNewSketch;

    private CropImageEditView cropView;
    private FontAwesomeText penColourButton, penSizeButton, cropButton, undoButton, redoButton;
    private Button confirmButton, cancelButton;

    private ProgressDialog progressDialog;
    private DialogDismissedReceiver dismissReceiver;
    /**
     * Random id of the discard dialog currently shown; the dismiss receiver finishes only when a
     * positive result carries this id.
     */
    private String discardDialogId;
    /**
     * True while the edit view is in crop mode; the cancel button reads it, and save receives it
     * along with the size.
     */
    private boolean cropping = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer_dialog);

        requestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
        imageFile = (File) getIntent().getSerializableExtra(EXTRA_IMAGE_FILE);
        isNewSketch = getIntent().getBooleanExtra(EXTRA_IS_NEW_SKETCH, false);
        imageSize = getIntent().getIntExtra(EXTRA_IMAGE_SIZE, NO_VALUE);

        boolean cropAllowed = getIntent().getBooleanExtra(EXTRA_IS_CROPPING_ALLOWED, false);

        cropView = (CropImageEditView) findViewById(R.id.photo_viewer_image);
        // Keeps the undo and redo buttons' enabled state in step with the edit view's history.
        cropView.addUndoListener(new DrawableView.UndoListener() {
            @Override
            public void onUndoEnabledChange(boolean enabled) {
                undoButton.setEnabled(enabled);
            }

            @Override
            public void onRedoEnabledChange(boolean enabled) {
                redoButton.setEnabled(enabled);
            }
        });

        // A new sketch starts blank even if the file exists; otherwise the file is loaded only
        // when it is present.
        if (!isNewSketch && !FileUtils.isMissing(imageFile)) {
            cropView.setImage(imageFile.getAbsolutePath());
        }

        confirmButton = (Button) findViewById(R.id.photo_viewer_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is written when there were no edits; the activity just closes.
                if (cropView.isUpdated()) {
                    progressDialog = ProgressDialog.show(ImageViewerActivityPortrait.this, R.string.photo_save_prompt);
                    new SaveImageTask().execute();
                } else {
                    finish();
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.photo_viewer_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In crop mode, cancel only leaves crop mode; outside it, unsaved edits need
                // confirmation before closing.
                if (!cropping) {
                    if (cropView.isUpdated()) {
                        // A fresh id per dialog stops a dismissal of some other dialog, or of an
                        // earlier one, from closing this screen.
                        discardDialogId = UUID.randomUUID().toString();

                        DialogHelper.showDialog(ImageViewerActivityPortrait.this, discardDialogId,
                                R.string.sketch_discard,
                                R.string.general_discard,
                                R.string.general_keep);
                    } else {
                        finish();
                    }
                } else {
                    toggleCropMode();
                }
            }
        });

        undoButton = (FontAwesomeText) findViewById(R.id.photo_viewer_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.undo();
            }
        });

        redoButton = (FontAwesomeText) findViewById(R.id.photo_viewer_redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.redo();
            }
        });

        // A stored index outside the array falls back to the first colour, e.g. a stored 7 with
        // five colours gives 0.
        int penColourIndex = AppSettings.getPenColour(this);
        if (penColourIndex < 0 || penColourIndex >= PEN_COLOURS.length) {
            penColourIndex = 0;
        }
        int colour = getResources().getColor(PEN_COLOURS[penColourIndex]);

        penColourButton = (FontAwesomeText) findViewById(R.id.photo_viewer_pen_colour);
        // The tag carries the current colour index so cyclePenColour and cyclePenSize can read it
        // later.
        penColourButton.setTag(penColourIndex);
        penColourButton.setTextColor(colour);
        cropView.setColour(colour);
        penColourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cyclePenColour((FontAwesomeText) view);
            }
        });

        penSizeButton = (FontAwesomeText) findViewById(R.id.photo_viewer_pen_size);
        // The size button is drawn in the pen colour too, so it shows both the size and the
        // colour.
        penSizeButton.setTextColor(colour);

        int storedPenSize = AppSettings.getPenSize(this);

        int penSizeIndex = 0;
        // Same range check as the colour: an out-of-range stored size falls back to index 0,
        // SMALL.
        if (storedPenSize >= 0 && storedPenSize < PenSize.values().length) {
            penSizeIndex = storedPenSize;
        }
        penSizeButton.setTag(penSizeIndex);

        PenSize size = PenSize.values()[penSizeIndex];

        penSizeButton.setTextSize(getResources().getDimension(size.getSizeResId()));
        cropView.setWidth(size.getStrokeWidth());
        penSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cyclePenSize((FontAwesomeText) view);
            }
        });

        cropButton = (FontAwesomeText) findViewById(R.id.photo_viewer_crop);

        // When cropping is not allowed the button is removed from the layout, so crop mode can
        // never be entered.
        if (cropAllowed) {
            cropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCropMode();
                }
            });
        } else {
            cropButton.setVisibility(View.GONE);
        }

        // Registered here and unregistered in onDestroy, so it listens for the activity's whole
        // lifetime.
        dismissReceiver = new DialogDismissedReceiver();
        registerReceiver(dismissReceiver, new IntentFilter(IntentKeys.ACTION_MESSAGE_DIALOG_DISMISSED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dismissReceiver != null) {
            unregisterReceiver(dismissReceiver);
            // Cleared after unregistering so the receiver is not unregistered a second time.
            dismissReceiver = null;
        }
    }

    private class DialogDismissedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String dialogId = intent.getStringExtra(IntentKeys.EXTRA_MESSAGE_DIALOG_ID);
            boolean positive = intent.getBooleanExtra(IntentKeys.EXTRA_MESSAGE_SUCCESS, false);

            // A negative answer (keep) or a dismissal of any other dialog leaves the editor open.
            if (positive && dialogId.equals(discardDialogId)) {
                finish();
            }
        }
    }

    /**
     * Set the colour of the pen, and change the size button to this colour
     */
    private void cyclePenColour(FontAwesomeText button) {
        // Advances through PEN_COLOURS and wraps: with five colours, index 4 goes to (4+1)%5 = 0.
        // The new index is kept in the tag and in AppSettings so it is used next time.
        int colourIndex = (int) button.getTag();
        int nextColour = (colourIndex + 1) % PEN_COLOURS.length;
        int colour = getResources().getColor(PEN_COLOURS[nextColour]);
        button.setTextColor(colour);
        button.setTag(nextColour);

        penSizeButton.setTextColor(colour);

        cropView.setColour(colour);
        AppSettings.setPenColour(this, nextColour);
    }

    private void cyclePenSize(FontAwesomeText button) {
        // Steps to the next PenSize, wrapping from EXTRA_LARGE back to SMALL, then updates the
        // button's text size, its tag, the stroke width and the stored setting.
        int sizeIndex = (int) button.getTag();
        PenSize next = PenSize.next(PenSize.values()[sizeIndex]);
        button.setTextSize(getResources().getDimension(next.getSizeResId()));
        button.setTag(next.ordinal());

        // the colour button's tag holds the colour index in use, with onCreate's fallback applied
        int colourIndex = (int) penColourButton.getTag();
        button.setTextColor(getResources().getColor(PEN_COLOURS[colourIndex]));

        cropView.setWidth(next.getStrokeWidth());

        AppSettings.setPenSize(this, next.ordinal());
    }

    /**
     * Flips crop mode on the edit view and swaps the toolbar. The drawing controls are hidden with
     * INVISIBLE so they keep their layout space, and the bottom buttons read crop/cancel instead
     * of save/discard. A second call restores the original state.
     */
    private void toggleCropMode() {
        cropping = !cropping;
        cropView.setCroppingMode(cropping);

        int vis = cropping ? View.INVISIBLE : View.VISIBLE;
        penColourButton.setVisibility(vis);
        penSizeButton.setVisibility(vis);

        undoButton.setVisibility(vis);
        redoButton.setVisibility(vis);

        int saveOrCrop = cropping ? R.string.image_crop : R.string.general_save;
        int discardOrCancel = cropping ? R.string.general_cancel : R.string.general_discard;
        confirmButton.setText(saveOrCrop);
        cancelButton.setText(discardOrCancel);
    }

    public interface DialogCallback {
        void onCallback();
    }

    /**
     * Writes the edited image over the original file off the main thread; any exception is logged
     * and reported as false.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                // The same imageSize value goes in as both width and height, so it is -1 for each
                // when the extra was absent.
                cropView.save(outputStream, imageSize, imageSize, cropping);
            } catch (Exception e) {
                Log.e("AppLog", "Failed to save photo", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Either way the activity closes; only a successful save broadcasts
            // ACTION_IMAGE_UPDATED with the request id.
            progressDialog.dismiss();

            if (result == true) {
                Intent broadcastIntent = new Intent(IntentKeys.ACTION_IMAGE_UPDATED);
                broadcastIntent.putExtra(IntentKeys.EXTRA_IMAGE_REQUEST_ID, requestId);
                sendBroadcast(broadcastIntent);
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Pairs each drawing stroke width with the dimension used for the size button's icon;
     * AppSettings stores the ordinal.
     */
    enum PenSize {
        SMALL(DrawableView.StrokeWidth.THIN, R.dimen.pen_size_small),
        MEDIUM(DrawableView.StrokeWidth.MEDIUM, R.dimen.pen_size_medium),
        LARGE(DrawableView.StrokeWidth.NORMAL, R.dimen.pen_size_large),
        EXTRA_LARGE(DrawableView.StrokeWidth.THICK, R.dimen.pen_size_extra_large);

        private DrawableView.StrokeWidth strokeWidth;
        private int sizeResId;

        PenSize(DrawableView.StrokeWidth strokeWidth, int sizeResId) {
            this.strokeWidth = strokeWidth;
            this.sizeResId = sizeResId;
        }

        public static PenSize next(PenSize penSize) {
            // Wraps around: EXTRA_LARGE has ordinal 3, and (3+1)%4 = 0 gives SMALL.
            int next = (penSize.ordinal() + 1) % values().length;
            return PenSize.values()[next];
        }

        public DrawableView.StrokeWidth getStrokeWidth() {
            return strokeWidth;
        }

        public int getSizeResId() {
            return sizeResId;
        }
    }
}
