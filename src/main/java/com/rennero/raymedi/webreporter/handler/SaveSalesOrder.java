package com.rennero.raymedi.webreporter.handler;

import com.rennero.ecommerce.transaction.SalesOrderInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Saves and updates sales orders through the POS's procedures: a &lt;salesOrder&gt; XML is saved by
 * Sb_Order_Save, which answers the reply XML (status, id, object, errordesc); a status update of an order
 * goes to USP_Update_Order_Status, its billing to Usp_ServQuickBillSave. The sales order service of
 * SalesOrderFactory.
 */
public class SaveSalesOrder implements SalesOrderInterface {

	private static final Logger LOGGER = Logger.getLogger("SaveSalesOrder.class");

	/**
	 * Parameter 4 returns the procedure's reply. The statement is closed here; the connection
	 * belongs to the caller and stays open.
	 */
	public String saveOrder(String xml, String userId, String mode, Connection connection) throws Exception {
		CallableStatement callableStatement = connection.prepareCall("call Sb_Order_Save(?,?,?,?)");
		try {
			callableStatement.setString(1, xml);
			callableStatement.setString(2, userId);
			callableStatement.setString(3, mode);
			callableStatement.registerOutParameter(4, Types.VARCHAR);
			callableStatement.execute();
			String output = callableStatement.getString(4);
			LOGGER.log(Level.INFO, "Sales order saved: " + output);
			return output;
		} finally {
			callableStatement.close();
		}
	}

	/**
	 * Sets the status of an order (JSON {orderPK, status}); printed when acknowledged and printRequired is 1.
	 */
	public String updateOnlineSo(Connection connection, String userId, int printRequired, String json) throws Exception {
		JSONObject order = new JSONObject(json);
		String status = order.getString("status");
		CallableStatement callableStatement = connection.prepareCall("call USP_Update_Order_Status(?,?,?,?)");
		try {
			// toString followed by a parse accepts orderPK either as a JSON number or as numeric
			// text.
			callableStatement.setInt(1, Integer.parseInt(order.get("orderPK").toString()));
			callableStatement.setString(2, status);
			// The print flag is passed only for an acknowledged status; any other status sends 0.
			callableStatement.setInt(3, "acknowledged".equalsIgnoreCase(status) ? printRequired : 0);
			callableStatement.registerOutParameter(4, Types.VARCHAR);
			callableStatement.execute();
			return callableStatement.getString(4);
		} finally {
			callableStatement.close();
		}
	}

	/**
	 * Bills an order (JSON {orderPK}).
	 */
	public String updateOnlineSoBill(Connection connection, String userId, int printRequired, String json) throws Exception {
		JSONObject order = new JSONObject(json);
		CallableStatement callableStatement = connection.prepareCall("call Usp_ServQuickBillSave(?,?,?,?)");
		try {
			// This procedure returns its reply in parameter 1, not in parameter 4 as the other two
			// do.
			callableStatement.registerOutParameter(1, Types.VARCHAR);
			callableStatement.setInt(2, printRequired);
			callableStatement.setInt(3, Integer.parseInt(order.get("orderPK").toString()));
			callableStatement.setString(4, "SOBILL");
			callableStatement.execute();
			return callableStatement.getString(1);
		} finally {
			callableStatement.close();
		}
	}
}
