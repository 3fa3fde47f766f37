/*
 * Shows a help screen whose tips come from the customer settings or from a bundled default list,
 * rendered as an HTML bulleted list in a WebView. The static options turn off the menu, back
 * button, search, settings and logout and hide navigation, and the constructor hands them to the
 * base class. When the launching intent asks for the quick-start version, the header changes and a
 * checkbox appears that turns off showing help at startup. A close button finishes the activity.
 */
package com.beardedhen.formhatcher.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beardedhen.common.util.ActivityHelper;
import com.beardedhen.common.util.html.TextSize;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.ui.widgets.HelpHtmlHelper;

public class HelpActivity extends BaseActivity {

    /**
     * Shared by every instance and filled once by the static block below, before any constructor
     * can pass it to the base class.
     */
    private static Navigation.ActivityOptions options = new Navigation.ActivityOptions();

    static {
        options.showMenu = false;
        options.showBackButton = false;
        options.showSearch = false;
        options.showSettings = false;
        options.showLogout = false;
        options.hideNavigation = true;
    }

    public HelpActivity() {
        super(options);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ActivityHelper.configureWindow(this);

        CheckBox dontShow = (CheckBox) findViewById(R.id.help_dont_show_quickstart);
        ViewGroup dontShowContainer = (ViewGroup) findViewById(R.id.help_dont_show_quickstart_container);
        View colourBlock = findViewById(R.id.form_heading);
        // When there are no customer settings or they have no colour, the heading keeps its layout
        // background.
        if (customerSettings != null && customerSettings.getCustomerColour() != null) {
            colourBlock.setBackgroundColor(customerSettings.getCustomerColour());
        }

        // The extra defaults to false, so a plain launch keeps the normal title and the checkbox
        // container keeps its layout visibility.
        if (getIntent().getBooleanExtra(IntentKeys.EXTRA_HELP_QUICK_START, false)) {
            ((TextView) findViewById(R.id.help_header)).setText(R.string.help_quick_start_title);
            dontShowContainer.setVisibility(View.VISIBLE);
        }

        WebView webView = (WebView) findViewById(R.id.help_web_view);
        webView.setWebViewClient(HelpHtmlHelper.createWebViewClient(this));
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        int colour = getResources().getColor(R.color.input_hound_blue);

        // The bundled default tips are used only when the result is null. An empty customer array
        // is not null, so it produces an empty list.
        String[] helpLines = customerSettings != null ? customerSettings.getHelpItems() : null;

        if (helpLines == null) {
            helpLines = getResources().getStringArray(R.array.help_tips_default);
        }

        for (String s : helpLines) {
            sb.append("<li>" + HelpHtmlHelper.formatItem(s, TextSize.LARGE, colour) + "</li>");
        }

        sb.append("</ul>");
        String html = HelpHtmlHelper.wrapHtml(this, sb.toString());
        // The base URL lets relative links and images in the wrapped HTML resolve against the help
        // folder in the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/help/", html, "text/html", "utf-8", null);

        dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is inverted: ticking "don't show" stores false for showing help on
                // startup, and unticking stores true.
                AppSettings.setShowHelpOnStartup(HelpActivity.this, !isChecked);
            }
        });

        setupCloseButton();
    }

    private void setupCloseButton() {
        Button button = (Button) findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the base post-create step and marks the SETUP step as both selected and
        // enabled.
        navigation.setItemSelected(Navigation.SetupStep.SETUP, true);
        navigation.setItemEnabled(Navigation.SetupStep.SETUP, true);

    }

    /**
     * These empty overrides make each base setup hook do nothing on this screen.
     */
    @Override
    public void onSetupSearch() {
    }

    @Override
    public void onSetupMenu() {
    }

    @Override
    public void onSetupStatus() {

    }

    @Override
    public void onSetupBackButton() {
    }

    @Override
    public void onSetupNavigation() {
    }

    @Override
    public void onSetupSync() {
    }

    @Override
    public void onSetupToolbar() {
    }

    @Override
    public void onSetupLogout() {
    }

    @Override
    public void onSetupSettings() {
    }
}
