/*
 * Shared helpers for loading properties files, Blowfish decryption paired with BlowFishUtil, date
 * comparison, and reading the project_properties table into an in-memory map. loadCommonMapList
 * builds a fresh map and swaps it in only after every row is read.
 */
package com.rennero.raymedi.common.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public class CommonUtil {

	private static Logger logger = Logger.getLogger("CommonUtil.class");

	/**
	 * The platform line separator, e.g. "\r\n" on Windows.
	 */
	public static final String nl = System.getProperty("line.separator");

	/** project_properties, as loadCommonMapList read it */
	private static Map<String, String> projectProperties = new HashMap<String, String>();

	public static Properties getProperties(String file) throws Exception {
		Properties props = new Properties();
		// Try-with-resources closes the stream even when load fails.
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	/**
	 * @return the text that BlowFishUtil.blowfishEncryption encrypted with key
	 */
	public static String blowfishDecryption(byte[] encrypted, String key) throws Exception {
		// Uses the same Blowfish/ECB/PKCS5Padding cipher and UTF-8 key bytes as the encryption
		// side; a wrong key or damaged bytes make doFinal throw or yield garbled text.
		return new String(BlowFishUtil.cipher(Cipher.DECRYPT_MODE, key).doFinal(encrypted), StandardCharsets.UTF_8);
	}

	/**
	 * @return true when nextDate is not after stopDate
	 */
	public static boolean checkDate(Calendar stopDate, Calendar nextDate) {
		// Equal dates count as in range, so a nextDate equal to stopDate gives true.
		return !nextDate.after(stopDate);
	}

	/**
	 * Loads the common lists (project_properties) into memory.
	 */
	public static void loadCommonMapList() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		try (Connection con = ConnectionUtil.getConnection();
				ResultSet rs = DatabaseUtil.getResultSet(con, "select PROP_NAME, PROP_VALUE from project_properties")) {
			while (rs.next()) {
				// A repeated PROP_NAME keeps the last value read.
				map.put(rs.getString(1), rs.getString(2));
			}
		}
		// Swapped in only after the whole read succeeds, so a failing query leaves the previous
		// map in place.
		projectProperties = map;
		logger.log(Level.INFO, "Loaded " + map.size() + " project properties");
	}
}
