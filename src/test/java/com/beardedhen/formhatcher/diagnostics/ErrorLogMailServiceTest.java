package com.beardedhen.formhatcher.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.beardedhen.common.mail.SmtpMailer;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.ErrorLog;
import com.beardedhen.formhatcher.db.ErrorLogDao;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.definitions.FormException;
import com.beardedhen.formhatcher.file.FileDirectories;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * The service's own SMTP account (smtp.gmail.com) is out of reach here, so its mailer records
 * what it would send (SmtpMailerTest sends for real to a loopback server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ErrorLogMailServiceTest.RecordingSmtpMailer.class,
        instrumentedPackages = "com.beardedhen.common.mail")
public class ErrorLogMailServiceTest {

    @Implements(SmtpMailer.class)
    public static class RecordingSmtpMailer {
        static String[] recipients;
        static String subject;
        static String body;
        static int sent;

        @Implementation
        protected void setRecipients(String[] value) { recipients = value; }

        @Implementation
        protected void setSubject(String value) { subject = value; }

        @Implementation
        protected void setBody(String value) { body = value; }

        @Implementation
        protected void send() { sent++; }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RecordingSmtpMailer.sent = 0;
        FlurryAgent.clearRecordedCalls();
    }

    @After
    public void tearDown() {
        TestDatabase.close();
    }

    private void breakCustomerDefinition() throws Exception {
        File dir = FileDirectories.getDirectory(app, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);
        FileWriter writer = new FileWriter(new File(dir, FormDefinitionManager.CUSTOMER_DEFINITION_FILE));
        writer.write("<CustomerDefinition versionCode=\"not a number\"");
        writer.close();
        try {
            InputHoundApplication.getInstance().loadCustomerDefinition();
            fail("a broken customer definition must not load");
        } catch (FormException expected) {
        }
    }

    @Test
    public void parseFailureStoresLogAndMailsItToSupport() throws Exception {
        String[] supportAddresses = InputHoundApplication.getInstance().getCustomerDefinition().getSupportEmailAddresses();
        assertTrue(supportAddresses.length > 0);
        int before = new ErrorLogDao(app).getAll().size();

        breakCustomerDefinition();

        List<ErrorLog> logs = new ErrorLogDao(app).getAll();
        assertEquals(before + 1, logs.size());
        ErrorLog log = logs.get(before);
        assertTrue(log.getPayload().contains(FormDefinitionManager.CUSTOMER_DEFINITION_FILE));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ErrorLogMailService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildIntentService(ErrorLogMailService.class, started).create().handleIntent();

        assertEquals(1, RecordingSmtpMailer.sent);
        assertArrayEquals(supportAddresses, RecordingSmtpMailer.recipients);
        assertEquals("Failed Definition Read Report", RecordingSmtpMailer.subject);
        assertTrue(RecordingSmtpMailer.body.startsWith("Device Id: "));
        assertTrue(RecordingSmtpMailer.body.contains(log.getPayload()));
    }

    @Test
    public void analyticsEventsReachTheAgentOnlyWithAKey() throws Exception {
        AppSettings.setFlurryKey(app, "");
        assertEquals(false, FlurryReporter.startFlurrySession(app));
        int before = new ErrorLogDao(app).getAll().size();
        breakCustomerDefinition();
        assertTrue(FlurryAgent.getRecordedCalls().isEmpty());
        assertEquals(before + 1, new ErrorLogDao(app).getAll().size());

        AppSettings.setFlurryKey(app, "test-key");
        assertTrue(FlurryReporter.startFlurrySession(app));
        breakCustomerDefinition();
        FlurryReporter.endFlurrySession(app);

        List<String> calls = FlurryAgent.getRecordedCalls();
        assertEquals("onStartSession test-key", calls.get(1));
        assertTrue(calls.get(2).startsWith("logEvent CUSTOMER_DEFINITION_PARSE_FAILURE {"));
        assertEquals("onEndSession", calls.get(3));
        AppSettings.setFlurryKey(app, "");
        FlurryReporter.startFlurrySession(app);
    }
}
