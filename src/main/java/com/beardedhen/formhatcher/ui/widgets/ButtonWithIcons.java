/*
 * A compound button that inflates its own layout into itself, then fills the text and the two
 * glyph icons from XML attributes. Every setText variant clears both icons, and the with-icon
 * setters then put one back, so only one icon shows after them. setIcon hides an icon whose glyph
 * is null or empty.
 */
package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;

/**
 * A button (layout button_with_icons) with a text and an optional icon on either side. The icons
 * are text glyphs, such as the wizard arrows.
 */
public class ButtonWithIcons extends LinearLayout {

    private TextView leftIcon;
    private TextView text;
    private TextView rightIcon;

    public ButtonWithIcons(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing attachToRoot as true places the layout's views inside this LinearLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.button_with_icons, this, true);
        // This makes the whole layout take clicks, not just its child text views.
        setClickable(true);
        leftIcon = (TextView) findViewById(R.id.left_icon);
        text = (TextView) findViewById(R.id.button_text);
        rightIcon = (TextView) findViewById(R.id.right_icon);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithIcons);
        text.setText(a.getText(R.styleable.ButtonWithIcons_android_text));
        setIcon(leftIcon, a.getString(R.styleable.ButtonWithIcons_leftIconText));
        setIcon(rightIcon, a.getString(R.styleable.ButtonWithIcons_rightIconText));
        // The TypedArray is recycled only after every attribute has been read.
        a.recycle();
    }

    private void setIcon(TextView icon, CharSequence glyph) {
        icon.setText(glyph);
        // GONE rather than INVISIBLE, so a missing icon takes no space and the text is not pushed
        // aside.
        icon.setVisibility(glyph == null || glyph.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Shows only the text, without icons.
     */
    public void setText(int textRes) {
        setText(getContext().getText(textRes));
    }

    /**
     * Because this clears both icons, the with-icon setters must call setText before setIcon; the
     * reverse order would erase the icon again.
     */
    public void setText(CharSequence value) {
        text.setText(value);
        setIcon(leftIcon, null);
        setIcon(rightIcon, null);
    }

    public CharSequence getText() {
        return text.getText();
    }

    public void setTextWithLeftIcon(int textRes, int iconRes) {
        setText(textRes);
        setIcon(leftIcon, getContext().getText(iconRes));
    }

    public void setTextWithRightIcon(int textRes, int iconRes) {
        setText(textRes);
        setIcon(rightIcon, getContext().getText(iconRes));
    }
}
