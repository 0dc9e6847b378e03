package com.rennero.ecommerce.transaction;

import java.sql.Connection;

/**
 * Service Request Interface
 */
public interface SalesOrderInterface {

	/**
	 * public API requests invoke the server calls in this format.
	 */
	public String saveOrder(String json, String contextPath, String userId, Connection connection) throws Exception;
	/**
	 * Both update methods run on the caller's Connection and take a status code with a message.
	 */
	public String updateOnlineSo(Connection connection, String onlineSoNo, int errorStatus, String errorMsg) throws Exception;
	public String updateOnlineSoBill(Connection connection, String onlineSoBillNo, int boStatus, String errorMsg) throws Exception ;
}
