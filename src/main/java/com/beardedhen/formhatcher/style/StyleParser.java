/*
 * Turns text with bracket markup into styled runs. splitByTags uses one regex, compiled once in
 * the static block, to cut the text into text pieces and tag pieces. parseSegments walks those
 * pieces in order, tracking bold, italic and underline as bit flags, sizes and colours as stacks,
 * and a count of pending newlines. Each non-empty text piece becomes a StyledSegment holding the
 * style in force at that point and the newlines seen since the previous segment.
 */
package com.beardedhen.formhatcher.style;

import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyleParser {

    /**
     * Distinct bits, so the three styles combine in one int; bold plus underline is 0x5.
     */
    public static final int FLAG_BOLD = 0x1;
    public static final int FLAG_ITALIC = 0x2;
    public static final int FLAG_UNDERLINE = 0x4;

    private static final String TAG_BOLD_OPEN = "[b]";
    private static final String TAG_BOLD_CLOSE = "[/b]";
    private static final String TAG_ITALIC_OPEN = "[i]";
    private static final String TAG_ITALIC_CLOSE = "[/i]";
    private static final String TAG_UNDERLINE_OPEN = "[u]";
    private static final String TAG_UNDERLINE_CLOSE = "[/u]";
    private static final String COLOUR_TAG_PATTERN = "([\\[]c:0x[A-Fa-f0-9]{6}[\\]])";
    private static final String COLOUR_CLOSE_TAG = "[/c]";
    private static final String SIZE_TAG_PATTERN = "([\\[]s:\\d+pt[\\]])";
    private static final String SIZE_CLOSE_TAG = "[/s]";
    private static final String NEWLINE_TAG_PATTERN = "([\\[]n(:\\d+)?[\\]])";
    private static Pattern stylePattern = null;

    static {
        try {
            // The simple tags are written loosely here and escaped by the replace calls below. The
            // colour, size and newline patterns are appended afterwards so the replacements leave
            // their already escaped brackets alone.
            String styleTags = "([b])|([/b])|([i])|([/i])|([u])|([/u])|([/c])|([/s])|("; // regex pattern

            // escape the brackets and slashes of the simple tags
            styleTags = styleTags.replace("([", "([\\[]").replace("])","[\\]])").replace("/","[/]");

            styleTags += COLOUR_TAG_PATTERN + ")";
            styleTags += "|((" + SIZE_TAG_PATTERN + "))";
            styleTags += "|((" + NEWLINE_TAG_PATTERN + "))";

            stylePattern = Pattern.compile(styleTags);
        } catch(Exception e) {
            Log.e(LogTags.logTag, "Error initialising style patterns", e);
        }
    }

    private String text;

    public StyleParser(String text) {
        this.text = text;
    }

    public List<StyledSegment> parseSegments() {

        List<StyledSegment> segments = new ArrayList<StyledSegment>();

        if(this.text != null) {

            String[] parts = splitByTags(this.text);

            int styleFlags = 0;
            Stack<Integer> sizes = new Stack<Integer>();
            Stack<Integer> colours = new Stack<Integer>();
            int spacing = 0;

            for(String part : parts) {

                // A newline tag adds its number to the pending spacing, or 1 when it has none:
                // "[n:3]" strips down to "3" and adds 3, while "[n]" adds 1. Consecutive tags add
                // up.
                if(part.matches(NEWLINE_TAG_PATTERN)) {
                    String attr = part.replace("[n", "").replace(":", "").replace("]", "");
                    if(TextUtils.isEmpty(attr) || !TextUtils.isDigitsOnly(attr)) {
                        spacing++;
                    } else {
                        spacing += Integer.valueOf(attr);
                    }
                } else if(TAG_BOLD_OPEN.equals(part)) {
                    // Style flags do not nest: a close tag clears its bit even after two opens, so
                    // in "[b][b]x[/b]y" the y is not bold.
                    styleFlags |= FLAG_BOLD;
                } else if(TAG_BOLD_CLOSE.equals(part)) {
                    styleFlags &= ~FLAG_BOLD;
                } else if(TAG_ITALIC_OPEN.equals(part)) {
                    styleFlags |= FLAG_ITALIC;
                } else if(TAG_ITALIC_CLOSE.equals(part)) {
                    styleFlags &= ~FLAG_ITALIC;
                } else if(TAG_UNDERLINE_OPEN.equals(part)) {
                    styleFlags |= FLAG_UNDERLINE;
                } else if(TAG_UNDERLINE_CLOSE.equals(part)) {
                    styleFlags &= ~FLAG_UNDERLINE;
                } else if(part.matches(SIZE_TAG_PATTERN)) {

                    // "[s:12pt]" strips down to "12", which is pushed so that a later [/s]
                    // restores the enclosing size; a close tag with nothing open is ignored.
                    String size = part.replace("[s:", "").replace("pt]", "");
                    sizes.push(Integer.valueOf(size));

                } else if(SIZE_CLOSE_TAG.equals(part)) {

                    if(!sizes.isEmpty()) {
                        sizes.pop();
                    }

                } else if(part.matches(COLOUR_TAG_PATTERN)) {

                    String colour = part.replace("[c:0x", "").replace("]", "");
                    // "[c:0xFF0000]" strips down to "FF0000", read as hex to 16711680; colours
                    // stack the same way as sizes.
                    colours.push(Integer.valueOf(colour, 16));

                } else if(COLOUR_CLOSE_TAG.equals(part)) {

                    if(!colours.isEmpty()) {
                        colours.pop();
                    }

                } else if(!TextUtils.isEmpty(part)){

                    // Only the innermost open size and colour apply; null means no such tag is
                    // open.
                    Integer topColour = colours.size() > 0 ? colours.peek() : null;
                    Integer topSize = sizes.size() > 0 ? sizes.peek() : null;

                    segments.add(new StyledSegment(part, styleFlags, topSize, topColour, spacing));

                    // This segment uses up the spacing; newline tags after the last text piece
                    // belong to no segment.
                    spacing = 0;
                }
            }

        }

        return segments;
    }

    /**
     * Returns pieces that alternate text and tag, starting and ending with text, so the count is
     * always odd and tags sit at odd indexes. Adjacent tags leave an empty text piece between
     * them, which parseSegments skips. For example "a[b]c" gives ["a", "[b]", "c"], and null gives
     * [""].
     */
    public String[] splitByTags(String text) {

        if(text == null) {
            text = "";
        }

        int pos = 0;
        List<String> output = new LinkedList<String>();
        Matcher matcher = stylePattern.matcher(text);

        while(matcher.find()) {
            final String nonMatch = text.substring(pos, matcher.start());
            output.add(nonMatch);
            output.add(matcher.group());
            pos = matcher.end();
        }

        final String tail = text.substring(pos);

        output.add(tail);

        return output.toArray(new String[output.size()]);
    }


    /**
     * Read-only snapshot of one text run: flags use the FLAG_ bits, size and colour are null when
     * no tag applied, and spacing counts the newlines before the text.
     */
    public class StyledSegment {

        private Integer size = null;
        private Integer colour = null;

        private String text;
        private int flags;
        private int spacing = 0;

        public StyledSegment(String text, int flags, Integer size, Integer colour, int spacing) {
            this.text = text;
            this.flags = flags;
            this.size = size;
            this.colour = colour;
            this.spacing = spacing;
        }

        public String getText() {
            return text;
        }

        public int getFlags() {
            return flags;
        }

        public boolean isBold() {
            return (flags & FLAG_BOLD) != 0;
        }

        public boolean isItalic() {
            return (flags & FLAG_ITALIC) != 0;
        }

        public boolean isUnderline() {
            return (flags & FLAG_UNDERLINE) != 0;
        }

        public Integer getSize() {
            return size;
        }

        public Integer getColour() {
            return colour;
        }

        public int getSpacing() {
            return spacing;
        }
    }
}
