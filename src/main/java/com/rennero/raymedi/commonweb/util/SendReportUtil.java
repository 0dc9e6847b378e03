package com.rennero.raymedi.commonweb.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Checks of the mails that send reports, and the clean-up of their files.
 */
public class SendReportUtil {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+");

	/**
	 * @param csvEmails one or more e-mail ids, separated by commas
	 * @return true when every id is a well-formed e-mail id
	 */
	public static boolean emailValidate(String csvEmails) throws Exception {
		if (csvEmails == null || csvEmails.trim().length() == 0) {
			return false;
		}
		for (String email : csvEmails.split(",")) {
			if (email.trim().length() > 0 && !EMAIL.matcher(email.trim()).matches()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes the file that was sent, and the files of the same name with another extension.
	 */
	public static void deleteProcessedFiles(String baseFileName) {
		if (baseFileName == null) {
			return;
		}
		File file = new File(baseFileName);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Example: report.pdf deletes report.pdf, report.csv and report.tmp.xls in its folder. A
		// name without a dot matches itself and name.*.
		String base = dot > 0 ? name.substring(0, dot) : name;
		File dir = file.getAbsoluteFile().getParentFile();
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && (f.getName().equals(name) || f.getName().startsWith(base + "."))) {
					f.delete();
				}
			}
		}
	}
}
