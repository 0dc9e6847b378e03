package com.rennero.raymedi.common.api;

/**
 * A scheduled job of the program, started at its start.
 */
public interface SMSJobsInterface {

	/**
	 * Starts the job. It has no return value and throws no checked exception, so an implementation
	 * must handle its own failures.
	 */
	void startJob();
}
