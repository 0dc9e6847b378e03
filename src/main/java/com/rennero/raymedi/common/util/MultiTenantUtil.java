package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tenants of a multi-tenant program (SetupConfig.IS_MULTI_TENANT_ENABLED), listed in the table
 * tenant_info of the database of db_config.ini; each tenant's own database is
 * ConnectionUtil.getMultiTenantConnection(tenant).
 */
public class MultiTenantUtil {

	private static Logger logger = Logger.getLogger("MultiTenantUtil.class");

	/**
	 * @return the ids of the active tenants, none when they cannot be read
	 */
	public static ArrayList<String> getActiveTenant() {
		// Failures are logged, not thrown, so an empty list means either no active tenant or a
		// failed read.
		ArrayList<String> tenants = new ArrayList<String>();
		try (Connection con = ConnectionUtil.getConnection();
				ResultSet rs = DatabaseUtil.getResultSet(con, "select TENANT_ID from tenant_info where IS_ACTIVE = 1")) {
			while (rs.next()) {
				tenants.add(rs.getString(1));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to read the tenants", e);
		}
		return tenants;
	}

	/**
	 * @param con the connection to read it on, null for one of its own
	 * @return the tenant, null when there is no such tenant
	 */
	public static TenantInfo getTenantInfo(String tenantId, Connection con) throws SQLException {
		// A connection is opened only when none is given, and only that one is closed in finally;
		// a caller's stays open.
		Connection own = con == null ? ConnectionUtil.getConnection() : null;
		try (PreparedStatement ps = (con == null ? own : con)
				.prepareStatement("select TENANT_DOMAIN_NAME from tenant_info where TENANT_ID = ?")) {
			ps.setString(1, tenantId);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first row returned is used.
				if (!rs.next()) {
					return null;
				}
				TenantInfo info = new TenantInfo();
				// Only the domain name is read; the other fields of TenantInfo keep their
				// defaults.
				info.tenant_domain_name = rs.getString(1);
				return info;
			}
		} finally {
			DatabaseUtil.closeConnection(own);
		}
	}
}
