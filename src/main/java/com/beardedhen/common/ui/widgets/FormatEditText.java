/*
 * A number-only text field that rewrites typed digits into a pattern, where each '#' stands for
 * one digit and any other character is a literal, and that checks the value against those patterns
 * when validate is called. Patterns come from the layout's format string or string-array
 * attributes, or later from applyFormat or setFormt. Each of those installs a fresh FormatWatcher,
 * which reshapes the text on every edit, caps the length at the longest pattern and sets a hint
 * with each '#' shown as 'n'. validate reads the same pattern list and the mandatory flag, shows
 * an error on the field and returns whether the value passed.
 */
package com.beardedhen.common.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.beardedhen.common.R;

public class FormatEditText extends EditText implements Validatable {

    /**
     * The single pattern last given to applyFormat or read from the layout; getFormat returns it,
     * and setFormt leaves it unchanged.
     */
    private String format;
    private Integer formatResId;
    /**
     * Pattern list shared by the watcher and validate; it stays null until a pattern is applied,
     * and validate then accepts any non-empty text.
     */
    private String[] formats;
    /**
     * Kept so the current watcher can be detached before a new one is attached, which leaves only
     * one watcher reshaping the text.
     */
    private TextWatcher formatWatcher;
    /**
     * Decides whether empty text fails validate or passes without an error.
     */
    private boolean mandatory;

    public FormatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public FormatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Without attributes there is no pattern, so the text is unformatted until applyFormat or
     * setFormt is called.
     */
    public FormatEditText(Context context) {
        super(context);
        configureNumericInput();
    }

    private void configureNumericInput() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void readAttributes(AttributeSet attrs) {
        configureNumericInput();

        Resources.Theme theme = getContext().getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.NumberEditText, 0, 0);

        // getResourceId yields 0 when no array attribute is given, and applyFormat treats 0 as "no
        // list".
        format = typedArray.getString(R.styleable.NumberEditText_format);
        // A resource id of 0 means no list was given, and applyFormat then falls back to the
        // single format string.
        formatResId = typedArray.getResourceId(R.styleable.NumberEditText_formatListId, 0);

