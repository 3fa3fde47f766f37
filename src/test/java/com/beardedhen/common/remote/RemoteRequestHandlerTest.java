/*
 * A Robolectric test that sends a login with wrong credentials through RemoteRequestHandler and
 * checks how each failure is classified. failureOf runs the request and captures the failure
 * handed to the listener. It is called three times: with the server running, after the server is
 * stopped, and with no host URL set. The first should be an authentication error and the other two
 * connection errors.
 */
package com.beardedhen.common.remote;

import android.app.Application;

import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.server.ServerTestSupport;
import com.beardedhen.formhatcher.server.requests.login.BaseLoginResponse;
import com.beardedhen.formhatcher.server.requests.login.LoginRequest;
import com.beardedhen.stubs.server.FormsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteRequestHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RemoteRequestFailureParams failureOf(Application app) {
        // A one-element array, so the anonymous listener can set a value that the method returns.
        final RemoteRequestFailureParams[] failure = new RemoteRequestFailureParams[1];
        // failure[0] is read as soon as processRequest returns, so the assertions depend on the
        // listener having been called by then.
        new RemoteRequestHandler<BaseLoginResponse>().processRequest(app, new LoginRequest(app, "inspector", "wrong"),
                new RemoteResponseListener<BaseLoginResponse>() {
                    @Override
                    public void responseSuccess(BaseLoginResponse response) {
                    }

                    @Override
                    public void responseFailure(RemoteRequestFailureParams failureParams) {
                        failure[0] = failureParams;
                    }
                }, new JSONSerialiser(), false, true);
        return failure[0];
    }

    @Test
    public void failuresAreReportedWithTheirKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server keeps its data under the TemporaryFolder, which is removed after the test.
        FormsServer server = ServerTestSupport.startServer(app, folder.getRoot());
        try {
            RemoteRequestFailureParams refused = failureOf(app);
            assertTrue(refused.isAuthenticationError());
            assertFalse(refused.isConnectionError());
            // A 401 with the authentication flag set and the connection flag clear means the
            // server answered but refused the wrong password.
            assertEquals(401, refused.getStatusCode());
            // the server spells it WWW-Authenticate; LoginDialog asks for Www-Authenticate
            assertTrue(refused.getResponseHeaders().containsKey("Www-Authenticate"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }

        // With the server stopped, the same host URL now fails to connect.
        assertTrue(failureOf(app).isConnectionError());

        AppSettings.setServerHostUrl(app, null);
        RemoteRequestFailureParams noHost = failureOf(app);
        assertTrue(noHost.isConnectionError());
        // No host means no response at all, so the status code stays 0.
        assertEquals(0, noHost.getStatusCode());
    }
}
