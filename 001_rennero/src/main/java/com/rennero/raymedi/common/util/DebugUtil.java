package com.rennero.raymedi.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Texts for debug logging.
 */
public class DebugUtil {

	public static String getStacktraceAsString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return the keys of the map, comma separated
	 */
	public static String getKeyListString(Map map) {
		StringBuilder sb = new StringBuilder();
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
}
