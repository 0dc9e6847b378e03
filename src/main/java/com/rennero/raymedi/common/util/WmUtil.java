package com.rennero.raymedi.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.webmacro.Context;
import org.webmacro.Template;
import org.webmacro.WebMacro;
import org.webmacro.engine.StringTemplate;

public class WmUtil {

	private static Logger logger = Logger.getLogger("WmUtil.class");

	/**
	 * puts into the context what the WebMacro templates of the patch files (EX_TYPE wm_proc)
	 * read besides $PatchUtil: $dbname, the database type name (MYSQL, ...), the name that
	 * DefaultValueUpdate puts for #dbname# in file names
	 */
	public static void initProcedureWebMacro(Context context, String dbTypeName) {
		context.put("dbname", dbTypeName);
	}

	/**
	 * evaluates the template with the values of the context
	 */
	public static String evaluateAsString(WebMacro wm, Context context, String template) {
		try {
			// The template text is parsed again on each call.
			Template t = new StringTemplate(wm.getBroker(), template);
			t.parse();
			return t.evaluateAsString(context);
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "WebMacro evaluation failed for the template: " + template, e);
			throw e;
		}
	}
}
