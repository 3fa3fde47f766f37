/*
 * Loads the print dialog page in a WebView with JavaScript enabled. Once that page finishes
 * loading, injected script asks the page to build a print document from the bridge's getters. The
 * bridge reads the type and title from the launching intent and turns the content at the intent's
 * data URI into a Base64 string. The same injected script sends the page's message events back to
 * the bridge, and a close message finishes the activity. onStart and onStop open and close a
 * reporting session while the activity is visible.
 */
package com.beardedhen.formhatcher.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the Google Cloud Print dialog page in a WebView and hands it the intent's document
 * through a JavaScript bridge exposed as window.AndroidPrintDialog.
 */
public class PrintDialogActivity extends Activity {

    /**
     * This is the page that gets loaded, and also the only URL for which onPageFinished injects
     * script and getContent returns data.
     */
    private static final String CLOUD_PRINT_URL = "https://www.google.com/cloudprint/dialog.html";
    private static final String JS_INTERFACE_NAME = "AndroidPrintDialog";
    private static final String BASE64_ENCODING = "base64";

    /**
     * A message from the page that starts with this prefix closes the activity.
     */
    private static final String CLOSE_MESSAGE_PREFIX = "cp-dialog-on-close";

    private WebView webView;
    /**
     * onPageStarted writes this on the UI thread and getContent reads it on the WebView's bridge
     * thread, hence volatile.
     */
    private volatile String currentUrl;
    /**
     * Launching intent, kept so the bridge can read the type, title and data from it.
     */
    Intent intent;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);

        webView = (WebView) findViewById(R.id.webview);
        intent = getIntent();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintWebViewClient());
        // The bridge is added before loadUrl so the page can reach it as
        // window.AndroidPrintDialog.
        webView.addJavascriptInterface(new PrintBridge(), JS_INTERFACE_NAME);
        webView.loadUrl(CLOUD_PRINT_URL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryReporter.startFlurrySession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryReporter.endFlurrySession(this);
    }

    private final class PrintWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Follows links inside this WebView instead of handing them to another app.
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            currentUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Any other page gets no injected script.
            if (CLOUD_PRINT_URL.equals(url)) {

                StringBuilder setPrintDocument = new StringBuilder();
                setPrintDocument.append("javascript:");
                setPrintDocument.append("printDialog.setPrintDocument(");
                setPrintDocument.append("printDialog");
                setPrintDocument.append(".createPrintDocument(");
                setPrintDocument.append("window.").append(JS_INTERFACE_NAME).append(".getType(),");
                setPrintDocument.append("window.").append(JS_INTERFACE_NAME).append(".getTitle(),");
                setPrintDocument.append("window.").append(JS_INTERFACE_NAME).append(".getContent(),");
                setPrintDocument.append("window.").append(JS_INTERFACE_NAME).append(".getEncoding()))");

                // The getters run from the page, so the document is built from the intent's type,
                // its title, the Base64 content and the encoding name.
                view.loadUrl(setPrintDocument.toString());

                StringBuilder addListener = new StringBuilder();
                addListener.append("javascript:");
                addListener.append("window.addEventListener('message',function(evt){");
                addListener.append("window.").append(JS_INTERFACE_NAME).append(".onPostMessage(evt.data)");
                addListener.append("}, false)");

                // Passes every window message to onPostMessage, which closes the activity on a
                // close message.
                view.loadUrl(addListener.toString());
            }
        }
    }

    final class PrintBridge {

        @JavascriptInterface
        public String getType() {
            return intent.getType();
        }

        @JavascriptInterface
        public String getTitle() {
            return intent.getStringExtra("title");
        }

        @JavascriptInterface
        public String getContent() {
            // The document bytes are handed over only while the current page is the dialog URL;
            // any other page gets an empty string.
            if (!CLOUD_PRINT_URL.equals(currentUrl)) {
                return "";
            }
            try {
                InputStream input = getContentResolver().openInputStream(intent.getData());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                int n = input.read(buffer);
                while (n >= 0) {
                    output.write(buffer, 0, n);
                    n = input.read(buffer);
                }
                input.close();
                output.flush();
                return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A missing or unreadable source also yields an empty string.
            return "";
        }

        @JavascriptInterface
        public String getEncoding() {
            // Tells the page that getContent's result is Base64.
            return BASE64_ENCODING;
        }

        @JavascriptInterface
        public void onPostMessage(String message) {
            if (message.startsWith(CLOSE_MESSAGE_PREFIX)) {
                finish();
            }
        }
    }
}
