/*
 * Turns Android bitmaps from files, the form definitions directory or drawable resources into
 * iText Image objects by PNG-encoding them in memory. Each loader that yields an image goes
 * through bitmapToPng. The scaling loaders then call scaleToFit on the Image, which changes its
 * display size in the PDF but not its pixels. A null bitmap gives a null Image instead of an
 * exception, and loadBitmapWidth also returns null for zero dimensions, so callers must handle
 * null.
 */
package com.beardedhen.formhatcher.pdf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.beardedhen.formhatcher.file.FileDirectories;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtils {

    /**
     * PNG is lossless, and Bitmap.compress ignores the quality hint for that format.
     */
    private static final int PNG_QUALITY = 80;

    /**
     * Hands the path and both bounds to the shared decodeScaledBitmap helper with its flag set to
     * true, then PNG-encodes whatever bitmap it returns.
     */
    public static Image loadBitmapSized(File imageFile, int maxWidth, int maxHeight) throws IOException, BadElementException {
        Bitmap bitmap = com.beardedhen.common.graphics.ImageUtils.decodeScaledBitmap(imageFile.getAbsolutePath(), maxWidth, maxHeight, true);
        return bitmapToPng(bitmap);
    }

    /**
     * Creates an image from a bitmap file, scaled to the desired width
     */
    public static Image loadBitmapWidth(File imageFile, float desiredWidth) throws IOException, BadElementException {

        // Decodes the full bitmap for encoding; its dimensions are read separately below.
        Bitmap bitmap = com.beardedhen.common.graphics.ImageUtils.decodeBitmap(imageFile.getAbsolutePath());

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels, so its return value is not needed.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);

        int width = opts.outWidth;
        int height = opts.outHeight;

        Image image = null;

        // A zero dimension would make the scale below zero and the height a division by zero, so
        // that case logs and returns null.
        if (width != 0 && height != 0) {

            // For example, a 1200 by 800 bitmap with a desired width of 300 gives scale 4 and
            // scaledHeight 200, and the image is fitted into 300 by 200.
            float scale = (width / desiredWidth);

            int scaledHeight = (int) (height / scale);

            // The desired width is truncated to an int, so 300.7 fits into 300.
            image = scaleBitmap(bitmap, (int) desiredWidth, scaledHeight);

        } else {
            Log.e("Acme", "Failed to scaleBitmap, width or height = 0");
        }

        return image;
    }

    /**
     * Loads a bitmap from the FormDefinitions directory
     */
    public static Image loadFormImage(Context context, String filename) throws IOException, BadElementException {
        // The filename is joined to the form definitions directory with the platform separator
        // before decoding.
        File imageDir = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);
        Bitmap bitmap = com.beardedhen.common.graphics.ImageUtils.decodeBitmap(imageDir.getAbsolutePath() + File.separator + filename);
        return bitmapToPng(bitmap);
    }

    public static Image scaleBitmap(Bitmap bitmap, int width, int height) throws IOException, BadElementException {
        Image image = bitmapToPng(bitmap);
        if (image != null) {
            // Keeps the aspect ratio, shrinking or growing the image to fit within width by height
            // in PDF units.
            image.scaleToFit(width, height);
        }
        return image;
    }

    public static Image bitmapToPng(Bitmap bitmap) throws IOException, BadElementException {
        Image image = null;

        if (bitmap != null) {
            // The PNG bytes stay in memory, and Image.getInstance detects the format from those
            // bytes.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, stream);
            image = Image.getInstance(stream.toByteArray());
        }
        return image;
    }

    /**
     * Loads a drawable from resources and creates a bitmap at the given size
     */
    public static Image loadDrawableScaled(Context context, int resourceId, int width, int height) throws BadElementException, IOException {
        // The cast succeeds only when the resource is a BitmapDrawable.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(resourceId);
        Bitmap bitmap = bitmapDrawable.getBitmap();
        return scaleBitmap(bitmap, width, height);
    }

    /**
     * Loads a drawable from resources and creates a bitmap at the original size
     */
    public static Image loadDrawable(Context context, int resourceId) throws BadElementException, IOException {
        // With no scaling, the Image keeps the bitmap's pixel dimensions as its default size.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(resourceId);
        Bitmap bitmap = bitmapDrawable.getBitmap();
        return bitmapToPng(bitmap);
    }
}
