/*
 * Fills InitWebReporterServlet.slaOutlets with one EcomOutlet per row of the ftp_settings table,
 * giving each outlet a WebReporter URL. initService first checks through isNetTradeExist that the
 * trade tables exist, then for each row either builds the URL from the stored host and a port
 * picked by BaseProduct, or asks the licence server for the customer id and store URL. Any
 * exception is logged and makes the result false.
 */
package com.rennero.ecommerce.util;

import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class StockLookUp {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger("StockLookUp.class");

	/**
	 * This method is to initialize web based service for SLA
	 *
	 * @return true if at least one outlet was registered
	 */
	public static boolean initService() {
		Connection con = null;
		PreparedStatement pStat = null;
		ResultSet rs = null;
		String query = null;
		Boolean success = false;
		try {
			LOGGER.log(Level.INFO, "Stock Look up initiated ::::::: ");
			// The nettrade.. prefix is added only when ConnectionUtil.databaseType is not 0.
			query = "select nt_lic,url,name,trans_type from " + (ConnectionUtil.databaseType == 0 ? "" : "nettrade..") + "ftp_settings where ptype <> 'H' and ptype IS NOT NULL";
			con = ConnectionUtil.getConnection();
			String baseProduct = ConnectionUtil
					.getDBConfigProperty("BaseProduct") + "";
			
			// Port by BaseProduct: RPOS7 gives 8482, DE gives 8282, anything else gives 8382,
			// including a missing property, which the concatenation above turns into the text
			// "null".
			String port = (baseProduct.equalsIgnoreCase("RPOS7") ? "8482"
					: (baseProduct.equalsIgnoreCase("DE") ? "8282" : "8382"));
			if (isNetTradeExist(con, pStat, rs, baseProduct)) {
				rs = DatabaseUtil.getResultSet(query);
				String samUrl = DatabaseUtil.getProjectProperty("SAM_URL");
				while (rs.next()) {
					EcomOutlet outlet = new EcomOutlet();
					String outletName = rs.getString("name");
					String orderNo = rs.getString("nt_lic");
					String type = rs.getString("trans_type");
					String samId = null;
					String storeUrl = null;
					if (type.equalsIgnoreCase("W")) {
						 storeUrl = "http://" + rs.getString("url") + ":" + port;
					} else {
						String url = samUrl
								+ "/license_module/get_root_order.php?type=getCustomerId&skip_hq=true";
						// Hyphens are stripped from the licence number, so AB-12-3 is sent as
						// AB123 inside the order_nos array.
						String data = "{\"order_nos\":[\""
								+ orderNo.replaceAll("-", "") + "\"]}";
						HttpResponse response = HttpUtils.doGetRequest(url,
								null, data);

						// A body containing "failure" skips parsing; storeUrl then stays null and
						// the domain set below becomes null/WebReporter. Otherwise only the first
						// element of the returned array is read.
						if (!response.getResponse().contains("failure")) {
							JSONArray responseArray = new JSONArray(response.getResponse());
							samId = responseArray.getJSONObject(0).getString("customer_id");
							storeUrl = responseArray.getJSONObject(0).getString("store_url");
						} else {
							LOGGER.log(Level.SEVERE,
									"Error in updaing the Customer ID for oultet :: "
											+ outletName + "  ::: "
											+ response.getResponse());
						}
						
						outlet.setCustomerId(samId);
						
						
					}
					outlet.setDomainUrl(storeUrl+"/WebReporter");
					outlet.setOutletName(outletName);
					// Outlets are keyed by their 1-based row number, so a later call replaces
					// entries with the same row numbers; success becomes true once any row is
					// read.
					InitWebReporterServlet.slaOutlets.put(
							String.valueOf(rs.getRow()), outlet);
					success = true;
				}
			}
			
			LOGGER.log(Level.INFO, "Stock Look up updated :::::::" + InitWebReporterServlet.slaOutlets.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while initializing Stock Look Up service", e);
			success = false;
		} finally {
			try {
				if (con != null) {
					con.close();
					con = null;
				}
				if (rs != null) {
					DatabaseUtil.closeResultSet(rs);
					rs = null;
				}
				if (pStat != null) {
					pStat.close();
					pStat = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.SEVERE,"Exception while closing DB Objects", e);
			}
		}
		return success;
	}
	
	/**
	 * Returns true when the probe query yields a row. For DE it reads the default company
	 * transaction code, looks up that company's connection name, opens that connection and probes
	 * nt_path instead; with no default company it throws, which initService logs and reports as
	 * false. Otherwise it searches the catalogue, information_schema for databaseType 0 and
	 * sys.objects for others, for a table whose name contains nt_ver_update.
	 */
	private static boolean isNetTradeExist(Connection con, PreparedStatement pStat, ResultSet rs, String baseProduct) throws Exception{
		String isNettradeExist = ConnectionUtil.databaseType == 0
				? "select table_name from information_schema.tables where table_schema = database() and table_name like '%nt_ver_update%'"
				: "select [name] from sys.objects  where [name] like '%nt_ver_update%'";
		if ("DE".equalsIgnoreCase(baseProduct)) {
			String companyTRCodeQuery = "select PROP_VALUE from project_properties where PROP_NAME = 'DEFAULT_COMPANY_TRAN_CODE'";
			String connectionStringQuery = "select CONN_NAME from dsname_info where CONN_TYPE = ?";
			rs = DatabaseUtil.getResultSet(con, companyTRCodeQuery);
			if (rs.next()) {
				String companyTRCode = rs.getString("PROP_VALUE");
				pStat = con.prepareStatement(connectionStringQuery);
				pStat.setString(1, companyTRCode);
				rs = pStat.executeQuery();
				if (rs.next()) {
					String connectionString = rs.getString("CONN_NAME");
					con = ConnectionUtil.getConnection(connectionString);
					isNettradeExist = "select * from nt_path";
				}
			} else {
				throw new Exception("No Default Company selected for DE");
			}
		}
		rs = DatabaseUtil.getResultSet(con, isNettradeExist);
		return rs.next();
	}

}
