package com.rennero.ecommerce.transaction;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This is factory class to decide the service request Handler Class
 */

public class SalesOrderFactory {
    private static final Logger LOGGER = Logger.getLogger("SalesOrderFactory.class");
    /**
     * Stays null until initService succeeds, so getObject returns null before that.
     */
    private static SalesOrderInterface requestHandler = null;

    /**
     * The single request handler is instantiated from the given class name.
     */
    public static void initService(String classPath) {
	Class<?> handlerClass;
	LOGGER.log(Level.INFO, "Inside the sales order factory class");
	try {
	    handlerClass = Class.forName(classPath);
	    requestHandler = (SalesOrderInterface) handlerClass.newInstance();
	} catch (Exception e) {
	    // Failures are only logged; any handler set by an earlier call stays in place.
	    LOGGER.log(Level.INFO, "Exception occured", e);

	}
    }

    /**
     * Single instance of requestHandle is returned.
     */
    public static SalesOrderInterface getObject() {
	return requestHandler;
    }

}
