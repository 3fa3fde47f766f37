/*
 * Builds a Button whose typeface is the shared icon font. At inflation its text is assembled as an
 * optional left icon character, the XML text, then an optional right icon character, and each icon
 * name is mapped to its character through FontAwesomeText.toGlyph. setIcon later replaces the
 * whole text with one icon character.
 */
package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.beardedhen.common.R;

/**
 * A button whose text is set in the FontAwesome font, with an icon left and/or right of its text
 * (attributes leftIcon, rightIcon) or just the one icon set by {@link #setIcon(String)}.
 */
public class FontAwesomeButton extends Button {

    public FontAwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontAwesomeText.getFont(context));
        // The attributes are read and the array recycled before the text is built, since a
        // TypedArray must not be used after recycle().
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontAwesomeButton);
        String left = a.getString(R.styleable.FontAwesomeButton_leftIcon);
        String right = a.getString(R.styleable.FontAwesomeButton_rightIcon);
        a.recycle();
        StringBuilder text = new StringBuilder();
        if (left != null) {
            text.append(FontAwesomeText.toGlyph(left)).append(' ');
        }
        // getText() here holds the text set in XML, read by the Button constructor above.
        text.append(getText());
        if (right != null) {
            text.append(' ').append(FontAwesomeText.toGlyph(right));
        }
        // trim() drops the joining space when the XML text is empty. For example, leftIcon alone
        // gives "glyph " + "", which becomes just the glyph.
        setText(text.toString().trim());
    }

    /** Shows only the icon of the given FontAwesome name. */
    public void setIcon(String faCode) {
        // Replaces any text and icons set at inflation.
        setText(FontAwesomeText.toGlyph(faCode));
    }
}
