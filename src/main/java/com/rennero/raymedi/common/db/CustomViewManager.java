package com.rennero.raymedi.common.db;

import java.sql.Connection;
import java.sql.ResultSet;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

/**
 * Reads the CustomView of a query.
 */
public class CustomViewManager {

	public static CustomView getCustomView(String query, Connection con) throws Exception {
		ResultSet rs = DatabaseUtil.getResultSet(con, query);
		try {
			return new CustomView(rs);
		} finally {
			// The result set is closed even when reading its shape fails. The connection stays
			// open and belongs to the caller.
			DatabaseUtil.closeResultSet(rs);
		}
	}

	/**
	 * Reads the query on the database of the tenant, or when tenant is null on the data source.
	 */
	public static CustomView getCustomView(String query, String tenant, String dataSourceName) throws Exception {
		// A non-null tenant wins, and dataSourceName is then ignored.
		Connection con = tenant != null ? ConnectionUtil.getMultiTenantConnection(tenant)
				: ConnectionUtil.getConnection(dataSourceName);
		try {
			return getCustomView(query, con);
		} finally {
			// This overload opened the connection, so it closes it, also when the query fails.
			DatabaseUtil.closeConnection(con);
		}
	}
}
