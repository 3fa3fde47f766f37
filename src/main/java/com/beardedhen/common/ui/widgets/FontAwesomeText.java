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

    static final String FONT_ASSET = "fontawesome-webfont.ttf";

    private static final Map<String, String> ICONS = new HashMap<String, String>();
    static {
        ICONS.put("fa-clock-o", "\uf017");
        ICONS.put("fa-lock", "\uf023");
        ICONS.put("fa-barcode", "\uf02a");
        ICONS.put("fa-map-marker", "\uf041");
        ICONS.put("fa-plus-circle", "\uf055");
        ICONS.put("fa-times-circle", "\uf057");
        ICONS.put("fa-phone", "\uf095");
        ICONS.put("fa-location-arrow", "\uf124");
        ICONS.put("fa-long-arrow-down", "\uf175");
        ICONS.put("fa-long-arrow-up", "\uf176");
        ICONS.put("fa-caret-down", "\uf0d7");
        ICONS.put("fa-pencil", "\uf040");
        ICONS.put("fa-circle", "\uf111");
        ICONS.put("fa-crop", "\uf125");
        ICONS.put("fa-undo", "\uf0e2");
        ICONS.put("fa-repeat", "\uf01e");
    }

    private static Typeface typeface;

    public FontAwesomeText(Context context) {
        super(context);
        setTypeface(getFont(context));
    }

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

    static Typeface getFont(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
        }
        return typeface;
    }
}
