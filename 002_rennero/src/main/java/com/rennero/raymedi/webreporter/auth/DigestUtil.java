package com.rennero.raymedi.webreporter.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of the WebReporter's identities.
 */
public class DigestUtil {

	/**
	 * @return the MD5 digest of the text (UTF-8) as 32 lower-case hex digits
	 */
	public static String getMD5(String text) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder(32);
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
