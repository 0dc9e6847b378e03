/*
 * Fills InitWebReporterServlet.slaOutlets with one EcomOutlet per ftp_settings row whose ptype is
 * set and is not H. The web port comes from the base product. Outlets are loaded only when a check
 * query on the main connection returns a row; for DE, that query can run on the default company's
 * connection instead. Type W outlets get a direct URL; other types get their customer ID and store
 * URL from the SAM license endpoint. Every exception is logged, not thrown.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.ecommerce.util.HttpResponse;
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
	private static final Logger logger = Logger.getLogger("StockLookUp.class");
	
	public static void initService() {
		Connection conn = null;
		ResultSet urlRS = null;
		String url = "select nt_lic,url,name,trans_type from nettrade..ftp_settings where ptype <> 'H' and ptype IS NOT NULL";
		try {
			logger.log(Level.INFO, "Stock Look up initiated ::::::: ");

			conn = ConnectionUtil.getConnection();
			String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct") + "";
			// Port follows the base product: RPOS7 gives 8482, DE gives 8282, and anything else
			// gives 8382, including a missing property, which becomes the string "null".
			String port = baseProduct.equalsIgnoreCase("RPOS7") ? "8482" : baseProduct.equalsIgnoreCase("DE") ? "8282" : "8382";
			Connection queryConn = conn;
			// By default, the check is whether a sys.objects name containing nt_ver_update exists.
			String sql = "select [name] from sys.objects  where [name] like '%nt_ver_update%'";
			//Handling DE independent case
			if("DE".equalsIgnoreCase(baseProduct)){
				// For DE, the default company tran code selects a connection name from
				// dsname_info. When one is found, the check moves to that connection and becomes
				// whether nt_path has any row. With no default company, an exception is thrown and
				// logged by the catch below.
				String keySql = "select PROP_VALUE from project_properties where PROP_NAME = 'DEFAULT_COMPANY_TRAN_CODE'";
				String connSql = "select CONN_NAME from dsname_info where CONN_TYPE = ?";
				ResultSet set = null;
				set = DatabaseUtil.getResultSet(queryConn, keySql);
				if (set.next()) {
					String key = set.getString("PROP_VALUE");
					PreparedStatement ps = queryConn
							.prepareStatement(connSql);
					ps.setString(1, key);
					ResultSet rs = ps.executeQuery();
					if(rs.next()){
						queryConn = ConnectionUtil.getConnection(rs.getString("CONN_NAME"));
						sql = "select * from nt_path";
					}
				}else{
					throw new Exception("No Default Company selected for DE");
				}
			}
			ResultSet checkRS = DatabaseUtil.getResultSet(queryConn, sql);
			// When the check returns no row, slaOutlets is left as it was.
			if (checkRS.next()) {
				urlRS = DatabaseUtil.getResultSet(url);
				EcomOutlet ecomOutlet;
				String url1;
				JSONArray orders;
				HttpResponse resp;
				String customerId;
				String samUrl=DatabaseUtil.getProjectProperty("SAM_URL");
				while (urlRS.next()) {
					ecomOutlet = new EcomOutlet();
					String outletName = urlRS.getString("name");
					String orderNo = urlRS.getString("nt_lic");
					String type = urlRS.getString("trans_type");
					customerId = null;
					url1 = null;
					
					 if (type.equalsIgnoreCase("W"))
					 {
						 url1 = "http://" + urlRS.getString("url") + ":" + port;
					 }else{
					 
				        resp=com.rennero.ecommerce.util.HttpUtils.doGetRequest(samUrl+"/license_module/get_root_order.php?type=getCustomerId&skip_hq=true", null, "{\"order_nos\":"
						             + "[\"" + orderNo.replaceAll("-", "") + "\"]"+"}");
						          
						  // A response containing "failure" leaves customerId and url1 null, so
						  // the domain URL becomes "null/WebReporter".
						  if(!resp.getResponse().contains("failure")){
						       orders = new JSONArray(resp.getResponse());
						       customerId = orders.getJSONObject(0).getString("customer_id");
						       url1= orders.getJSONObject(0).getString("store_url");
						    }
						  else{ logger.log(Level.SEVERE,"Error in updaing the Customer ID for oultet :: "+outletName+"  ::: "+resp.getResponse());}
						  ecomOutlet.setCustomerId(customerId);
						}
						ecomOutlet.setDomainUrl(url1 + "/WebReporter");
						ecomOutlet.setOutletName(outletName);
						// Entries are keyed by the result set's row number as a string, so a later
						// run overwrites keys it reuses but leaves any higher keys in place.
						InitWebReporterServlet.slaOutlets.put(String.valueOf(urlRS.getRow()),
							ecomOutlet);
				}
			}

			logger.log(Level.INFO, "Stock Look up updated :::::::" + InitWebReporterServlet.slaOutlets.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initializing Stock Look Up service", e);
		} finally {
			// The main connection and the outlet result set are closed here; an SQLException while
			// closing is only logged.
			try {
				if (conn != null)
					conn.close();
				if (urlRS != null)
					DatabaseUtil.closeResultSet(urlRS);
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception while closing DB Objects", e);
			}
		}
	}
}
