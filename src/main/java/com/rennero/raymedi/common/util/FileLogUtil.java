package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A log kept in an HTML file, one line a message, besides the logger of the same name.
 */
public class FileLogUtil {

	/** "app_path": the program's folder */
	public static Map<String, String> filePathMap = new HashMap<String, String>();

	static {
		// Read once, when the class loads, so appDir must be set before FileLogUtil is first used.
		filePathMap.put("app_path", SetupConfig.appDir);
	}

	private final Logger logger;
	private final File file;

	/**
	 * @param append false starts the file anew
	 */
	public FileLogUtil(String loggerName, String dir, String fileName, boolean append) {
		logger = Logger.getLogger(loggerName);
		file = new File(dir, fileName);
		if (!append) {
			file.delete();
		}
	}

	/**
	 * Synchronized so the lines of threads sharing one log do not interleave in the file.
	 */
	public synchronized void log(Level level, String message) {
		logger.log(level, message);
		// The file is opened per message and appended to; a failed write is only logged and never
		// reaches the caller.
		try (Writer writer = new FileWriter(file, true)) {
			writer.write(new Date() + " " + level + ": " + escape(message) + "<br>" + System.lineSeparator());
		} catch (IOException e) {
			logger.log(Level.WARNING, "Unable to write " + file, e);
		}
	}

	private static String escape(String text) {
		// & goes first so the entities added after it are not escaped again; null becomes "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\n", "<br>");
	}
}
