/*
 * Picks the query-generator class for the configured database and hands out instances of it.
 * initDBTypeObject must run first: it maps ConnectionUtil.databaseType to a class name, loads that
 * class by reflection and stores one shared instance. getDBTypeObj(version) then creates a fresh
 * instance of the same class on each call and sets the version on it. The no-argument form returns
 * the shared instance as it is.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryGenFactory {
	
	
	private static final Logger LOGGER = Logger.getLogger("QueryGenFActory.class");
	private static QueryGenInterface requestHandler = null;
	
	/**
	 * Any failure is only logged and leaves requestHandler unchanged, which is null if it was
	 * never set. That includes a database type outside 0 to 2, where getPath gives null and
	 * Class.forName rejects it.
	 */
	public static void initDBTypeObject()
	{
		Class<?> handlerClass = null;
		try{	
				LOGGER.log(Level.INFO,"####Path:::::"+getPath());
				handlerClass = Class.forName(getPath());
				requestHandler =(QueryGenInterface)handlerClass.newInstance();
				
		}catch(Exception e){
			LOGGER.log(Level.INFO,"Exception occured",e);
		}
	}
	
	// 0 = MySQL, 1 = Oracle, 2 = MSSQL
	private static String getPath() {
		if(ConnectionUtil.databaseType == 0)
		{
			return "com.rennero.ecommerce.queryGen.QueryMySQL";
		}
		else if(ConnectionUtil.databaseType == 1)
		{
			return "com.rennero.ecommerce.queryGen.QueryOracle";
		}
		else if(ConnectionUtil.databaseType == 2)
		{
			return "com.rennero.ecommerce.queryGen.QueryMSSQL";
		}else
			return null;	
	}
	
	public static QueryGenInterface getDBTypeObj(String version)
	{
		LOGGER.log(Level.INFO,"Version ::::::::::: "+version);
		// A new instance per call keeps one caller's version from changing the generator another
		// caller holds. If instantiation fails, the shared instance is used instead and its
		// version is overwritten.
		QueryGenInterface handler = requestHandler;
		try{
			handler = requestHandler.getClass().newInstance();
		}catch(Exception e){
			LOGGER.log(Level.INFO,"Exception occured",e);
		}
		handler.setVersion(version);
		return handler;
	}	
   /**
    * Returns the shared instance, whose version is whatever was last set on it, if anything.
    */
   public static QueryGenInterface getDBTypeObj() {
		return requestHandler;
	}
}
