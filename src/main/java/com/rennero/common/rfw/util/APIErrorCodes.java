/*
 * Defines the error codes and messages the report API returns. Each enum constant holds a numeric
 * code and a fixed message, and toString renders the constant as a small JSON error object. The
 * optional description is mutable state held on the shared constant.
 */
package com.rennero.common.rfw.util;

import org.apache.commons.lang.StringEscapeUtils;

public interface APIErrorCodes
{
	public enum Errors
	{
		INVALID_REPORT_ID(5001,"Invalid report ID"),
		USER_PERMISSION(8001,"You do not have access to view this report ,Please get the permission from your admin"),
		EMPTY_VALUE(5002,"Mandatory field has empty or null value"),
		INTERNAL_PROCESSING_ERROR(5003,"Internal server error while processing request"),
		NO_RECORDS(5004,"No records available"),
		INVALID_JSON(5005,"Invalid JSON request"),
		RESOURCE_NOT_FOUND(5006,"Resource not available"),
		MISSING_API_PARAM(5007,"Missing parameters error"),
		RECORD_EXISTS(5009,"Record already exists"),
		INVALID_PARA(5010,"Invalid parameters or required parameters not available"),
		MAIL_SEND_PROBLEM(5011,"Problem in sending mail"),
		INVALID_EMAILID(5012,"Invalid Email id"),
		/**
		 * Codes are not unique here. 5012 is also used by INVALID_EMAILID and INVALID_WIDTH, 5013
		 * by INVALID_EXPORT_TYPE and NOT_BASE_REPORT, and 6004 by two constants, so getCode alone
		 * cannot tell which constant produced an error.
		 */
		INVALID_FILTERS(5012,"Invalid Filters to save"),
		INVALID_EXPORT_TYPE(5013,"Invalid export type"),
		INVALID_WIDTH(5012,"Invalid data to save"),
		NOT_BASE_REPORT(5013,"Unable to add as favourite ,Please contact administrator"),
		 NO_ADMIN_RIGHTS(5014,"UnAuthorized operation, Please contact administrator to enable the settings"),
		 INVALID_REQUEST(6000,"Invalid Request"),
		 DUPLICATE_RELATED_REPORT(6001,"Already added as related report"),
		 NO_RELATED_REPORT(6002,"No related report available"),
		 EMAILID_NOT_AVAILABLE(6003,"Email ids not found"),
		 ALREADY_SAVED_SEARCH(6004,"Search already saved for the user"),
		 INVALID_SAVE_SEARCH(6004,"Invalid or empty search to save"),
		 GROUP_EXPORT_ROWS_EXCEEDED (7001,"Report exceeds maximum limit of 65536 rows. Please use filters and then export (or) Please export upto lesser levels.");
		

		private final int code;
		private final String message;
		/**
		 * Each enum constant is a single instance, so a description set by one caller is seen by
		 * every later caller of the same constant. Neither toString form includes it.
		 */
		private String desc = null;

		/**
		 * The JSON is built from these three pieces. The message text goes between the first two
		 * and the code between the last two.
		 */
		private static final String ERROR_MESSAGE_STR = "{ \"status\" : \"error\",\"message\":\"";
		private static final String ERROR_CODE_STR = "\",\"code\":";
		private static final String END_ERROR_STR = "}";

		Errors(int code, String message)
		{
			this.code = code;
			this.message = message;
		}

		public String getMessage()
		{
			return this.message;
		}

		public int getCode()
		{
			return this.code;
		}

		public void setDescription(String desc)
		{
			this.desc = desc;
		}

		public String getDescription()
		{
			return desc;
		}

		/**
		 * Example: NO_RECORDS gives { "status" : "error","message":"No records
		 * available","code":5004}.
		 */
		@Override
		public String toString()
		{
			StringBuilder errRes = new StringBuilder(100);
			errRes.append(ERROR_MESSAGE_STR).append(this.message);
			errRes.append(ERROR_CODE_STR).append(this.code);
			errRes.append(END_ERROR_STR);

			return errRes.toString();
		}

		/**
		 * Appends msg directly after the fixed message with no separator. msg is passed through
		 * escapeJava, so its quotes and backslashes become escapes and do not end the JSON string.
		 * A null msg gives the same text as toString(). Example: INVALID_REPORT_ID with ": 7"
		 * gives the message Invalid report ID: 7.
		 */
		public String toString(String msg)
		{
			StringBuilder errRes = new StringBuilder(100);
			errRes.append(ERROR_MESSAGE_STR).append(this.message);

			if (msg != null)
			{
				errRes.append(StringEscapeUtils.escapeJava(msg));
			}
			errRes.append(ERROR_CODE_STR).append(this.code);
			errRes.append(END_ERROR_STR);

			return errRes.toString();
		}

	}

	
}
