/*
 * Static bitmap helpers for image files on disk. Every file read goes through decodeFile.
 * decodeBounds uses it in bounds-only mode to learn the width and height without allocating
 * pixels, and the size getters, decodeScaledBitmap and resizeImageFile all use that first.
 * decodeScaledBitmap decodes with a power-of-two sample size and then scales the result exactly
 * with scaleToFit. resizeImageFile builds on it to rewrite the file in place.
 */
package com.beardedhen.common.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for image files: sizes, scaled decoding, resizing and stamping text.
 */
public class ImageUtils {

    public static int getImageWidth(String path) {
        // A missing or unreadable file gives no positive size; decodeScaledBitmap checks for this
        // before it decodes.
        return decodeBounds(path).outWidth;
    }

    public static int getImageHeight(String path) {
        return decodeBounds(path).outHeight;
    }

    /** True when the image is at least as high as it is wide. */
    public static boolean isPortrait(String path) {
        BitmapFactory.Options bounds = decodeBounds(path);
        // Square images count as portrait.
        return bounds.outHeight >= bounds.outWidth;
    }

    public static Bitmap decodeBitmap(String path) {
        return decodeFile(path, null);
    }

    /**
     * Decodes the file no larger than maxWidth by maxHeight, keeping its aspect ratio. Without
     * highQuality it is decoded with fewer colours.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight, boolean highQuality) {
        BitmapFactory.Options bounds = decodeBounds(path);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // The sample size doubles only while both sides would still reach their maximum after one
        // more halving. For example, a 4000 by 3000 file and a 1000 by 1000 box: at sample 1, 2000
        // and 1500 both pass, so sample becomes 2; at sample 2, 1000 passes but 750 fails, so the
        // loop stops. The decode is then 2000 by 1500, and scaleToFit brings it to 1000 by 750.
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        // RGB_565 uses two bytes per pixel and has no alpha channel, against four bytes for
        // ARGB_8888.
        options.inPreferredConfig = highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return scaleToFit(bitmap, maxWidth, maxHeight);
    }

    public static Bitmap decodeScaledBitmap(String path, int maxLength, boolean highQuality) {
        return decodeScaledBitmap(path, maxLength, maxLength, highQuality);
    }

    /**
     * Shrinks the image file to fit maxWidth by maxHeight and writes it back in place as a JPEG
     * of the given quality. A file that fits already is left alone.
     */
    public static void resizeImageFile(String path, int maxWidth, int maxHeight, int quality) throws FileNotFoundException {
        BitmapFactory.Options bounds = decodeBounds(path);
        // Checking the bounds first avoids decoding and re-encoding a file that already fits,
        // which would lose quality.
        if (bounds.outWidth <= maxWidth && bounds.outHeight <= maxHeight) {
            return;
        }
        Bitmap bitmap = decodeScaledBitmap(path, maxWidth, maxHeight, true);
        if (bitmap == null) {
            return;
        }
        // The file keeps its path but becomes a JPEG, whatever format it had before.
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // the bytes are written; nothing more to do
            }
        }
    }

    /**
     * Returns a mutable copy of the bitmap with the text written in its lower left corner. The
     * text is a tenth of the image's larger side high at scale 1, and grows with scale.
     */
    public static Bitmap drawText(Bitmap bitmap, String text, float scale, int colour) {
        // Works on a mutable ARGB_8888 copy, so the source bitmap is left unchanged and may itself
        // be immutable.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        // For a 1200 by 800 image at scale 1, the text is 120 pixels high. It starts 60 pixels
        // from the left, with its baseline at y 740, half a text height above the bottom.
        float textSize = Math.max(copy.getWidth(), copy.getHeight()) / 10f * scale;
        paint.setTextSize(textSize);
        // A black shadow offset by one pixel keeps the text readable on light areas.
        paint.setShadowLayer(2f, 1f, 1f, 0xFF000000);
        canvas.drawText(text, textSize / 2, copy.getHeight() - textSize / 2, paint);
        return copy;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap itself when it fits maxWidth by maxHeight, else a copy scaled down to fit. */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
            // Returns the same instance rather than a copy.
            return bitmap;
        }
        // Taking the smaller ratio makes both sides fit. For example, 3000 by 1000 into 1000 by
        // 1000 gives min(0.333, 1) = 0.333, which yields 1000 by 333. Each side is kept at least
        // one pixel.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return resizeBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)));
    }

    /** Decodes the file like BitmapFactory.decodeFile: null when it is missing or no image. */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            // With inJustDecodeBounds set, decodeStream fills only the size fields of options and
            // returns null.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing was written, nothing to lose
                }
            }
        }
    }

    private static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        return options;
    }
}
