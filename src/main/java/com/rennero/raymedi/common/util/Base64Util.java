/*
 * Converts bytes to Base64 text and back.
 */
package com.rennero.raymedi.common.util;

import java.util.Base64;

public class Base64Util {

	public static String byteArrayToBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64ToByteArray(String text) {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
		return Base64.getMimeDecoder().decode(text);
	}
}
