package com.rennero.raymedi.common.util;

import java.sql.Connection;

/**
 * The patch's connection, handed to the WebMacro procedures of a patch file as $PatchUtil.
 */
public class PatchUtil {

	private Connection conn;

	/**
	 * The connection of executeSQL's transaction, not the caller's connection.
	 */
	public PatchUtil(Connection conn) {
		this.conn = conn;
	}
}
