/*
 * Shows a sketch thumbnail on a form and, when tapped, opens an image viewer on a working copy of
 * the picture, reporting that copy's file name once it is saved. bindField uses the persisted file
 * name or, failing that, copies the component's predefined image into the form. It also registers
 * two receivers on the context, which cleanup must later unregister. The viewer gets a request id,
 * and the image-updated broadcast carrying that id redraws the thumbnail from the working copy and
 * makes it the saved file. A download broadcast naming the persisted file redraws from the stored
 * image.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.common.graphics.ImageUtils;
import com.beardedhen.common.util.FileUtils;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.SketchPad;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.ui.ImageViewerActivityPortrait;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * UI widget which shows a sketch image.
 * When the user touches the component, an image viewer is opened
 * for drawing on a copy of the image.
 */
public class SketchField extends FormComponentView<SketchPad> {

    /**
     * Stored image: the file named by the persisted value, or a copy of the component's predefined
     * image when nothing was stored.
     */
    private File imageFile;
    /**
     * Set to editFile once the viewer reports a save; when non-null it wins over imageFile as the
     * value.
     */
    private File savedFile;
    /**
     * Working copy given to the viewer; made on the first tap and reused afterwards, so repeated
     * edits build on the same file.
     */
    private File editFile;
    private ImageView sketchImage;
    private TextView promptView;
    private SketchField.ImageUpdatedReceiver imageReceiver;
    private SketchField.DownloadedReceiver downloadReceiver;
    private ViewGroup imageContainer;
    /**
     * Id of the latest viewer launch; update broadcasts with other ids are ignored.
     */
    private String requestId;
    /**
     * Persisted file name, also matched against download broadcasts because setImage shows nothing
     * until the file exists.
     */
    private String downloadName;

    public SketchField(FragmentActivity activity, SketchPad component,
                       FormInstance formInstance, FormComponentView.GuidanceListener guidanceListener) {
        super(activity, component, formInstance, guidanceListener, null);
    }

