package com.rennero.raymedi.common.util;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The check of the setup files: the MD5 of each file that was loaded, in dbpatch_check_info
 * (CHK_TYPE '0'), so that a file that has not changed is not loaded again.
 */
public class XmlUtil {

	/**
	 * Records the MD5 of the file.
	 * @return true when the file is new or has changed since it was last recorded
	 */
	public static boolean createCheckFile(Connection conn, String path) throws Exception {
		// Rows are keyed by the absolute path. The file matches its row only while it is reached
		// through the same path from the same working folder.
		String fileName = new File(path).getAbsolutePath();
		// BigInteger drops leading zeros, so a digest starting with 0x0a gives 31 hex digits. Only
		// values made here are compared, so the form stays the same on both sides.
		String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()))).toString(16);
		String old = null;
		try (PreparedStatement ps = conn.prepareStatement("select CHK_INFO from dbpatch_check_info where XML_FILENAME=? and CHK_TYPE='0'")) {
			ps.setString(1, fileName);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					old = rs.getString(1);
				}
			}
		}
		// An unchanged file leaves its row as it was and reports false.
		if (md5.equals(old)) {
			return false;
		}
		// The first time a file is seen, a row is inserted. A changed file only has its MD5 and
		// time updated.
		String query = old == null
				? "insert into dbpatch_check_info (CHK_INFO,XML_FILENAME,ORDER_NO,CHK_TYPE,UPDATED_TIME,IS_DB_AFFECTED) values (?,?,0,'0',now(),'1')"
				: "update dbpatch_check_info set CHK_INFO=?, UPDATED_TIME=now() where XML_FILENAME=? and CHK_TYPE='0'";
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, md5);
			ps.setString(2, fileName);
			ps.executeUpdate();
		}
		return true;
	}

	/**
	 * Forgets the file's MD5, so that the file is loaded again on the next run.
	 */
	public static void revertCheckFile(Connection conn, String path) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("delete from dbpatch_check_info where XML_FILENAME=? and CHK_TYPE='0'")) {
			ps.setString(1, new File(path).getAbsolutePath());
			ps.executeUpdate();
		}
	}
}
