package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Reads db_config.ini and writes the files made from it: templates with ##placeholders##, the
 * scheduler's quartz.properties and the batch file of the database settings.
 */
public class DatabaseConfigGen {

	private Properties props = new Properties();

	public void loadConfigFile(String iniFile) throws Exception {
		props = CommonUtil.getProperties(iniFile);
	}

	/**
	 * @return the trimmed value of the key, null when db_config.ini does not have it
	 */
	public String getProperty(String key) {
		String value = props.getProperty(key);
		// Trimmed so blanks after a value in db_config.ini do not reach the generated files.
		return value == null ? null : value.trim();
	}

	/**
	 * Adds a replacement, placeholder then value, to replacements.
	 */
	public void addVecProperty(Vector<String> replacements, String placeholder, String value) {
		replacements.add(placeholder);
		// A null value becomes "" so every placeholder keeps its partner, and String.replace,
		// which rejects null, is never given one.
		replacements.add(value == null ? "" : value);
	}

	/**
	 * Writes outFile from templateFile with each placeholder of replacements, and of extraReplacements
	 * (placeholder, value, ...), replaced by its value.
	 */
	public void dbConfigConversion(String templateFile, String outFile, Vector<String> replacements,
			String[] extraReplacements) throws Exception {
		File template = new File(templateFile);
		if (!template.exists()) {
			throw new FileNotFoundException(templateFile);
		}
		String text = Files.readString(template.toPath(), StandardCharsets.UTF_8);
		// Pairs are applied in order, so a value that holds a later placeholder is replaced as
		// well; a trailing placeholder without a value is ignored. Example: ##A## to "x ##B##",
		// then ##B## to "y", gives "x y".
		for (int i = 0; i + 1 < replacements.size(); i += 2) {
			text = text.replace(replacements.get(i), replacements.get(i + 1));
		}
		// Applied after replacements, so these see only the placeholders that list left.
		for (int i = 0; i + 1 < extraReplacements.length; i += 2) {
			text = text.replace(extraReplacements[i], extraReplacements[i + 1]);
		}
		write(outFile, text);
	}

	/**
	 * Writes outFile from the quartz.properties sourceFile, each ##key## replaced by the key's value in db_config.ini.
	 */
	public void dbConfigQuartzProperties(String sourceFile, String outFile) throws Exception {
		File source = new File(sourceFile);
		if (!source.exists()) {
			throw new FileNotFoundException(sourceFile);
		}
		String text = Files.readString(source.toPath(), StandardCharsets.UTF_8);
		for (String key : props.stringPropertyNames()) {
			// Keys come from the properties themselves, so getProperty never returns null here.
			text = text.replace("##" + key + "##", getProperty(key));
		}
		write(outFile, text);
	}

	/**
	 * Writes dbconfig.bat in workingDir: a "set key=value" line for each setting of db_config.ini.
	 */
	public void generateDBConfigBatchFile(String workingDir) throws Exception {
		// CRLF line ends, as the Windows batch file expects.
		StringBuilder sb = new StringBuilder("@echo off").append("\r\n");
		// TreeSet sorts the keys, so the settings appear in the same order on every run.
		for (String key : new TreeSet<String>(props.stringPropertyNames())) {
			sb.append("set ").append(key).append('=').append(getProperty(key)).append("\r\n");
		}
		write(workingDir + File.separator + "dbconfig.bat", sb.toString());
	}

	private static void write(String file, String text) throws Exception {
		File out = new File(file);
		// A bare file name has no parent; otherwise missing folders are made before the write.
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		Files.writeString(out.toPath(), text, StandardCharsets.UTF_8);
	}
}
