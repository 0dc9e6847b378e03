package com.rennero.raymedi.common.util;

/**
 * Follows the progress of DefaultValueUpdate, for the program that runs it (an installer).
 */
public interface ProgressMonitor {

	void addToPendingProgress(int steps);

	void addProgress(int steps, String message);
}
