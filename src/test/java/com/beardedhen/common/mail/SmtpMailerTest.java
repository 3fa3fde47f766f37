/*
 * Tests SmtpMailer against a GreenMail SMTP server that is started fresh on loopback before each
 * test and stopped after it. One test checks that a single send reaches every recipient with the
 * subject, body and sender intact. The other stops the server first and expects send to fail with
 * a MessagingException.
 */
package com.beardedhen.common.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpMailerTest {

    private GreenMail greenMail;

    @Before
    public void startServer() {
        // Port 0 lets the server pick a free port, which the tests read back through
        // getSmtp().getPort().
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // The account the mailer logs in as; its address is also the sender the first test
        // expects.
        greenMail.setUser("reports@mailer.example", "secret");
    }

    @After
    public void stopServer() {
        greenMail.stop();
    }

    @Test
    public void sendDeliversTheMailToEveryRecipient() throws Exception {
        SmtpMailer mailer = new SmtpMailer("127.0.0.1", "reports@mailer.example", "secret",
                greenMail.getSmtp().getPort(), true, false);
        mailer.setRecipients(new String[] {"support@example.com", "help@example.com"});
        mailer.setSubject("Failed Definition Read Report");
        mailer.setBody("Device Id: 42");

        mailer.send();

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail stores one copy per recipient, so two recipients give two received messages.
        assertEquals(2, received.length);
        MimeMessage message = received[0];
        assertEquals("Failed Definition Read Report", message.getSubject());
        assertEquals("Device Id: 42", GreenMailUtil.getBody(message));
        assertEquals(new InternetAddress("reports@mailer.example"), message.getFrom()[0]);
        // Both addresses appear on the one message, in the order they were set.
        assertArrayEquals(new Address[] {new InternetAddress("support@example.com"),
                new InternetAddress("help@example.com")}, message.getAllRecipients());
    }

    @Test(expected = MessagingException.class)
    public void sendThrowsWhenTheServerIsUnreachable() throws Exception {
        // The port is read before stopping, so the mailer targets a port that nothing listens on
        // any more.
        int port = greenMail.getSmtp().getPort();
        greenMail.stop();
        SmtpMailer mailer = new SmtpMailer("127.0.0.1", "reports@mailer.example", "secret", port, true, false);
        mailer.setRecipients(new String[] {"support@example.com"});
        mailer.send();
    }
}
