/*
 * Shows a signature area on a form and reports the saved signature image's file name as the field
 * value. The user draws either directly on the view or, in full-screen capture mode, on a separate
 * capture screen. bindField wires the views, registers two broadcast receivers on the activity and
 * loads any stored image, and cleanup must later unregister those receivers. The capture screen
 * gets a fresh file path, and its update broadcast, matched on that path, reloads the image and
 * marks it updated. The clear button's confirmation answers through a dismiss broadcast matched on
 * a random request id. getDisplayedValue writes an updated drawing to a capture file.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.image.DrawableView;
import com.beardedhen.formhatcher.form.image.ImageEditView;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.ui.SignatureCaptureActivity;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * UI widget which shows a prompt and lines for a user to sign their
 * name.
 * When full screen capture is enabled, touching the component opens
 * a separate screen where the user signs their name.
 */
public class SignatureField extends FormComponentView<SignaturePanel> {

    /**
     * Size bounds passed to ImageEditView.save when getDisplayedValue writes the drawing out.
     */
    public static final int MAX_IMAGE_WIDTH = 600;
    public static final int MAX_IMAGE_HEIGHT = 300;

    /**
     * Absolute path of the file made for the latest full-screen capture; update broadcasts naming
     * any other path are ignored.
     */
    private String signatureFilename;
    /**
     * File that this session's drawing is written to; created on the first save, reused after, and
     * preferred over imageFile as the value.
     */
    private File captureFile;
    /**
     * Stored signature resolved from the persisted field value; null when nothing was stored or
     * after a confirmed clear.
     */
    private File imageFile;
    private ImageEditView signatureImage;

    private SignatureField.DismissedReceiver dismissReceiver;
    private SignatureField.UpdatedReceiver updateReceiver;
    /**
     * Random id of the latest clear confirmation; dismiss broadcasts carrying any other id are
     * ignored, so another field's dialog cannot clear this one.
     */
    private String dialogRequestId;
    /**
     * True when the resource flag or the component's expand flag is set; the inline view then
     * takes no touch drawing.
     */
    private boolean fullScreenCapture;

    public SignatureField(final FragmentActivity activity,
                          SignaturePanel component,
                          FormInstance formInstance,
                          GuidanceListener guidanceListener) {

        super(activity, component, formInstance, guidanceListener, null);
    }

    @Override
    public int getLayoutId() {
        // Both layouts must provide the container, clear button and image views that bindField
        // looks up.
        return (component.isVerticalOrientation()) ? R.layout.signature_field_vertical : R.layout.signature_field_horizontal;
    }

