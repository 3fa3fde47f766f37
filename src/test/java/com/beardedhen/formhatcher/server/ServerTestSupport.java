/*
 * Shared helpers for server tests. startServer starts FormsServer and writes its URL into
 * AppSettings, and signIn stores an authentication token. runSync drives a SyncTask until its
 * listener has recorded an ending. Tests call startServer before signIn or runSync, since both
 * talk to the URL it stores, and they stop the returned server themselves.
 */
package com.beardedhen.formhatcher.server;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.server.requests.login.BaseLoginResponse;
import com.beardedhen.formhatcher.server.requests.login.LoginRequest;
import com.beardedhen.formhatcher.server.sync.SyncTask;
import com.beardedhen.stubs.server.FormsServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in forms server in-process on a free port and points the app at it; drives the
 * services the sync tasks start, since Robolectric only records started services.
 */
public final class ServerTestSupport {

    /**
     * This is the only account the server is given, through singletonMap, and signIn uses it.
     */
    public static final String USER = "inspector";
    public static final String PASSWORD = "secret";

    private ServerTestSupport() {
    }

    public static FormsServer startServer(Context context, File folder) throws IOException {
        FormsServer server = new FormsServer(folder, Collections.singletonMap(USER, PASSWORD));
        // Port 0 leaves the choice of a free port to the system, and getUrl then reports the
        // address in use.
        server.start(0);
        AppSettings.setServerHostUrl(context, server.getUrl());
        return server;
    }

    /**
     * Signs in through the app's login request and stores the token as LoginDialog does.
     */
    public static void signIn(final Context context) {
        new RemoteRequestHandler<BaseLoginResponse>().processRequest(context, new LoginRequest(context, USER, PASSWORD),
                new RemoteResponseListener<BaseLoginResponse>() {
                    @Override
                    public void responseSuccess(BaseLoginResponse response) {
                        AppSettings.setAuthenticationToken(context, response.getAuthenticationToken());
                    }

                    @Override
                    public void responseFailure(RemoteRequestFailureParams failureParams) {
                        // A failure throws an AssertionError carrying the server's status code.
                        throw new AssertionError("sign-in failed: " + failureParams.getStatusCode());
                    }
                }, new JSONSerialiser(), false, true);
    }

    /**
     * Handles every started service (and those they start) on this thread, delivering broadcasts
     * after each one.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application application) throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns. The loop therefore ends once
        // nothing is pending, and that includes services started while an earlier one was handled.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // Runs the IntentService's whole life cycle synchronously on this thread: create,
            // handle the intent, then destroy.
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            // Idling after each service delivers the broadcasts and posts it produced before the
            // next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idles the main looper until the condition holds (background requests post their results
     * there), for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 checks 20 ms apart bound the wait at about ten seconds. It returns either way, so
        // callers check the outcome afterwards.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs a sync job as the sync dialog does: starts it, handles the services it starts and waits
     * until it has ended.
     */
    public static void runSync(final Application application, SyncTask sync, final RecordingListener listener) throws Exception {
        sync.start();
        // First it waits until the job has either ended by itself or started a service that must
        // be handled here.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedService leaves the intent in place for runStartedServices to
                // take.
                return listener.ended() || shadowOf(application).peekNextStartedService() != null;
            }
        });
        runStartedServices(application);
        // Then it waits for the results the services posted to reach the listener.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.ended();
            }
        });
        sync.stop();
    }

    /**
     * Keeps the message that ended the job.
     */
    public static class RecordingListener implements SyncTask.SyncListener {
        /**
         * Each field holds the message of its callback and stays null until that callback fires.
         */
        public String completed;
        public String failed;
        public String error;
        /**
         * Counted separately so a test can check that completion was reported exactly once.
         */
        public int completions;

        public boolean ended() {
            return completed != null || failed != null || error != null;
        }

        /**
         * Per-item progress is not recorded.
         */
        @Override
        public void onItemSucceeded(SyncTask.SyncJobType type, long itemIndex, long totalItems) {
        }

        @Override
        public void onItemFailed(SyncTask.SyncJobType type, long itemIndex, long totalItems) {
        }

        @Override
        public void onSyncFailed(SyncTask.SyncJobType type, String message) {
            failed = message;
        }

        @Override
        public void onSyncError(SyncTask.SyncJobType type, String message) {
            error = message;
        }

        @Override
        public void onSyncCompleted(SyncTask.SyncJobType type, String message) {
            completed = message;
            completions++;
        }
    }
}
