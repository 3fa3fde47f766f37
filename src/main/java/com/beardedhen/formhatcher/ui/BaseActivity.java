/*
 * Common base for the app's screens. onCreate loads the customer definition and creates the
 * session, analytics and navigation helpers. onPostCreate then runs a fixed series of setup hooks,
 * of which only onSetupToolbar does any work here. The navigation and header callbacks have
 * defaults that subclasses override: help and settings start their screens, and sync opens the
 * sync dialog. The inner Session and Analytics classes reach the settings and analytics through
 * the enclosing activity.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.definitions.FormException;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.CustomerDefinition;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.server.sync.SyncTask;
import com.beardedhen.formhatcher.ui.dialog.DialogHelper;
import com.beardedhen.formhatcher.ui.dialog.OptionListSyncDialog;

import java.io.FileNotFoundException;

/**
 * Base of the home, help and setup screens: loads the customer definition, keeps the signed-in
 * state, the header flags, analytics and navigation, and builds the header in onPostCreate
 * through the onSetup hooks, which a screen may override.
 */
public abstract class BaseActivity extends FragmentActivity implements DialogHelper.DialogListener {

    /**
     * The customer definition, or null when it cannot be read.
     */
    protected CustomerDefinition customerSettings;
    /**
     * Created in onCreate. showMenu reads it to label the sign-in row and to sign out.
     */
    protected Session session;
    /**
     * The header flags; made here so that flags set before the header is bound are kept.
     */
    protected ActionBarController setupFlags = new ActionBarController();
    protected Analytics analytics;
    protected Navigation navigation;

    private final ActionBarController.MenuOptions menuOptions;
    private final Navigation.ActivityOptions activityOptions;

    /**
     * For screens with a header: the menu options are given, and the navigation options take their
     * defaults.
     */
    public BaseActivity(ActionBarController.MenuOptions menuOptions) {
        this.menuOptions = menuOptions;
        this.activityOptions = new Navigation.ActivityOptions();
    }

    /**
     * For screens that set only navigation options. The header then gets empty MenuOptions, where
     * every option is false, so no icon shows unless a flag is set later.
     */
    public BaseActivity(Navigation.ActivityOptions activityOptions) {
        this.menuOptions = new ActionBarController.MenuOptions();
        this.activityOptions = activityOptions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unparsable definition is only logged, leaving customerSettings null. Every
        // later use, such as showMenu, must allow for that.
        try {
            customerSettings = InputHoundApplication.getInstance().getCustomerDefinition();
        } catch (FileNotFoundException e) {
            Log.e(LogTags.logTag, "Failed to find customer definition file", e);
        } catch (FormException e) {
            Log.e(LogTags.logTag, "Failed to parse customer definition file", e);
        }
        // The session must exist before the header menu can open, and that menu is bound only
        // later, in onPostCreate.
        session = new Session();
        analytics = new Analytics();
        navigation = new Navigation(activityOptions);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate and onStart, when a subclass has set its content view,
        // so the header can be found. The hooks run in this order on every creation.
        super.onPostCreate(savedInstanceState);
        onSetupToolbar();
        onSetupBackButton();
        onSetupMenu();
        onSetupSearch();
        onSetupStatus();
        onSetupNavigation();
        onSetupSync();
        onSetupLogout();
        onSetupSettings();
    }

    /**
     * Binds the header icons of the content view to this screen.
     */
    public void onSetupToolbar() {
        ActionBarController.MenuActionListener listener = null;
        // A screen that does not implement MenuActionListener passes null, so only SETUP and SYNC
        // taps do anything.
        if (this instanceof ActionBarController.MenuActionListener) {
            listener = (ActionBarController.MenuActionListener) this;
        }
        // Binding goes through android.R.id.content, the root view that holds the screen's layout.
        setupFlags.initialise(this, findViewById(android.R.id.content), listener, menuOptions);
    }

    public void onSetupBackButton() {
    }

    public void onSetupMenu() {
    }

    public void onSetupSearch() {
    }

    public void onSetupStatus() {
    }

    public void onSetupNavigation() {
    }

    public void onSetupSync() {
    }

    public void onSetupLogout() {
    }

    public void onSetupSettings() {
    }

    // navigation callbacks

    public void onHelpSelected() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    public void onPrintSelected() {
    }

    public void onRefreshSelected() {
    }

    /**
     * Runs every sync job with the server in the sync dialog.
     */
    public void onSyncSelected() {
        // Every SyncJobType value is passed, so a sync from the menu or the SYNC icon covers every
        // job.
        OptionListSyncDialog.start(this, SyncTask.SyncJobType.values());
    }

    public void onHomeSelected() {
    }

    public void onEmailSelected() {
    }

    public void onNewRecordSelected() {
    }

    public void onSettingsSelected() {
        startActivity(new Intent(this, SetupActivity.class));
    }

    public void onSearchSelected() {
    }

    // header actions shared by the screens

    public void onHelpClicked() {
        // Help from the header falls back to the help screen. A screen can override either method.
        onHelpSelected();
    }

    public void onSendClicked() {
    }

    public void onPreviewClicked() {
    }

    /**
     * Empty by default. A screen reacts to its own dialog ids by overriding these.
     */
    @Override
    public void onDialogPositive(String id) {
    }

    @Override
    public void onDialogNegative(String id) {
    }

    /**
     * The user is signed in while an authentication token is stored.
     */
    public class Session {

        public boolean isSignedIn() {
            // Signed in means a non-empty stored token, so both null and an empty token count as
            // signed out.
            return !TextUtils.isEmpty(AppSettings.getAuthenticationToken(BaseActivity.this));
        }

        public void signOut() {
            // Clears the stored username as well as the token.
            AppSettings.setAuthenticationToken(BaseActivity.this, null);
            AppSettings.setCurrentUsername(BaseActivity.this, null);
        }
    }

    public class Analytics {

        public void startSession() {
            // Passes the enclosing activity as the context for the analytics session.
            FlurryReporter.startFlurrySession(BaseActivity.this);
        }
    }
}