    @Override
    public void bindField(boolean isEditable, ComponentValueField persistedValue) {

        super.bindField(isEditable, persistedValue);
        ViewGroup signatureFieldContainer = (ViewGroup) findViewById(R.id.signature_field_container);
        FontAwesomeText clearButton = (FontAwesomeText) findViewById(R.id.signature_clear);
        signatureImage = (ImageEditView) findViewById(R.id.signature_image);

        // Registered on the activity rather than this view, so cleanup must unregister them
        // through the same activity.
        dismissReceiver = new SignatureField.DismissedReceiver();
        activity.registerReceiver(dismissReceiver, new IntentFilter(IntentKeys.ACTION_MESSAGE_DIALOG_DISMISSED));

        updateReceiver = new SignatureField.UpdatedReceiver();
        activity.registerReceiver(updateReceiver, new IntentFilter(IntentKeys.ACTION_SIGNATURE_UPDATED));

        fullScreenCapture =
                getContext().getResources().getBoolean(R.bool.signature_full_screen_capture) ||
                component.isExpandForInput();


        // if full screen capture mode, show appropriate prompt and set click
        // listener to show Signature Capture Activity
        if (fullScreenCapture) {
            // In this mode drawing happens only on the capture screen, so the inline view just
            // shows the result and takes clicks.
            signatureImage.disableTouchEvents();
            signatureImage.setPromptText(getContext().getString(R.string.signature_prompt_touch_to_sign));
            signatureImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // setFocusable alone does not let a view take focus in touch mode;
                    // setFocusableInTouchMode lets requestFocus succeed after a tap.
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();

                    try {
                        // A new form file is made on each tap and its path is remembered, so only
                        // the broadcast for this capture updates the image. If creating it fails,
                        // an error dialog is shown and no screen opens.
                        File file = FormFiles.createNewFormFile(getContext(), FormFiles.PNG_EXTENSION, instance);
                        signatureFilename = file.getAbsolutePath();

                        Intent captureIntent = new Intent(getContext(), SignatureCaptureActivity.class);
                        captureIntent.putExtra(IntentKeys.EXTRA_SIGNATURE_FILENAME, signatureFilename);

                        // The overlay label is optional; the extra is left out when the component
                        // has none.
                        if (component.getOverlayLabel() != null) {
                            captureIntent.putExtra(IntentKeys.EXTRA_SIGNATURE_OVERLAY_LABEL, component.getOverlayLabel());
                        }

                        getContext().startActivity(captureIntent);

                    } catch (IOException e) {
                        DialogHelper.showDialog(activity, R.string.signature_create_erorr, R.string.general_close);
                    }
                }
            });
        } else {
            // Inline mode: the user draws directly on the view.
            signatureImage.setPromptText(getContext().getString(R.string.signature_prompt_sign_here));
        }

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new id on each tap ties the dismiss broadcast to the dialog opened here.
                dialogRequestId = UUID.randomUUID().toString();

                DialogHelper.showDialog(
                        activity,
                        dialogRequestId,
                        R.string.signature_delete_confirmation_prompt,
                        R.string.general_clear,
                        R.string.general_keep);
            }
        });

        // set label text
        labelView.setText(component.getLabel());

        // load existing image
        signatureImage.setWidth(DrawableView.StrokeWidth.THIN);
        // The persisted value holds only a file name, resolved against the form instance's files;
        // an empty or null value leaves the image blank with its prompt.
        String filename = persistedValue.getFieldValue();
        if (!TextUtils.isEmpty(filename)) {
            imageFile = FormFiles.getFormFile(activity, instance, filename);

            signatureImage.setImage(imageFile.getAbsolutePath());
        }

        applyStyles(this, signatureImage, signatureFieldContainer, component);
    }

    /**
     * Entering edit mode while both a new capture and an old image exist deletes the old image
     * file, leaving the capture as the value; entering read-only mode deletes the capture file.
     */
    @Override
    public void setEditable(boolean isEditable) {

        if (isEditable) {
            if (captureFile != null && imageFile != null) {
                imageFile.delete();
            }
        } else {
            if (captureFile != null) {
                captureFile.delete();
            }
        }
    }

    /**
     * The null checks and resets mean a second call does nothing.
     */
    @Override
    public void cleanup() {

        if (dismissReceiver != null) {
            activity.unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }

        if (updateReceiver != null) {
            activity.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
    }

    @Override
    public String getDisplayedValue() {

        // Returns only the file name, or "" when there is no signature. An updated drawing is
        // written to the same captureFile on every call. After a write error the capture file is
        // dropped, so the stored signature's name, if any, is returned.
        String result = "";
        // When the view reports no update, nothing is written and the existing file names decide
        // the result.
        if (signatureImage.isUpdated()) {
            try {
                if (captureFile == null) {
                    captureFile = FormFiles.createNewFormFile(activity, FormFiles.PNG_EXTENSION, instance);
                }

                FileOutputStream fileOutputStream = new FileOutputStream(captureFile);
                // The finally closes the stream even if save throws; the exception then reaches
                // the catch below.
                try {
                    signatureImage.save(fileOutputStream, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, false);
                } finally {
                    fileOutputStream.close();
                }

            } catch (Exception e) {
                Log.e(LogTags.logTag, "Failed to save signature", e);
                captureFile = null;
            }
        }

        // Example: a stored a.png and an updated drawing saved to b.png give b.png; with no
        // drawing the result is a.png; after a confirmed clear both files are null and the result
        // is an empty string.
        if (captureFile != null) {
            result = captureFile.getName();
        } else if (imageFile != null) {
            result = imageFile.getName();
        }

        return result;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        if (!hasFocus && component.getOverlayLabel() != null) {
        }
        super.onFocusChange(view, hasFocus);
    }

    /**
     * Only a file name equal to signatureFilename reloads the image, and marking it updated makes
     * the next getDisplayedValue write it into captureFile.
     */
    private class UpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String filename = intent.getStringExtra(IntentKeys.EXTRA_SIGNATURE_FILENAME);
            if (filename != null && filename.equals(signatureFilename)) {
                signatureImage.setImage(signatureFilename);
                signatureImage.markUpdated();
            }
        }
    }

    /**
     * Clears only when the dismiss broadcast reports success and carries this field's latest
     * dialog id. Dropping both files makes getDisplayedValue return an empty string; the files on
     * disk are not deleted here.
     */
    private class DismissedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String requestId = intent.getStringExtra(IntentKeys.EXTRA_MESSAGE_DIALOG_ID);
            boolean result = intent.getBooleanExtra(IntentKeys.EXTRA_MESSAGE_SUCCESS, false);
            if (result && dialogRequestId != null && dialogRequestId.equals(requestId)) {
                captureFile = null;
                imageFile = null;
                signatureImage.clear();
            }
        }
    }

}
