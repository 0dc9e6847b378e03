package com.rennero.common.rfw.util;

/**
 * An error of a smart report's rules or data, with the message for the user.
 */
public class SmartReportException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only the message; callers here pass e.getMessage(), not the cause.
	 */
	public SmartReportException(String message) {
		super(message);
	}
}
