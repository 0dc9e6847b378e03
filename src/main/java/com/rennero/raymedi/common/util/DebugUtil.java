package com.rennero.raymedi.common.util;

import com.rennero.smart.api.core.APIRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Texts for debug logging.
 */
public class DebugUtil {

	private static final Logger LOGGER = Logger.getLogger("DebugUtil.class");

	public static String getStacktraceAsString(Throwable t) {
		StringWriter sw = new StringWriter();
		// t must not be null.
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return the keys of the map, comma separated
	 */
	public static String getKeyListString(Map map) {
		StringBuilder sb = new StringBuilder();
		// A null map gives "".
		if (map != null) {
			for (Object key : map.keySet()) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(key);
			}
		}
		return sb.toString();
	}

	/**
	 * Logs what a failed Smart API request was: method, path, fields and search (not its body, which may hold
	 * passwords).
	 */
	public static void printRequestDetails(APIRequest request) {
		LOGGER.log(Level.SEVERE, "Request : " + request.getMethod() + " " + request.getPathInfo() + " fields="
				+ (request.getFields() == null ? null : String.join(",", request.getFields())) + " q=" + request.getQuery());
	}
}
