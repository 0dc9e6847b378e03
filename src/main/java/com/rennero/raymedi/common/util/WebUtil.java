package com.rennero.raymedi.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * State and helpers of the web program.
 */
public class WebUtil {

	private static CommonAuthInterface authInterface = null;
	private static String defaultCompanyName = null;

	public static void setAuthInterface(CommonAuthInterface auth) {
		authInterface = auth;
	}

	/**
	 * Sets the default company's name: that of the company code in CompanyMast, else the code.
	 */
	public static void setDefaultCompanyNameFromCompanyCode(String companyCode) throws Exception {
		String name = DatabaseUtil.getString("select cname from CompanyMast where ccode = '"
				+ ConnectionUtil.getEscapeString(companyCode) + "'");
		// When the query gives null, the code itself stands as the default name.
		defaultCompanyName = name != null ? name : companyCode;
	}

	/**
	 * The filter of a report column from the request: the request parameter named as the column holds
	 * its value, or several values separated by commas.
	 * @param filterConditionList the column's filter types
	 * @return "column = 'value'", "column in ('v1','v2')", or null when the request has no value for it
	 */
	public static String generateSearchQueryFilter(String column, String[] filterConditionList,
			HttpServletRequest request) {
		// The parameter is looked up by the trimmed column name. A blank value, or no filter
		// types, gives null, so the column adds no condition.
		String value = request.getParameter(column.trim());
		if (value == null || value.trim().length() == 0 || filterConditionList == null
				|| filterConditionList.length == 0) {
			return null;
		}
		// Example: "A, B" for column st gives st in ('A','B'), and "A" gives st = 'A'. Each value
		// is trimmed and escaped before it is quoted.
		String[] values = value.split(",");
		StringBuilder sb = new StringBuilder(column.trim());
		sb.append(values.length == 1 ? " = " : " in (");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('\'').append(ConnectionUtil.getEscapeString(values[i].trim())).append('\'');
		}
		if (values.length > 1) {
			sb.append(')');
		}
		return sb.toString();
	}
}
