package com.rennero.raymedi.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The encrypted setup files: Base64 text of the Blowfish encryption of the file.
 */
public class EncryptDecryptFileUtil {

	private static final String KEY = "<BLOWFISH_KEY>";

	/**
	 * Writes the decrypted copy of encFile into tmpDir, under the same name.
	 * @return the path of the copy
	 */
	public static String writeDecryptedFile(String encFile, String tmpDir) throws Exception {
		File source = new File(encFile);
		// The text is read as ASCII and trimmed, so a trailing line break is not decrypted.
		String text = BlowFishUtil.decryptString(Files.readString(source.toPath(), StandardCharsets.US_ASCII).trim(), KEY);
		File target = new File(tmpDir, source.getName());
		// Creates tmpDir when missing; an earlier copy of the same name is overwritten.
		target.getParentFile().mkdirs();
		Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
		return target.getPath();
	}
}
