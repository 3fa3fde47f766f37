/*
 * Sends one plain-text message through JavaMail straight to the configured SMTP server. The
 * constructor fixes the server and account. Recipients, subject and body are set through setters
 * before send, which builds a new session from the fields on each call, so one instance can send
 * several messages. send blocks on the network, so it must not run on the main thread.
 */
package com.beardedhen.common.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail from a sender account straight to an SMTP server (JavaMail), without
 * an e-mail app. The sender address is also the account's login name.
 */
public class SmtpMailer {

	private final String host;
	private final String senderAddress;
	private final String senderPassword;
	private final int port;
	private final boolean auth;
	private final boolean ssl;

	/**
	 * These defaults are what send uses when the setters are never called.
	 */
	private String[] recipients = new String[0];
	private String subject = "";
	private String body = "";

	public SmtpMailer(String host, String senderAddress, String senderPassword, int port,
			boolean auth, boolean ssl) {
		this.host = host;
		this.senderAddress = senderAddress;
		this.senderPassword = senderPassword;
		this.port = port;
		this.auth = auth;
		this.ssl = ssl;
	}

	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Connects, logs in when auth is set, and delivers the mail to all recipients.
	 * 
	 * @throws MessagingException when the server cannot be reached or refuses the mail.
	 */
	public void send() throws MessagingException {

		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		// Boolean flags are stored as the strings "true" and "false", the form JavaMail reads from
		// these properties.
		props.put("mail.smtp.auth", String.valueOf(auth));
		props.put("mail.smtp.ssl.enable", String.valueOf(ssl));

		Authenticator authenticator = null;
		if (auth) {
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(senderAddress, senderPassword);
				}
			};
		}

		// Each call makes a new session, so the current field values always apply. Without auth,
		// no authenticator is given.
		Session session = Session.getInstance(props, authenticator);

		InternetAddress[] recipientAddresses = new InternetAddress[recipients.length];
		for (int i = 0; i < recipients.length; i++) {
			// An address that cannot be parsed throws AddressException, which is a
			// MessagingException, before anything is sent.
			recipientAddresses[i] = new InternetAddress(recipients[i]);
		}

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(senderAddress));
		message.setRecipients(Message.RecipientType.TO, recipientAddresses);
		message.setSubject(subject);
		message.setSentDate(new Date());
		message.setText(body);

		// Transport.send opens the connection, logs in through the session's authenticator,
		// delivers the message and closes the connection.
		Transport.send(message);
	}
}