    @Override
    public void bindField(boolean isEditable, ComponentValueField persistedValue) {
        super.bindField(isEditable, persistedValue);

        sketchImage = (ImageView) findViewById(R.id.sketch_image);
        promptView = (TextView) findViewById(R.id.sketch_prompt);
        imageReceiver = new ImageUpdatedReceiver();
        imageContainer = (ViewGroup) findViewById(R.id.image_container);

        // Registered on the view's context; cleanup unregisters them through the same context.
        getContext().registerReceiver(imageReceiver, new IntentFilter(IntentKeys.ACTION_IMAGE_UPDATED));

        downloadReceiver = new DownloadedReceiver();
        getContext().registerReceiver(downloadReceiver, new IntentFilter(IntentKeys.ACTION_FILE_DOWNLOADED));

        downloadName = persistedValue.getFieldValue();
        // If the file is not on disk yet, setImage does nothing and the download receiver draws it
        // later.
        if (! TextUtils.isEmpty(downloadName)) {
            imageFile = FormFiles.getFormFile(activity, instance, downloadName);

            setImage(imageFile);
        }

        // Runs after the persisted lookup, so the predefined image is copied only when no stored
        // name was found.
        loadExistingImage();

        sketchImage.setOnFocusChangeListener(this);
        imageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {


                setFocusable(true);
                setFocusableInTouchMode(true);
                requestFocus();

                boolean newSketch = false;

                try {
                    // The working copy is made once and seeded from the stored image when there is
                    // one; otherwise it stays as just created.
                    if (editFile == null) {
                        editFile = FormFiles.createNewFormFile(getContext(), FormFiles.PNG_EXTENSION, instance);

                        if (imageFile != null) {
                            FileUtils.copyFile(imageFile, editFile);
                        }
                    }

                    // A working copy reported empty means nothing has been drawn or copied yet, so
                    // the viewer is told this is a new sketch.
                    if (FileUtils.isEmpty(editFile)) {
                        newSketch = true;
                    }

                    if (editFile != null) {
                        requestId = UUID.randomUUID().toString();

                        // Cropping is allowed only for free sketches; for a component with a
                        // predefined image the viewer is told cropping is not allowed.
                        boolean allowCrop = TextUtils.isEmpty(component.getImageFilename());

                        Intent picker = new Intent(getContext(), ImageViewerActivityPortrait.class);
                        picker.putExtra(ImageViewerActivityPortrait.EXTRA_REQUEST_ID, requestId);
                        picker.putExtra(ImageViewerActivityPortrait.EXTRA_IMAGE_FILE, editFile);
                        picker.putExtra(ImageViewerActivityPortrait.EXTRA_IS_CROPPING_ALLOWED, allowCrop);
                        picker.putExtra(ImageViewerActivityPortrait.EXTRA_IS_NEW_SKETCH, newSketch);
                        picker.putExtra(ImageViewerActivityPortrait.EXTRA_IMAGE_SIZE, component.getImageSize());

                        getContext().startActivity(picker);
                    }
                } catch (IOException e) {
                    Log.e(LogTags.logTag, "Failed to create copy of audio file for editing", e);
                    // the next tap makes the working copy again
                    editFile = null;
                }
            }
        });

        applyStyles(this, null, null, component);
    }

    /**
     * On a copy error this only logs, leaving imageFile null and the prompt visible.
     */
    private void loadExistingImage() {

        // if no existing image filename, load pre-defined image
        if (imageFile == null && ! TextUtils.isEmpty(component.getImageFilename())) {
            try {
                imageFile = FormFiles.copyDefinitionToForm(activity, component.getImageFilename(), this.instance);
                setImage(imageFile);
            } catch (IOException e) {
                Log.e(LogTags.logTag, "Failed to read/resize sketch image", e);
            }
        }
    }

    /**
     * Decodes a bitmap scaled to the display container's size in pixels, shows it and hides the
     * prompt; a null or missing file changes nothing.
     */
    private void setImage(File file) {

        Context context = sketchImage.getContext();
        if (file != null && file.exists()) {
            int maxLength = context.getResources().getDimensionPixelSize(R.dimen.display_image_container_size);

            Bitmap bitmap = ImageUtils.decodeScaledBitmap(file.getAbsolutePath(), maxLength, true);
            Log.i(LogTags.logTag, "Sketch thumb width = " + bitmap.getWidth());
            Log.i(LogTags.logTag, "Sketch thumb height = " + bitmap.getHeight());

            sketchImage.setImageBitmap(bitmap);
            sketchImage.invalidate();
            promptView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sketch_field;
    }

    /**
     * Entering edit mode with a saved copy deletes the previous image file; entering read-only
     * mode deletes the saved copy whenever one exists.
     */
    @Override
    public void setEditable(boolean isEditable) {

        if (isEditable) {
            if (savedFile != null && imageFile != null) {
                imageFile.delete();
            }
        } else {
            if (savedFile != null) {
                savedFile.delete();
            }
        }
    }

    /**
     * The null checks and resets mean a second call does nothing.
     */
    @Override
    public void cleanup() {

        if (imageReceiver != null) {
            getContext().unregisterReceiver(imageReceiver);
            imageReceiver = null;
        }

        if (downloadReceiver != null) {
            getContext().unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Returns only the file name, preferring the saved copy over the stored image; returns null,
     * not an empty string, when there is neither.
     */
    @Override
    public String getDisplayedValue() {

        String result = null;
        if (savedFile != null) {
            result = savedFile.getName();
        } else if (imageFile != null) {
            result = imageFile.getName();
        }

        return result;
    }

    /**
     * After matching the latest request id, redraws from the working copy and records it as saved,
     * so getDisplayedValue returns its name.
     */
    private class ImageUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String sentRequestId = intent.getStringExtra(IntentKeys.EXTRA_IMAGE_REQUEST_ID);
                if (sentRequestId != null && sentRequestId.equals(requestId)) {
                    setImage(editFile);
                    savedFile = editFile;
                }
            }
        }
    }

    /**
     * Redraws from imageFile when a download finishes under the persisted name; setImage still
     * skips the file if it is absent.
     */
    private class DownloadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String filename = intent.getStringExtra(IntentKeys.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME);
                if (filename != null && filename.equals(downloadName)) {
                    setImage(imageFile);
                }
            }
        }
    }
}
