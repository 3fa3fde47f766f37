/*
 * Checks how a failed customer-definition read is reported: by mail to the support addresses, and
 * by an analytics event. The mail test starts a loopback GreenMail SMTPS server and a stub forms
 * server, and points the error-log SMTP setting at GreenMail. It then syncs a definition that must
 * fail to parse and compares the newest stored error log with the message GreenMail received. The
 * analytics test breaks the local customer definition with and without a Flurry key and reads the
 * calls that FlurryAgent records. Both tests put back the process-wide state they change: the
 * default TLS context and an empty Flurry key.
 */
package com.beardedhen.formhatcher.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.ErrorLog;
import com.beardedhen.formhatcher.db.ErrorLogDao;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.definitions.FormException;
import com.beardedhen.formhatcher.file.FileDirectories;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.server.ServerTestSupport;
import com.beardedhen.formhatcher.server.sync.FormDefinitionSync;
import com.beardedhen.formhatcher.server.sync.SyncTask;
import com.beardedhen.stubs.server.FormsServer;
import com.flurry.android.FlurryAgent;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogMailServiceTest {

    private Application app;

    @Before
    public void setUp() {
        // The Robolectric application; the settings, files and database used below all hang off
        // it.
        app = RuntimeEnvironment.getApplication();
        // FlurryAgent keeps its recorded calls across tests, so the list is cleared here. The
        // second test can then read entries by position.
        FlurryAgent.clearRecordedCalls();
    }

    @After
    public void tearDown() {
        // Closes the database that the test opened through TestDatabase.
        TestDatabase.close();
    }

    /**
     * Writes an unterminated CustomerDefinition tag, whose versionCode is not a number, into the
     * external definitions folder. It then requires loadCustomerDefinition to throw FormException;
     * any other exception propagates and fails the calling test.
     */
    private void breakCustomerDefinition() throws Exception {
        File dir = FileDirectories.getDirectory(app, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);
        FileWriter writer = new FileWriter(new File(dir, FormDefinitionManager.CUSTOMER_DEFINITION_FILE));
        writer.write("<CustomerDefinition versionCode=\"not a number\"");
        writer.close();
        try {
            InputHoundApplication.getInstance().loadCustomerDefinition();
            // Reached only when the broken file loaded, which fails the test.
            fail("a broken customer definition must not load");
        } catch (FormException expected) {
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the mail server's test certificate needs
    public void definitionThatFailsToParseDuringASyncIsMailedToSupport() throws Exception {
        // the setting points the mail at a loopback SMTPS server whose certificate this test trusts
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        // The ServerSetup asks for port 0, so the port actually used is read back from getSmtps()
        // when the setting is written below.
        smtp.start();
        // Kept for the finally block: SSLContext.setDefault is process-wide and would otherwise
        // carry into later tests.
        SSLContext defaultTls = SSLContext.getDefault();
        SSLContext trustAll = SSLContext.getInstance("TLS");
        // A trust manager whose checks never throw, so the JDK's TLS accepts the loopback server's
        // certificate chain. The null key managers mean no client certificate is offered.
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLContext.setDefault(trustAll);
        File folder = new File(app.getCacheDir(), "server");
        folder.mkdirs();
        FormsServer server = ServerTestSupport.startServer(app, folder);
        try {
            // Mail goes to the loopback address on the port GreenMail chose.
            AppSettings.setErrorLogSmtpServer(app, "127.0.0.1", smtp.getSmtps().getPort());
            // A versionCode of 2 with an imageSize attribute. The test expects this served file to
            // fail parsing during the sync and its text to reach the error log.
            Files.write(new File(folder, "customer_definition.xml").toPath(),
                    "<CustomerDefinition versionCode=\"2\" imageSize=\"large\"/>".getBytes("UTF-8"));
            ServerTestSupport.signIn(app);
            ServerTestSupport.RecordingListener listener = new ServerTestSupport.RecordingListener();
            ServerTestSupport.runSync(app, new FormDefinitionSync(SyncTask.SyncJobType.DOWNLOAD_TEMPLATES, app, listener), listener);

            // The last entry of getAll is taken as the newest; an empty log would make
            // logs.get(-1) throw.
            List<ErrorLog> logs = new ErrorLogDao(app).getAll();
            String payload = logs.get(logs.size() - 1).getPayload();
            assertTrue(payload, payload.contains("imageSize=\"large\""));
            MimeMessage[] mails = smtp.getReceivedMessages();
            String[] support = InputHoundApplication.getInstance().getCustomerDefinition().getSupportEmailAddresses();
            // One received message is expected per support address of the loaded customer
            // definition. With no addresses, mails[0] below would throw.
            assertEquals(support.length, mails.length);
            assertEquals("Failed Definition Read Report", mails[0].getSubject());
            // SMTP carries lines ending in CRLF; turning them into LF lets the checks below use
            // plain newlines.
            String body = ((String) mails[0].getContent()).replace("\r\n", "\n");
            assertTrue(body, body.startsWith("Device Id: ") && body.contains("Device Model: "));
            // The payload is trimmed so that surrounding whitespace, which the body need not
            // repeat, does not break the match.
            assertTrue(body, body.contains(payload.trim()));
        } finally {
            // The TLS default is restored before the stops, so it is put back even if a stop
            // throws.
            SSLContext.setDefault(defaultTls);
            server.stop();
            smtp.stop();
        }
    }

    @Test
    public void analyticsEventsReachTheAgentOnlyWithAKey() throws Exception {
        AppSettings.setFlurryKey(app, "");
        // With an empty key no session starts and startFlurrySession returns false.
        assertEquals(false, FlurryReporter.startFlurrySession(app));
        int before = new ErrorLogDao(app).getAll().size();
        breakCustomerDefinition();
        assertTrue(FlurryAgent.getRecordedCalls().isEmpty());
        // Without a key nothing reaches the agent, yet the failure still adds exactly one
        // error-log entry.
        assertEquals(before + 1, new ErrorLogDao(app).getAll().size());

        AppSettings.setFlurryKey(app, "test-key");
        assertTrue(FlurryReporter.startFlurrySession(app));
        breakCustomerDefinition();
        // Between start and end, the broken load must record its parse-failure event. The
        // assertions read entries 1 to 3 and leave entry 0 unchecked.
        FlurryReporter.endFlurrySession(app);

        List<String> calls = FlurryAgent.getRecordedCalls();
        assertEquals("onStartSession test-key", calls.get(1));
        assertTrue(calls.get(2).startsWith("logEvent CUSTOMER_DEFINITION_PARSE_FAILURE {"));
        assertEquals("onEndSession", calls.get(3));
        // Puts back the empty key and reruns startFlurrySession, so no key carries into other
        // tests in the same process.
        AppSettings.setFlurryKey(app, "");
        FlurryReporter.startFlurrySession(app);
    }
}
