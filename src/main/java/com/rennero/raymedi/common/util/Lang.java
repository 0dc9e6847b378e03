package com.rennero.raymedi.common.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's labels: a label key (a report name, "RCOL_...") resolves through the resource
 * bundle "Lang" where it holds the key, and stands for itself otherwise.
 */
public class Lang {

	public static String get(String key) {
		if (key == null) {
			return null;
		}
		try {
			// A missing bundle or key both return the key itself, looked up on each call with the
			// default locale.
			return ResourceBundle.getBundle("Lang").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
