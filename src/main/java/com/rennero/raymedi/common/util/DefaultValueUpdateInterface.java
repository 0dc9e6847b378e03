package com.rennero.raymedi.common.util;

import java.sql.Connection;

/**
 * A task of DefaultValueUpdate: brings the database up to the settings of a file.
 */
public interface DefaultValueUpdateInterface {

	/**
	 * fileName names the settings file; anything that goes wrong is thrown to the caller.
	 */
	void updateDefaultValue(Connection conn, String fileName) throws Exception;
}
