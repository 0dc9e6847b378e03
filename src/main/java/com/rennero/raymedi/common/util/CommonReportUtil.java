package com.rennero.raymedi.common.util;

/**
 * The report settings of the program.
 */
public class CommonReportUtil {

	/** true when the program runs as the WebReporter */
	public static boolean isWebReporter = false;
	/** project property ACCOUNT_TYPE_VALUE */
	public static int REPORT_ACC_TYPE_VALUE = 0;
	/** the retail outlet whose reports the WebReporter shows */
	public static int DEFAULT_WR_RETAIL_OUTLET_ID = 0;

	/**
	 * @return value trimmed, or null for null, a blank text and "null"
	 */
	public static String getNullCheckedValue(String value) {
		// "null" in any case counts as absent, e.g. " NULL " gives null and " a " gives "a".
		if (value == null || value.trim().length() == 0 || "null".equalsIgnoreCase(value.trim())) {
			return null;
		}
		return value.trim();
	}
}
