package com.rennero.raymedi.common.util;

/**
 * An error of the program's own rules, with the message for the user.
 */
public class UserDefinedCommonException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The same text as getMessage(), kept in its own field for getErrorMsg.
	 */
	private final String errorMsg;

	public UserDefinedCommonException(String errorMsg) {
		super(errorMsg);
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
