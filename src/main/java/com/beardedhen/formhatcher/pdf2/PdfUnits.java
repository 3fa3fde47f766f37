/*
 * Scales by a fixed factor with no density or dpi lookup. For example, 16 becomes 12 points and 10
 * becomes 7.5.
 */
package com.beardedhen.formhatcher.pdf2;

/**
 * Converts the text sizes of the form definitions (as given to TextView.setTextSize) to PDF points.
 */
public class PdfUnits {

    /** Pixels at 96 dpi to points at 72 per inch. */
    private static final float POINTS_PER_UNIT = 0.75f;

    public static float toPoints(float size) {
        return size * POINTS_PER_UNIT;
    }
}
