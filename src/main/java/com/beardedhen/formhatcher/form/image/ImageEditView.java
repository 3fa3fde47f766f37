/*
 * Stacks three children in a FrameLayout: an ImageView fitted to the centre, the DrawableView
 * catching strokes above it, and a centred grey prompt. setImage decodes a file, rotates it by its
 * EXIF orientation and drops any drawing. save rebuilds the picture at the bitmap's own resolution
 * by inverting the ImageView's matrix, so strokes made in view coordinates land on the right
 * pixels. Subclasses hook in through onImageUpdated, applyImageTranform and isCropped.
 */
package com.beardedhen.formhatcher.form.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.common.graphics.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image (or a blank canvas) with a drawing layer on top. The drawing can be undone and
 * redone, and {@link #save} writes the image with the drawing as a PNG.
 */
public class ImageEditView extends FrameLayout {

    /** The bitmap shown, null for a blank canvas. */
    protected Bitmap imageBitmap;
    /**
     * Protected so subclasses can reach it. save relies on its image matrix and position within
     * this layout.
     */
    protected ImageView imageView;
    private final DrawableView drawableView;
    private final TextView promptView;
    /**
     * Set by markUpdated and cleared when a new image is set or the view is cleared. Strokes and
     * cropping count toward isUpdated separately.
     */
    private boolean updated;

    public ImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        drawableView = new DrawableView(context);
        addView(drawableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        promptView = new TextView(context);
        promptView.setGravity(Gravity.CENTER);
        promptView.setTextColor(Color.GRAY);
        promptView.setVisibility(View.GONE);
        addView(promptView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // the prompt shows only while there is neither an image nor a stroke
        drawableView.addUndoListener(new DrawableView.UndoListener() {
            @Override
            public void onUndoEnabledChange(boolean enabled) {
                // Undo is enabled exactly when strokes exist, so this fires whenever the stroke
                // half of the prompt rule may have changed.
                updatePrompt();
            }

            @Override
            public void onRedoEnabledChange(boolean enabled) {
            }
        });
    }

    /** Called after a new image has been set. */
    protected void onImageUpdated() {
    }

    /** Changes the composed image before it is saved with cropping; here it is kept as it is. */
    protected Bitmap applyImageTranform(Bitmap bitmap) {
        return bitmap;
    }

    public boolean isCropped() {
        // The base view never crops, so here isUpdated depends only on the flag and the strokes.
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the image may have been set before the view had a size
        if (imageBitmap != null) {
            onImageUpdated();
        }
    }

    /** Shows the image of the file, turned as its EXIF orientation says, and drops the drawing. */
    public void setImage(String path) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longer screen side bounds both dimensions, keeping enough resolution whichever way
        // the EXIF rotation below turns the image.
        int maxLength = Math.max(metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = ImageUtils.decodeScaledBitmap(path, maxLength, maxLength, true);
        // A file that cannot be decoded leaves the current image and drawing as they were.
        if (bitmap == null) {
            return;
        }
        ExifInterface exif = null;
        // A file without readable EXIF data is still shown, unrotated. The failure is only logged.
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            Log.w("ImageEditView", "No EXIF data in " + path, e);
        }
        setImageBitmap(bitmap, exif);
        // The old strokes were placed over the previous image, so they are dropped. clear also
        // notifies listeners if any strokes existed.
        drawableView.clear();
        updated = false;
        // before the first layout the view has no size; onSizeChanged calls it then
        if (getWidth() > 0 && getHeight() > 0) {
            onImageUpdated();
        }
        updatePrompt();
    }

    public void setImageBitmap(Bitmap bm) {
        imageBitmap = bm;
        imageView.setImageBitmap(bm);
    }

    /** Shows bm turned by the EXIF orientation (90, 180 or 270 degrees). */
    public void setImageBitmap(Bitmap bm, ExifInterface exif) {
        int deg = 0;
        if (exif != null) {
            // Only the pure rotations are handled. Mirrored orientations and unknown values leave
            // the bitmap as decoded.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    deg = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    deg = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    deg = 270;
                    break;
            }
        }
        if (deg != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(deg);
            // The rotated, filtered copy replaces bm. For 90 and 270 degrees the width and height
            // swap, so 4000 by 3000 becomes 3000 by 4000.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        setImageBitmap(bm);
    }

    /** True once drawn on, cropped, or marked as updated. */
    public boolean isUpdated() {
        return updated || drawableView.hasStrokes() || isCropped();
    }

    public void markUpdated() {
        updated = true;
    }

    /** Removes the image and the drawing and shows the prompt. */
    public void clear() {
        imageBitmap = null;
        imageView.setImageBitmap(null);
        drawableView.clear();
        updated = false;
        updatePrompt();
    }

    public void undo() {
        drawableView.undo();
    }

    public void redo() {
        drawableView.redo();
    }

    public void addUndoListener(DrawableView.UndoListener listener) {
        drawableView.addUndoListener(listener);
    }

    public void setColour(int argb) {
        drawableView.setColour(argb);
    }

    public void setWidth(DrawableView.StrokeWidth width) {
        drawableView.setWidth(width);
    }

    /** Stops drawing, so that a tap reaches this view's click listener. */
    public void disableTouchEvents() {
        drawableView.setTouchEnabled(false);
    }

    public void setPromptText(String text) {
        promptView.setText(text);
        updatePrompt();
    }

    /**
     * Writes the image with the drawing on it as a PNG. The image keeps its own resolution (a
     * blank canvas has the view's size); with crop it passes through applyImageTranform; then it
     * is scaled down to fit maxWidth by maxHeight, where -1 keeps the size.
     */
    public void save(FileOutputStream out, int maxWidth, int maxHeight, boolean crop) throws IOException {
        Bitmap result;
        Matrix viewToBitmap = new Matrix();
        if (imageBitmap != null) {
            // Drawing happens on a mutable ARGB_8888 copy, so saving never alters the bitmap on
            // screen.
            result = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The ImageView's matrix maps bitmap pixels into its content area. Shifting it by the
            // view's position and padding reaches this layout's coordinates, which are the ones
            // the strokes were recorded in. Inverting it maps strokes back to bitmap pixels.
            // Example: a 2000 px wide bitmap fitted into a 1000 px wide view has scale 0.5, so the
            // inverse doubles each stroke coordinate.
            Matrix imageMatrix = new Matrix(imageView.getImageMatrix());
            imageMatrix.postTranslate(imageView.getLeft() + imageView.getPaddingLeft(), imageView.getTop() + imageView.getPaddingTop());
            imageMatrix.invert(viewToBitmap);
        } else {
            // A blank canvas takes the view's size. Before layout it falls back to the requested
            // maximum, but at least 1 px, since createBitmap rejects sizes of zero or less. A -1
            // limit therefore gives 1 px.
            int w = getWidth() > 0 ? getWidth() : Math.max(maxWidth, 1);
            int h = getHeight() > 0 ? getHeight() : Math.max(maxHeight, 1);
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Filled white because a new bitmap starts out transparent.
            result.eraseColor(Color.WHITE);
        }
        Canvas canvas = new Canvas(result);
        // For a blank canvas the matrix stays identity, because the bitmap already matches view
        // coordinates.
        canvas.concat(viewToBitmap);
        drawableView.drawStrokes(canvas);

        if (crop) {
            // Cropping runs on the full-resolution composite, before any downscaling.
            result = applyImageTranform(result);
        }
        // Both limits must be positive. A -1 or 0 in either one skips scaling altogether.
        if (maxWidth > 0 && maxHeight > 0) {
            result = ImageUtils.scaleToFit(result, maxWidth, maxHeight);
        }
        // PNG is lossless, so the quality value of 100 does not change the output.
        if (!result.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            throw new IOException("Image could not be written");
        }
        out.flush();
    }

    private void updatePrompt() {
        boolean empty = imageBitmap == null && !drawableView.hasStrokes();
        // An empty prompt text keeps the prompt hidden, even on an empty canvas.
        promptView.setVisibility(empty && promptView.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }
}
