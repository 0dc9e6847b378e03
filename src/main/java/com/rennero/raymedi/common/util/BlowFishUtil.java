package com.rennero.raymedi.common.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish encryption of texts (UTF-8) with a text key.
 */
public class BlowFishUtil {

	public static byte[] blowfishEncryption(String text, String key) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param encrypted the Base64 text of blowfishEncryption's bytes
	 */
	public static String decryptString(String encrypted, String key) throws Exception {
		// The decryption goes through CommonUtil, which builds its cipher with cipher() below.
		return CommonUtil.blowfishDecryption(Base64Util.base64ToByteArray(encrypted), key);
	}

	static Cipher cipher(int mode, String key) throws Exception {
		// Both directions use this one transformation, so the bytes made by one decrypt with the
		// other.
		Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		// The key is the UTF-8 bytes of the text; Blowfish takes 4 to 56 bytes, and other lengths
		// fail at init.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
		return cipher;
	}
}
