/*
 * Holds the SMTP server settings that postMail reads. The user and password are only used when
 * SMTP_AUTH_REQUIRED is true.
 */
package com.rennero.raymedi.common.util;

/**
 * The SMTP server through which SendMailAuthenticationUtil sends mail.
 */
public class SendMailConfig {

	public String SMTP_HOST_NAME;
	public String SMTP_AUTH_USER;
	public String SMTP_AUTH_PWD;
	public int SMTP_PORT;
	public boolean SMTP_TLS_ENABLED;
	public boolean SMTP_AUTH_REQUIRED;

	public SendMailConfig(String hostName, String authUser, String authPwd, int port, boolean tlsEnabled,
			boolean authRequired) {
		SMTP_HOST_NAME = hostName;
		SMTP_AUTH_USER = authUser;
		SMTP_AUTH_PWD = authPwd;
		SMTP_PORT = port;
		SMTP_TLS_ENABLED = tlsEnabled;
		SMTP_AUTH_REQUIRED = authRequired;
	}
}
