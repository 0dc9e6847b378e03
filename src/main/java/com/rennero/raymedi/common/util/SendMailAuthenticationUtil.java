/*
 * Builds and sends one HTML mail, with optional attachments, through JavaMail. postMail turns a
 * SendMailConfig into session properties and adds an authenticator only when the config requires
 * authentication. It then fills the TO, CC and BCC lists through setRecipients. The body is a
 * multipart message: the HTML text first, then one part per file in the order of files.
 * Transport.send delivers it.
 */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through the SMTP server of a SendMailConfig.
 */
public class SendMailAuthenticationUtil {

	/** the largest attachment the program mails, in MB (project property ATTACHMENT_FILE_SIZE_IN_MB) */
	public static double ATTACHMENT_FILE_SIZE = 10;

	/**
	 * Sends an HTML message with the files attached; cc, bcc and files may be null.
	 * @param fileNames the names the attachments are given, null for the files' own names
	 */
	public static void postMail(SendMailConfig config, String[] to, String[] cc, String[] bcc, String from,
			String subject, String message, String[] files, String[] fileNames) throws Exception {
		// Properties values are set as text, so the port and the flags are converted: port 587
		// becomes "587" and true becomes "true".
		Properties props = new Properties();
		props.put("mail.smtp.host", config.SMTP_HOST_NAME);
		props.put("mail.smtp.port", String.valueOf(config.SMTP_PORT));
		props.put("mail.smtp.auth", String.valueOf(config.SMTP_AUTH_REQUIRED));
		props.put("mail.smtp.starttls.enable", String.valueOf(config.SMTP_TLS_ENABLED));
		// Stays null when authentication is not required, so the session is made without
		// credentials.
		Authenticator authenticator = null;
		if (config.SMTP_AUTH_REQUIRED) {
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(config.SMTP_AUTH_USER, config.SMTP_AUTH_PWD);
				}
			};
		}
		MimeMessage mail = new MimeMessage(Session.getInstance(props, authenticator));
		mail.setFrom(new InternetAddress(from));
		setRecipients(mail, Message.RecipientType.TO, to);
		setRecipients(mail, Message.RecipientType.CC, cc);
		setRecipients(mail, Message.RecipientType.BCC, bcc);
		// The subject is encoded as UTF-8 so that non-ASCII subjects keep their characters.
		mail.setSubject(subject, "UTF-8");

		Multipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setContent(message, "text/html; charset=UTF-8");
		content.addBodyPart(text);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.setDataHandler(new DataHandler(new FileDataSource(files[i])));
				// fileNames is matched to files by index. A shorter array or a null entry falls
				// back to the file's own name: files {"/tmp/a.pdf","/tmp/b.pdf"} with fileNames
				// {"Report.pdf"} yields Report.pdf and b.pdf.
				attachment.setFileName(fileNames != null && i < fileNames.length && fileNames[i] != null
						? fileNames[i] : new File(files[i]).getName());
				content.addBodyPart(attachment);
			}
		}
		mail.setContent(content);
		Transport.send(mail);
	}

	private static void setRecipients(MimeMessage mail, Message.RecipientType type, String[] addresses)
			throws Exception {
		// A null list adds nobody. Null or blank addresses are skipped, and the others are trimmed
		// before parsing.
		if (addresses == null) {
			return;
		}
		for (String address : addresses) {
			if (address != null && address.trim().length() > 0) {
				mail.addRecipient(type, new InternetAddress(address.trim()));
			}
		}
	}
}
