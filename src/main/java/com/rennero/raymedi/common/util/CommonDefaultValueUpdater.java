package com.rennero.raymedi.common.util;

import java.util.HashMap;

/**
 * The rows the default-value updaters loaded in a run, kept to skip duplicates.
 */
public class CommonDefaultValueUpdater {

	private static HashMap<String, String> duplicateCheckHashMap = new HashMap<String, String>();

	/**
	 * Starts a run with no rows loaded.
	 */
	public static void clearDuplicateCheckHashMap() {
		// The map is static, so rows stay marked across runs until this is called.
		duplicateCheckHashMap.clear();
	}
}
