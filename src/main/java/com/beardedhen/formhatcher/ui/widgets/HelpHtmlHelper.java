/*
 * Static helpers that turn help text into HTML strings for web views, or into styled text for text
 * views. Every full page shares the HEAD prefix that links help.css. toHtml converts Spanned text
 * back to HTML and puts the size and colour on the body, while formatItem styles a single
 * fragment. Text sizes map to pixel values and colours to six-digit hex through the private
 * converters.
 */
package com.beardedhen.formhatcher.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beardedhen.common.util.html.TextSize;

/**
 * Builds the HTML of the help pages and the upgrade information, shown in web views with the base
 * URL file:///android_asset/help/ (where help.css lives).
 */
public class HelpHtmlHelper {

    /**
     * The href is relative, so help.css resolves against whatever base URL the web view loads the
     * page with.
     */
    private static final String HEAD = "<html><head><meta charset=\"utf-8\"/><link rel=\"stylesheet\" type=\"text/css\" href=\"help.css\"/></head>";

    /**
     * Links to pages outside the app's help open in the device's browser or mail app; the help's
     * own pages stay in the web view.
     */
    public static WebViewClient createWebViewClient(final Context context) {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any scheme other than file:, such as http, https or mailto, leaves the app;
                // file: pages load in place.
                if (url != null && !url.startsWith("file:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is needed because the context may not be an Activity, and starting
                    // an activity from a non-Activity context without this flag fails.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // Returning true tells the WebView the load was handled, so it does not also
                    // load the URL itself.
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * One help item in the given size and colour.
     */
    public static String formatItem(String item, TextSize textSize, int colour) {
        // The item is inserted as-is, so any markup it contains stays live HTML inside the span.
        return "<span style=\"color:" + toCssColour(colour) + ";font-size:" + toCssSize(textSize) + "\">" + item + "</span>";
    }

    /**
     * A full page around the body, using the help style sheet.
     */
    public static String wrapHtml(Context context, String bodyHtml) {
        return HEAD + "<body>" + bodyHtml + "</body></html>";
    }

    /**
     * The HTML as styled text in the given text and background colours.
     */
    public static Spanned applyTextStyle(Context context, String html, int textColour, int backgroundColour) {
        // Html.fromHtml parses the markup, and SpannableString wraps the result in a copy that can
        // take further spans.
        SpannableString styled = new SpannableString(Html.fromHtml(html));
        // Both spans cover the whole text, from 0 to its length. INCLUSIVE on both ends means text
        // inserted at either edge also takes the colour.
        styled.setSpan(new ForegroundColorSpan(textColour), 0, styled.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        styled.setSpan(new BackgroundColorSpan(backgroundColour), 0, styled.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return styled;
    }

    public static String toHtml(Spanned text, TextSize textSize) {
        return wrapBody(Html.toHtml(text), "font-size:" + toCssSize(textSize));
    }

    public static String toHtml(Spanned text, TextSize textSize, int colour) {
        return wrapBody(Html.toHtml(text), "font-size:" + toCssSize(textSize) + ";color:" + toCssColour(colour));
    }

    private static String wrapBody(String html, String style) {
        return HEAD + "<body style=\"" + style + "\">" + html + "</body></html>";
    }

    private static String toCssSize(TextSize textSize) {
        // Only LARGE gives 20px; every other size, null included, gives 16px.
        return textSize == TextSize.LARGE ? "20px" : "16px";
    }

    private static String toCssColour(int colour) {
        // Alpha is dropped, so 0x80FF8000 gives #ff8000.
        return String.format("#%02x%02x%02x", Color.red(colour), Color.green(colour), Color.blue(colour));
    }
}
