package com.rennero.ecommerce.license;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class LicenseDataFactory.
 */
public class LicenseDataFactory {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger.getLogger("LicenseDataFactory.class");
	
	/** The request handler. */
	private static LicenseInterface requestHandler = null;
	
	
/**
 * Inits the license info.
 *
 * @param classPath the class path
 */
public static void initLicenseInfo(String classPath) {
		Class<?> handlerClass = null;
		LOGGER.log(Level.INFO,"Inside the sales order factory class");
		try {
			handlerClass = Class.forName(classPath);
			// Assigned only after the cast succeeds, so on any failure the earlier handler is
			// kept, or null if none was ever loaded.
			requestHandler = (LicenseInterface) handlerClass.newInstance();

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured", e);
		}
}
	
	/**
	 * Gets the license info.
	 *
	 * @return the license info
	 */
	public static LicenseInterface getLicenseInfo() {
		// Null until initLicenseInfo has succeeded once.
		return requestHandler;
	}

}
