/*
 * Shows a photo field in a form and drives capturing, viewing, editing and clearing the image
 * through broadcasts. bindField loads any stored file as a thumbnail, registers four receivers and
 * wires the tap and clear buttons, and cleanup unregisters those receivers. Tapping with no photo
 * broadcasts a take-photo request carrying a new file URI; TakePhotoReceiver accepts only that
 * URI, then resizes and optionally timestamps the file on a background thread before showing it.
 * Tapping an existing photo opens a viewer on a copy, and a matching image-updated reply makes
 * that copy the committed file, which getDisplayedValue prefers over the original.
 */
package com.beardedhen.formhatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.common.graphics.ImageUtils;
import com.beardedhen.common.util.FileUtils;
import com.beardedhen.common.ui.widgets.FontAwesomeText;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.ui.ImageViewerActivityLandscape;
import com.beardedhen.formhatcher.ui.ImageViewerActivityPortrait;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class PhotoFieldView
        extends FormComponentView<PhotoCapture> {

    /**
     * Scale handed to ImageUtils.drawText when stamping a portrait or square image; scaleImage
     * picks landscapeScale instead when the width exceeds the height.
     */
    private static float portraitScale = 0.5f;
    private static float landscapeScale = 0.3f;

    private ViewGroup imageContainer;
    private ViewGroup photoImageContainer;
    private FontAwesomeText clearButton;
    private TextView promptText;
    private ViewGroup scalingPrompt;
    private ImageView photoImage;
    /**
     * URI sent with the latest take-photo request; TakePhotoReceiver ignores results for any other
     * URI, so only this field reacts to its own capture.
     */
    private Uri takePhotoUri;
    /**
     * The original photo, set from the stored value in bindField or from a captured file, and null
     * after a confirmed clear.
     */
    private File photoFile;
    /**
     * Copy handed to the image viewer; it is made on the first tap, reused on later taps, and
     * reset to null by a clear.
     */
    private File viewerImageFile;
    /**
     * Random id sent with each viewer launch, so ImageUpdatedReceiver applies only the reply to
     * the latest one.
     */
    private String imageRequestId;
    /**
     * File name the field held when bound; FileDownloadedReceiver redraws when a download with
     * this name completes.
     */
    private String storedFileName;
    /**
     * Id of the latest clear-confirmation dialog, matched by MessageDialogReceiver.
     */
    private String clearRequestId;

    /**
     * Set to the viewer copy once the viewer reports an update; getDisplayedValue returns its name
     * ahead of photoFile's.
     */
    private File committedFile;

    /**
     * Registered in bindField, then unregistered and nulled in cleanup, so a repeated cleanup call
     * skips receivers it has already removed.
     */
    private TakePhotoReceiver takePhotoReceiver;
    private ImageUpdatedReceiver imageUpdatedReceiver;
    private FileDownloadedReceiver fileDownloadedReceiver;
    private MessageDialogReceiver messageDialogReceiver;

    public PhotoFieldView(android.support.v4.app.FragmentActivity activity, PhotoCapture component, FormInstance instance, GuidanceListener listener) {
        super(activity, component, instance, listener, null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.photo_capture_field;
    }

    @Override
    public void bindField(boolean editable, ComponentValueField field) {
        super.bindField(editable, field);

        photoImage = (ImageView) findViewById(R.id.photo_image);
        photoImageContainer = (ViewGroup) findViewById(R.id.photo_image_container);
        clearButton = (FontAwesomeText) findViewById(R.id.photo_clear);
        promptText = (TextView) findViewById(R.id.photo_prompt);
        scalingPrompt = (ViewGroup) findViewById(R.id.photo_scaling_prompt);
        imageContainer = (ViewGroup) findViewById(R.id.image_container);

        // An empty value means no photo yet, so photoFile stays null and the next tap starts a
        // capture instead of opening the viewer.
        storedFileName = field.getFieldValue();
        if (!TextUtils.isEmpty(storedFileName)) {
            photoFile = FormFiles.getFormFile(activity, instance, storedFileName);
            setImage(photoFile);
        }

        // Each bind registers four new receivers, which cleanup unregisters.
        registerReceivers();

        photoImage.setOnFocusChangeListener(this);
        imageContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setFocusable(true);
                setFocusableInTouchMode(true);
                requestFocus();
                try {
                    if (photoFile != null) {
                        // The viewer works on a copy, so photoFile itself is not handed to the
                        // viewer; the copy becomes committedFile only when the viewer reports an
                        // update.
                        if (viewerImageFile == null) {
                            viewerImageFile = FormFiles.createNewFormFile(getContext(), FormFiles.PNG_EXTENSION, instance);
                            FileUtils.copyFile(photoFile, viewerImageFile); //copy on first viewing
                        }
                        if (null != viewerImageFile) {
                            imageRequestId = UUID.randomUUID().toString();
                            Intent intent;
                            // Chooses the viewer by orientation: a 1600x1200 image opens the
                            // landscape activity, while a square or taller image opens the
                            // portrait activity.
                            if(ImageUtils.getImageWidth(viewerImageFile.getAbsolutePath())
                                    > ImageUtils.getImageHeight(viewerImageFile.getAbsolutePath())){
                                intent = new Intent(getContext(), ImageViewerActivityLandscape.class);
                            }else {
                                intent = new Intent(getContext(), ImageViewerActivityPortrait.class);
                            }
                            // Cropping is allowed only when the component has no timestamp format,
                            // which is the case in which scaleImage draws no timestamp onto the
                            // photo.
                            boolean canCrop = component.getTimestampFormatSpecifier() == null;

                            // The extra keys come from the portrait activity class and are used
                            // for both viewer classes.
                            intent.putExtra(ImageViewerActivityPortrait.EXTRA_REQUEST_ID, imageRequestId);
                            intent.putExtra(ImageViewerActivityPortrait.EXTRA_IMAGE_FILE, viewerImageFile);
                            intent.putExtra(ImageViewerActivityPortrait.EXTRA_IS_CROPPING_ALLOWED, canCrop);
                            intent.putExtra(ImageViewerActivityPortrait.EXTRA_IS_NEW_SKETCH, false);
                            getContext().startActivity(intent);
                        }
                    } else {
                        // With no photo, a capture is requested by broadcast; the URI of a new PNG
                        // form file tells the capturer where to write, and it also identifies the
                        // reply.
                        Intent intent = new Intent(IntentKeys.ACTION_TAKE_PHOTO);
                        takePhotoUri = Uri.fromFile(FormFiles.createNewFormFile(getContext(), FormFiles.PNG_EXTENSION, instance));
                        intent.putExtra(IntentKeys.EXTRA_TAKE_PHOTO_URI, takePhotoUri);
                        getContext().sendBroadcast(intent);
                    }
                } catch (Exception e) {
                }
            }

        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearRequestId = UUID.randomUUID().toString();
                // Nothing is deleted here; the photo is cleared only after the dialog reports
                // success with this id, in MessageDialogReceiver.
                DialogHelper.showDialog(activity, clearRequestId, R.string.photo_delete_confirmation_prompt, R.string.general_clear, R.string.general_keep);
            }
        });

        applyStyles(this, imageContainer, imageContainer, component);
    }

    /**
     * Resizes the photo in place to fit a square of the component's image size at quality 100. If
     * a timestamp format is set, it then draws the current time onto the photo and rewrites the
     * file as JPEG. It runs on the background thread started by TakePhotoReceiver, and an I/O
     * failure propagates to that thread's catch.
     */
    private void scaleImage() throws IOException {
        int dim = component.getImageSize();
        int quality = 100;

        ImageUtils.resizeImageFile(photoFile.getPath(), dim, dim, quality);
        SimpleDateFormat timestampFormat = component.getTimestampFormatSpecifier();

        if (timestampFormat != null) {
            Bitmap bitmap = ImageUtils.decodeBitmap(photoFile.getPath());
            Date now = Calendar.getInstance().getTime();
            String timestamp = timestampFormat.format(now);

            // A width greater than the height picks the landscape scale, and equal sides count as
            // portrait, so an 800x800 image uses 0.5.
            float imageScale = (bitmap.getWidth() > bitmap.getHeight())
                    ? landscapeScale // landscape orientation
                    : portraitScale; // portrait orientation

            bitmap = ImageUtils.drawText(bitmap, timestamp, imageScale, Color.YELLOW);
            // Overwrites the resized file with the stamped bitmap; the finally block closes the
            // stream even if compress throws.
            FileOutputStream outputStream = new FileOutputStream(photoFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            } finally {
                outputStream.close();
            }
        }

    }

    /**
     * Shows a thumbnail decoded at the display container size when the file exists and is
     * non-empty. A null, missing or zero-length file instead shows the prompt and hides the image
     * container, which is how a clear empties the field.
     */
    private void setImage(File f) {
        Context context = photoImage.getContext();

        if (f != null && f.exists() && f.length() > 0) {
            int displayImageDim = context.getResources().getDimensionPixelSize(R.dimen.display_image_container_size);
            boolean isHighQuality = false;

            Bitmap thumb = ImageUtils.decodeScaledBitmap(f.getAbsolutePath(), displayImageDim, displayImageDim, isHighQuality);

            photoImage.setImageBitmap(thumb);
            photoImage.invalidate();
            // INVISIBLE rather than GONE keeps the prompt's space in the layout while the image is
            // shown.
            promptText.setVisibility(View.INVISIBLE);
            photoImageContainer.setVisibility(View.VISIBLE);

        } else {
            promptText.setVisibility(View.VISIBLE);
            photoImageContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        Log.w(LogTags.logTag, "onFinish");
        if (editable){
            //An edited copy replaces the original photo
            if (committedFile != null && photoFile != null) {
                photoFile.delete();
            }
        }
        else {
            //Make sure to delete the viewer file if it exists; the field shows the original again
            if (committedFile != null) {
                committedFile.delete();
                // With committedFile null, getDisplayedValue falls back to photoFile's name.
                committedFile = null;
            }
        }
    }

    /**
     * Each receiver listens for one action and checks it against this field's own URI, request id
     * or file name, because the broadcasts carry no field of their own.
     */
    private void registerReceivers() {
        takePhotoReceiver = new TakePhotoReceiver();
        getContext().registerReceiver(takePhotoReceiver, new IntentFilter(IntentKeys.ACTION_PHOTO_TAKEN));

        imageUpdatedReceiver =  new ImageUpdatedReceiver();
        getContext().registerReceiver(imageUpdatedReceiver, new IntentFilter(IntentKeys.ACTION_IMAGE_UPDATED));

        fileDownloadedReceiver =  new FileDownloadedReceiver();
        getContext().registerReceiver(fileDownloadedReceiver, new IntentFilter(IntentKeys.ACTION_FILE_DOWNLOADED));

        messageDialogReceiver =  new MessageDialogReceiver();
        getContext().registerReceiver(messageDialogReceiver, new IntentFilter(IntentKeys.ACTION_MESSAGE_DIALOG_DISMISSED));
    }

    @Override
    public void cleanup() {
        if (takePhotoReceiver != null) {
            getContext().unregisterReceiver(takePhotoReceiver);
            takePhotoReceiver = null;
        }

        if (imageUpdatedReceiver != null) {
            getContext().unregisterReceiver(imageUpdatedReceiver);
            imageUpdatedReceiver = null;
        }

        if (fileDownloadedReceiver != null) {
            getContext().unregisterReceiver(fileDownloadedReceiver);
            fileDownloadedReceiver = null;
        }

        if (messageDialogReceiver != null) {
            getContext().unregisterReceiver(messageDialogReceiver);
            messageDialogReceiver = null;
        }
    }

    @Override
    public String getDisplayedValue() {
        String displayedValue = null;


        if(committedFile != null){
            displayedValue = committedFile.getName();
        }else if (photoFile != null) {
            displayedValue = photoFile.getName();
        }

        return displayedValue;
    }

    private class TakePhotoReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing URI extra leaves uri null, and the exception from equals is caught and
                // logged below.
                Uri uri = intent.getParcelableExtra(IntentKeys.EXTRA_TAKE_PHOTO_URI);

                // Only the result for this field's latest request is handled; other captures are
                // ignored.
                if (uri.equals(takePhotoUri)) {
                    photoFile = new File(takePhotoUri.getPath());

                    if (photoFile != null) {
                        // The Handler is created here on the main thread, so posts from the scaler
                        // thread run on the UI thread.
                        final Handler handler = new Handler();

                        // While scaling runs, the scaling prompt shows and taps are disabled, so
                        // no viewer or new capture can start before the file is rewritten.
                        scalingPrompt.setVisibility(View.VISIBLE);
                        promptText.setVisibility(View.GONE);
                        imageContainer.setEnabled(false);

                        Runnable scalingTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    scaleImage();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setImage(photoFile); // this must occur on UI thread
                                        }
                                    });
                                } catch (final Exception e) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                } finally {
                                    // This post runs whether scaling succeeded or failed, so the
                                    // prompt always hides and taps are re-enabled; on success it
                                    // runs after the setImage post from the same handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scalingPrompt.setVisibility(View.GONE);
                                            imageContainer.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        };

                        // Scaling decodes and rewrites the file, so it runs off the UI thread.
                        Thread bgScaler = new Thread(scalingTask);
                        bgScaler.start();
                    }
                }
            } catch (Exception e) {
                Log.e(LogTags.logTag, "Failed to scale image", e);
            }
        }
    }

    private class ImageUpdatedReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String requestId = intent.getStringExtra(IntentKeys.EXTRA_IMAGE_REQUEST_ID);
                // Only the reply to the latest viewer launch is applied; it redraws from the
                // viewer copy and marks that copy as committed.
                if (requestId != null && requestId.equals(imageRequestId)) {
                    setImage(viewerImageFile);
                    committedFile = viewerImageFile;
                }
            }
        }
    }

    private class FileDownloadedReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String downloadedFileName = intent.getStringExtra(IntentKeys.EXTRA_FILE_DOWNLOAD_DST_FILE_NAME);

                // Redraws once the stored file finishes downloading, which covers a bind where the
                // file was not yet present and setImage showed the prompt.
                if (downloadedFileName != null && downloadedFileName.equals(storedFileName)) {
                    setImage(photoFile);
                }
            }
        }
    }

    private class MessageDialogReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestId = intent.getStringExtra(IntentKeys.EXTRA_MESSAGE_DIALOG_ID);
            boolean success = intent.getBooleanExtra(IntentKeys.EXTRA_MESSAGE_SUCCESS, false);

            // Requires the dialog's positive result, where success defaults to false when the
            // extra is absent, and this field's latest clear id.
            if(success && clearRequestId != null && clearRequestId.equals(requestId))
            {
                // setImage(null) shows the prompt, and nulling the three files makes the next tap
                // start a new capture and getDisplayedValue return null.
                setImage(null);

                photoFile = null;
                committedFile = null;
                viewerImageFile = null;
            }
        }

    }
}
