/*
 * Replacement for the maker's HTML mail sender com.syroria.jdf.mail.MailSendHTML (not
 * published), handed on to JavaMail: one HTML message, the file attached when it exists, SMTP
 * authentication (user = sender e-mail) when a password is set.
 */
package com.syroria.jdf.mail;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSendHTML {

	private String host = null;
	private String port = null;
	private String password = null;
	private boolean ssl = false;
	private boolean debug = false;
	private String senderEmail = null;
	private String senderName = null;
	private InternetAddress sender = null;
	private String subject = null;
	private String contents = null;
	private String[] receivers = null;
	private String file = null;

	public void setMailHost(String host) {
		this.host = host;
	}

	/** The SMTP port as text; blank means 25. */
	public void setPort(String port) {
		this.port = port;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setIsSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	/** Builds the From address of the sender e-mail and name. */
	public void setSender() throws Exception {
		sender = new InternetAddress(senderEmail, senderName, "UTF-8");
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public void setReceiver(String receiver) {
		this.receivers = new String[] { receiver };
	}

	public void setReceivers(String[] receivers) {
		this.receivers = receivers;
	}

	/** The path of the file to attach; it is attached when it exists. */
	public void setFile(String file) {
		this.file = file;
	}

	/** Sends to the one receiver. */
	public void sendMailHtml() throws Exception {
		send(new String[] { receivers[0] });
	}

	/** Sends one message to all receivers. */
	public void sendMultiMailHtml() throws Exception {
		send(receivers);
	}

	private void send(String[] to) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port == null || port.trim().length() == 0 ? "25" : port.trim());
		boolean auth = password != null && password.length() > 0;
		props.put("mail.smtp.auth", String.valueOf(auth));
		if (ssl) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		Session session = auth ? Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(senderEmail, password);
			}
		}) : Session.getInstance(props);
		session.setDebug(debug);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(sender != null ? sender : new InternetAddress(senderEmail));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addresses[i] = new InternetAddress(to[i]);
		}
		message.setRecipients(Message.RecipientType.TO, addresses);
		message.setSubject(subject, "UTF-8");

		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(contents == null ? "" : contents, "text/html; charset=UTF-8");
		multipart.addBodyPart(body);
		if (file != null && new File(file).exists()) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(new File(file));
			multipart.addBodyPart(attachment);
		}
		message.setContent(multipart);
		try {
			Transport.send(message);
		} catch (MessagingException e) {
			throw new Exception("Mail to " + String.join(",", to) + " failed: " + e.getMessage(), e);
		}
	}
}
