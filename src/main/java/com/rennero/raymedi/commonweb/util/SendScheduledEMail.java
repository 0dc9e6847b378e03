package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The history of the report mails sent (table hq_email_out).
 */
public class SendScheduledEMail {

	private static Logger logger = Logger.getLogger("SendScheduledEMail.class");

	/**
	 * Records a mail that was sent.
	 * @param type 'M' for a mail sent by hand, 'S' for a scheduled one
	 */
	public static void updateSendingHistort(String toIds, String message, StringBuffer sentBy, int reportId, char type) {
		String sql = "insert into hq_email_out(HEO_RECIPIENT,HEO_MESSAHE,HEO_MESSAHE_TYPE,HEO_SEND_DATE,HEO_SEND_BY,"
				+ "HEO_REPORT_ID,HEO_STATUS) values(?,?,?,?,?,?,'S')";
		// Uses its own connection, kept apart from the caller's.
		try (Connection con = ConnectionUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, toIds);
			ps.setString(2, message);
			ps.setString(3, String.valueOf(type));
			// The send time is the time of recording, by this JVM's clock.
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			// A null sentBy is stored as null.
			ps.setString(5, sentBy == null ? null : sentBy.toString());
			ps.setInt(6, reportId);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to record the mail sent", e);
		}
	}
}
