/*
 * Runs an external command and returns its standard and error output as text in the platform's
 * default charset.
 */
package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

public class SystemUtil {

	/**
	 * Runs a command in workDir and waits for its end.
	 * @return { its standard output, its error output }
	 */
	public static String[] executeCommand(String[] command, File workDir) throws Exception {
		Process process = new ProcessBuilder(command).directory(workDir).start();
		// Closing stdin means a command that reads input sees end of input instead of waiting.
		process.getOutputStream().close();
		// The error stream is read on another thread while this one reads standard output, so
		// neither pipe fills up and stalls the process.
		CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
		String output = read(process.getInputStream());
		process.waitFor();
		return new String[] { output, error.get() };
	}

	private static String read(InputStream in) {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), Charset.defaultCharset());
		} catch (Exception e) {
			// A read failure comes back as the exception's text in place of the output.
			return e.toString();
		}
	}
}
