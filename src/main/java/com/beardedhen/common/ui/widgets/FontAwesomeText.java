/*
 * Builds a TextView that shows an icon character drawn in a font loaded once from the app assets
 * and shared by all instances. Icon names are turned into characters through a fixed table. The
 * button in the same package reuses toGlyph and getFont, so both widgets draw icons the same way.
 */
package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.beardedhen.common.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A text view that shows one FontAwesome icon, named like "fa-phone" (attribute fat_icon or
 * {@link #setIcon(String)}).
 */
public class FontAwesomeText extends TextView {

    /**
     * Name of the font file in the application's assets folder, loaded by getFont.
     */
    static final String FONT_ASSET = "fontawesome-webfont.ttf";

    // The font asset is a stand-in text font without FontAwesome's private-use glyphs, so each
    // name maps to a character of like shape that the font has.
    private static final Map<String, String> ICONS = new HashMap<String, String>();
    static {
        ICONS.put("fa-clock-o", "\u25f7");
        ICONS.put("fa-lock", "\u2298");
        ICONS.put("fa-barcode", "\u25a5");
        ICONS.put("fa-map-marker", "\u25c9");
        ICONS.put("fa-plus-circle", "\u2295");
        ICONS.put("fa-times-circle", "\u2297");
        ICONS.put("fa-phone", "\u260e");
        ICONS.put("fa-location-arrow", "\u27a4");
        ICONS.put("fa-long-arrow-down", "\u2193");
        ICONS.put("fa-long-arrow-up", "\u2191");
        ICONS.put("fa-caret-down", "\u25be");
        ICONS.put("fa-pencil", "\u270e");
        ICONS.put("fa-circle", "\u25cf");
        ICONS.put("fa-crop", "\u2702");
        ICONS.put("fa-undo", "\u21b6");
        ICONS.put("fa-repeat", "\u21b7");
    }

    /**
     * Cached across all instances so the asset is read only once per process.
     */
    private static Typeface typeface;

    public FontAwesomeText(Context context) {
        super(context);
        setTypeface(getFont(context));
    }

    /**
     * Used when inflated from XML. The fat_icon attribute is applied only when present, otherwise
     * the XML text is kept.
     */
    public FontAwesomeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getFont(context));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontAwesomeText);
        String icon = a.getString(R.styleable.FontAwesomeText_fat_icon);
        a.recycle();
        if (icon != null) {
            setIcon(icon);
        }
    }

    /** Shows the icon of the given FontAwesome name. */
    public void setIcon(String faCode) {
        setText(toGlyph(faCode));
    }

    /** The character of a FontAwesome name; anything else is taken as the character itself. */
    static String toGlyph(String faCode) {
        String glyph = ICONS.get(faCode);
        return glyph != null ? glyph : faCode;
    }

    /**
     * Loads the font from the assets of the first context that asks, then returns the cached
     * Typeface on every later call.
     */
    static Typeface getFont(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
        }
        return typeface;
    }
}
