/*
 * Tests the login dialog against a stub forms server that serves a temporary folder. A small host
 * activity implements the dialog's listener and records a successful login. signIn opens the
 * dialog, types the credentials, clicks login and waits until the button is enabled again, which
 * marks the end of the attempt. The tests then check the stored token, the current user, the saved
 * credentials and the refusal message.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.LoginCredentialsDAO;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.idtoken.FormRecord;
import com.beardedhen.formhatcher.server.ServerTestSupport;
import com.beardedhen.stubs.server.FormsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FormsServer server;
    private HostActivity activity;

    public static class HostActivity extends FragmentActivity implements LoginDialog.LoginListener {
        /**
         * Set only by onLoginSucceeded, so it stays false when a login is refused.
         */
        boolean signedIn;

        @Override
        public void onLoginSucceeded() {
            signedIn = true;
        }

        @Override
        public void onLoginDismissed() {
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(HostActivity.class);
        // The server is started per test and stopped in tearDown before the database is closed.
        server = ServerTestSupport.startServer(activity, folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        TestDatabase.close();
    }

    private TextView signIn(String username, String password) throws Exception {
        LoginDialog.start(activity);
        // LoginDialog.start adds the fragment through the manager. Idling the main looper lets it
        // attach, so findFragmentByTag can find it.
        ShadowLooper.idleMainLooper();
        final Dialog dialog = ((LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_LOGON")).getDialog();
        ((TextView) dialog.findViewById(R.id.login_username)).setText(username);
        ((TextView) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.findViewById(R.id.button_login).performClick();
        // waitFor polls until the login button is enabled again, the sign of a finished request.
        ServerTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.findViewById(R.id.button_login).isEnabled();
            }
        });
        // The error view is returned so a test can read the refusal message.
        return (TextView) dialog.findViewById(R.id.login_error);
    }

    @Test
    public void goodCredentialsStoreTheTokenAndAreSavedForAutocomplete() throws Exception {
        signIn(ServerTestSupport.USER, ServerTestSupport.PASSWORD);

        assertTrue(activity.signedIn);
        // A successful login leaves a non-empty authentication token in the settings.
        assertFalse(AppSettings.getAuthenticationToken(activity).isEmpty());
        assertEquals(ServerTestSupport.USER, AppSettings.getCurrentUsername(activity));
        // Only one sign-in has happened, so the stored credentials list has this user at index 0.
        FormRecord saved = new LoginCredentialsDAO(activity).getAll().get(0);
        assertEquals(ServerTestSupport.USER, saved.getUsername());
    }

    @Test
    public void badCredentialsAreRefused() throws Exception {
        TextView error = signIn(ServerTestSupport.USER, "wrong");

        assertFalse(activity.signedIn);
        // A refused login stores no token at all, so the getter returns null rather than an empty
        // string.
        assertNull(AppSettings.getAuthenticationToken(activity));
        assertEquals(activity.getString(R.string.login_error_bad_credentials), error.getText().toString());
    }
}