        // Applying the pattern here also installs the watcher, the length filter and the hint
        // while the view is being inflated.
        applyFormat(format, formatResId);
        if (formats != null && formats.length > 0) {
            String hint = formats[0].replaceAll("#", "n");
            setHint(hint);
        }
    }

    public String getFormat() {
        return format;
    }

    /**
     * A non-zero formatResId loads a string array that takes precedence over the single format.
     * The single format is used only when no list is present, so with formatResId 0 a list loaded
     * earlier stays in place.
     */
    public void applyFormat(String format, int formatResId) {
        this.format = format;

        if (formatResId != 0) {
            formats = getResources().getStringArray(formatResId);
        }

        if ((formats == null || formats.length == 0) && !TextUtils.isEmpty(format)) {
            formats = new String[]{format};
        }

        // If neither source gives a format, formats stays null and no watcher, length filter or
        // hint is installed. A new watcher replaces the one an earlier format installed.
        if (formats != null) {
            removeTextChangedListener(formatWatcher);
            formatWatcher = new FormatWatcher(this, formats);
            addTextChangedListener(formatWatcher);

            // The hint shows the first pattern with each '#' replaced by 'n', e.g. "##-##" becomes
            // "nn-nn".
            String hint = formats[0].replaceAll("#", "n");
            setHint(hint);
        }
    }

    /**
     * Replaces any pattern list with this one pattern and reinstalls the watcher, without going
     * through the resource lookup in applyFormat.
     */
    public void setFormt(String format) {
        formats = new String[]{format};
        removeTextChangedListener(formatWatcher);
        formatWatcher = new FormatWatcher(this, formats);
        addTextChangedListener(formatWatcher);
        String hint = formats[0].replaceAll("#", "n");
        setHint(hint);
    }

    /**
     * Turning mandatory off clears the error currently shown, since an empty value no longer
     * counts as an error.
     */
    public void setMandatory(boolean mandatory) {
        if (!mandatory && this.mandatory) {
            setError(null);
        }
        this.mandatory = mandatory;
    }

    @Override
    public boolean validate() {
        boolean validated = false;
        // A non-empty value passes only when its length, literals included, equals one format's
        // length, e.g. "12-34" for "##-##"; without any format, any value passes.
        if (!TextUtils.isEmpty(getText())) {
            int length = getText().length();
            if (formats == null) {
                validated = true;
            } else {
                for (String format : formats) {
                    if (format.length() == length) {
                        validated = true;
                        break;
                    }
                }
            }

            if (!validated) {
                String errorMsg;
                // With one pattern, the message gives the number of '#' placeholders, e.g. 4 for
                // "##-##", and the mandatory flag picks which wording is used.
                if (formats.length == 1) {
                    int digitCount = formats[0].replaceAll("[^#]", "").length();
                    if (mandatory) {
                        errorMsg = getResources().getString(R.string.number_edit_invalid_format, digitCount);
                    } else {
                        errorMsg = getResources().getString(R.string.number_edit_invalid_format_non_mandatory, digitCount);
                    }
                } else {
                    // Joins the patterns with ", " and puts " or " before the last one: for ["#",
                    // "##", "###"], i=0 leaves 3 remaining and adds ", ", i=1 leaves 2 and adds "
                    // or ", giving "n, nn or nnn" after the replacement below.
                    StringBuilder counts = new StringBuilder();
                    for (int i = 0; i < formats.length; i++) {
                        String format = formats[i];
                        counts.append(format);
                        if (formats.length - i > 2) {
                            counts.append(", ");
                        } else if (formats.length - i == 2) {
                            counts.append(" or ");
                        }
                    }
                    counts = new StringBuilder(counts.toString().replaceAll("#", "n"));
                    errorMsg = getResources().getString(R.string.number_edit_invalid_format_multi, counts.toString());
                }

                setError(errorMsg);
            }
        } else {
            // Empty text fails with a "required" error only when the field is mandatory.
            if (mandatory) {
                setError(getResources().getString(R.string.number_edit_field_required));
            } else {
                validated = true;
            }
        }

        return validated;
    }

    @Override
    public boolean focusInput() {
        // Returns whether the view actually took focus.
        return this.requestFocus();
    }

    /**
     * Rewrites the typed digits into the shortest format that can hold them,
     * filling each '#' placeholder in turn.
     */
    private static class FormatWatcher implements TextWatcher {

        /**
         * True when the edit in progress removes more characters than it inserts, which is how
         * backspace is detected.
         */
        private boolean deleting;
        private String[] formats;
        private EditText editText;
        /**
         * One entry per pattern, in the same order; afterTextChanged picks the first pattern whose
         * entry can hold the typed digits.
         */
        private int[] digitCounts;

        public FormatWatcher(EditText editText, String[] formats) {
            this.editText = editText;
            this.formats = formats;
            digitCounts = new int[formats.length];

            int maxLength = 0;
            for (int i = 0; i < formats.length; i++) {
                if (formats[i].length() > maxLength) {
                    maxLength = formats[i].length();
                }

                String format = formats[i];
                digitCounts[i] = format.replaceFirst("[^\\d]", "").length();
                if (i != 0 && digitCounts[i] <= digitCounts[i - 1]) {
                    Log.e("Acme", "Incorrectly ordered format list - must be ascending in length");
                }
            }

            // Replaces every filter already on the field with a single length cap equal to the
            // longest pattern, literals included, e.g. 8 for ["###", "###-####"].
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            deleting = after < count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Works from the field's full current text and strips it down to digits, so the
            // literals are rebuilt each time rather than edited in place.
            String inputText = editText.getText().toString();
            String originalText = inputText;
            // Every literal is removed here, so only the typed digits are counted and filled in.
            inputText = inputText.replaceAll("[^\\d]", "");

            // Work out which format to utilise:
            String selectedFormat = null;
            // If no pattern can hold this many digits, selectedFormat stays null and the text is
            // left as typed.
            for (int i = 0; i < digitCounts.length; i++) {
                if (inputText.length() <= digitCounts[i]) {
                    selectedFormat = formats[i];
                    break;
                }
            }

            if (selectedFormat != null) {
                int selectedFormatDigitCount = selectedFormat.replaceAll("[^#]", "").length();
                // When a deletion leaves exactly as many digits as the pattern holds, the last
                // digit is also dropped, so a backspace still shortens the value after the
                // literals are rebuilt.
                if (deleting && inputText.length() == selectedFormatDigitCount) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }

                int cursor = 0;
                CharSequence num = selectedFormat;
                // Fills the '#' slots left to right, e.g. digits "123" in "##-##" give "12-3#";
                // the loop ends when the digits run out or no slot is left.
                while (cursor < inputText.length() && num.toString().contains("#")) {
                    char ch = inputText.charAt(cursor);
                    if (ch >= '0' && ch <= '9') {
                        num = num.toString().replaceFirst("#", String.valueOf(ch));
                    }
                    cursor++;
                }
                if (num.toString().indexOf("#") != -1) {
                    // Cuts the result at the first unfilled slot, so "12-3#" becomes "12-3".
                    num = num.toString().replaceAll("#.*", "");
                }

                if (deleting) {
                    // On deletion, trailing literals are also removed, e.g. "12-" becomes "12", so
                    // the user is not left with a separator that has no digit after it.
                    num = num.toString().replaceAll("[^\\d]*$", "");
                }

                if (!originalText.equals(num.toString())) {
                    // The watcher is detached around setText so the rewrite does not run
                    // afterTextChanged again on its own output; the cursor is then moved to the
                    // end.
                    editText.removeTextChangedListener(this);
                    editText.setText(num.toString());
                    editText.addTextChangedListener(this);
                    Selection.setSelection(editText.getEditableText(), num.toString().length());
                }
            }
        }
    }
}
