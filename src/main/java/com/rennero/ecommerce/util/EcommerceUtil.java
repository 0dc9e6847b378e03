/*
 * Looks up single values from shop and employee tables for the ecommerce layer, maps a product
 * code to a channel name, and builds the JSON headers and mapper used for outbound HTTP calls.
 * Each lookup method runs one SQL statement through executeQuery or executeSimpleQuery, which
 * return the first column of the first row or null, and the public wrapper turns that into a
 * string, an int or a default. The SQL text is built once at class load by putting getDatabaseName
 * in front of each table name, so the BaseProduct setting read at that moment fixes the prefix for
 * the life of the class. getItems and getMatrixItems pass the shared headers to HttpUtils.
 */
package com.rennero.ecommerce.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.ecommerce.queryGen.QueryGenFactory;
import com.rennero.ecommerce.queryGen.QueryGenInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EcommerceUtil {

	private static final Logger LOGGER = Logger.getLogger("EcommerceUtil.class");	
	/**
	 * Built during static initialisation: if BaseProduct is DE each table name gets the raymedi..
	 * prefix, otherwise none, and later config changes do not alter these strings.
	 */
	private static final String USER_QUERY = "select user_id as userId from "+getDatabaseName()+"view_users where api_token = ?";
	private static final String SKEW_CODE_QUERY = "select skew_code from "+getDatabaseName()+"rsm_employee_dtl where api_key = ?";
	private static final String CUSTOMER_ID_QUERY = "select msm_customerid from "+getDatabaseName()+"med_shop_mast";
	private static final String NOTIFICATION_QUERY = "select prop_value from "+getDatabaseName()+"project_properties where prop_name = ?";
	private static final String SEL_USER_LOC = "select a.RL_LOCATION_ID as locationId from "+getDatabaseName()+"RSM_LOCATION a inner join "+getDatabaseName()+"RSM_EMPLOYEE_MASTER b on b.REM_EMP_ID = a.RL_EMP_ID where b.REM_EMP_USERID = ?";
    private static final String GET_IS_LOC_SPEC = "select is_location_spec from "+getDatabaseName()+"rsm_employee_dtl inner join "+getDatabaseName()+"rsm_employee_master on userid = rem_emp_id and rem_emp_userid = ?";
    private static final String GET_ORDERTYPE_ID = "select ORDERID from "+getDatabaseName()+"VW_ORDERTYPELIST  where ORDERNAME = ?";

    public static final String X_AUTH_TOKEN    = "X-Auth-Token";
    
	/**
	 * Returns the user id whose api_token equals apiKey, as text, or null when no row matches; con
	 * stays open and remains the caller's to close.
	 */
	public static String getEcommerceUser(String apiKey, Connection con) throws SQLException{
		Object obj = executeQuery(USER_QUERY, apiKey, con);
		if(obj == null){
			return null;
		}else{
			return obj.toString();
		}
	}
	
	/**
	 * Returns null when no employee detail row has this api_key; a non-null result can be passed
	 * to getType to get a channel name.
	 */
	public static String getSkewCodeQuery(String apiKey, Connection con) throws SQLException{
		Object obj = executeQuery(SKEW_CODE_QUERY, apiKey, con);
		if(obj == null){
			return null;
		}else{
			return obj.toString();
		}
	}
	
	public static String getCustomerId(Connection con) throws SQLException{
		
		// The customer-id SQL comes from the database-type specific generator rather than a
		// constant and has no placeholder, so it goes through executeSimpleQuery.
		QueryGenInterface queryGenInterface = QueryGenFactory.getDBTypeObj();
		Object obj = executeSimpleQuery(queryGenInterface.getCustomerIdQuery(), con);
		if(obj == null){
			return null;
		}else{
			return obj.toString();
		}
	}
	
	 public static String getPropValue(String propName, Connection con) throws SQLException{
		 Object obj = executeQuery(NOTIFICATION_QUERY, propName, con);
		 if(obj == null){
			 return null;
		 }else{
			 return obj.toString();
		 }
	 }
	 
	 /**
	  * With no location row the user falls back to location 1; if the join yields several rows
	  * only the first is used, and a non-numeric value makes Integer.parseInt throw
	  * NumberFormatException.
	  */
	 public static int getUserLocation(String userId, Connection con) throws SQLException{
	        Object objLocationId = executeQuery(SEL_USER_LOC, userId, con);
	        if(objLocationId == null){
	            return 1;
	        }else{
	            return Integer.parseInt(objLocationId.toString());
	        }
	    }
	    
	    /**
	     * Defaults to "N" when the user has no matching employee detail row.
	     */
	    public static String getIsLocationSpec(String userId, Connection con) throws SQLException{
	        Object obj = executeQuery(GET_IS_LOC_SPEC, userId, con);
	        if(obj == null){
	            return "N";
	        }else{
	            return obj.toString();
	        }
	    } 
	 
	
	 /**
	  * Binds content as the only parameter, reads column 1 of the first row and ignores any
	  * further rows; null means either no row or a SQL NULL in that column. The result set and
	  * statement are closed in the finally block even when execution fails, while con is left
	  * open.
	  */
	 private static Object executeQuery(String query, String content, Connection con) throws SQLException{
		 
		 PreparedStatement pstmt = con.prepareStatement(query);
	     ResultSet rs = null;
	     Object res = null;
	     
        try {
            pstmt.setString(1, content);
            rs = pstmt.executeQuery();
            
            if(rs.next()){
                res = rs.getObject(1);
                LOGGER.log(Level.INFO, "got result");
            }
            
        } finally {
            if(rs != null) {
                rs.close(); 
            }
            pstmt.close();
        }

        return res;
	 }
	 
	 /**
	  * Same steps as executeQuery, for SQL that has no placeholder to bind.
	  */
	 private static Object executeSimpleQuery(String query, Connection con) throws SQLException{
		 
		 PreparedStatement pstmt = con.prepareStatement(query);
	     ResultSet rs = null;
	     Object res = null;
	     
     try {
         
         rs = pstmt.executeQuery();
         
         if(rs.next()){
             res = rs.getObject(1);
             LOGGER.log(Level.INFO, "got result");
         }
         
     } finally {
         if(rs != null) {
             rs.close(); 
         }
         pstmt.close();
     }

     return res;
	 }
	 
	 
	 public static final String MAGENTO 	= "Magento";
 	public static final String ZEPO 		= "Zepo";
 	public static final String ECOMMERCE 	= "Ecommerce-Api";
 	public static final String SHOPIFY 		= "Shopify";
 	public static final String GOODBOX 		= "Goodbox";
 	public static final String PHARMARACK 	= "Pharmarack";
 	public static final String BROWNTAPE 	= "Browntape";
 	public static final String URBANPIPER 	= "UrbanPiper";
 	public static final String RETAILIO 	= "RetailIo";
 	public static final String WANTEDNOTE 	= "WantedNote";
 	
 	  /**
 	   * Compares the code with fixed strings in turn; both 514 and 733 give ECOMMERCE, and any
 	   * other code yields "Online store". A null skewCode throws NullPointerException because
 	   * equals is called on it.
 	   */
 	  public static String getType(String skewCode){
          if(skewCode.equals("515")) {
              return MAGENTO;
          }else if(skewCode.equals("514")) {
              return ECOMMERCE;
          }else if(skewCode.equals("522")) {
              return SHOPIFY;
          }else if(skewCode.equals("517")) {
              return ZEPO;    
          }else if(skewCode.equals("527")) {
              return GOODBOX;    
          }else if(skewCode.equals("531")) {
              return PHARMARACK;    
          }else if(skewCode.equals("534")) {
              return BROWNTAPE;    
          }else if(skewCode.equals("535")) {
              return URBANPIPER;    
          }else if(skewCode.equals("536")) {
              return RETAILIO;    
          }else if(skewCode.equals("530")) {
              return WANTEDNOTE;    
          }else if(skewCode.equals("733")) {
              return ECOMMERCE;    
          }
          return "Online store";
      }
 	 
	/**
	 * Returns "raymedi.." when BaseProduct is DE in any letter case, otherwise an empty string.
	 * Because the return sits in finally, any exception while reading the config is logged and the
	 * empty prefix is still returned, so callers never see a failure from here.
	 */
	public static String getDatabaseName() {
		String databaseName = "";
		String baseProduct = "";
		try {
			baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
			if ("DE".equalsIgnoreCase(baseProduct)) {
				databaseName = "raymedi..";
			}
		} catch (Exception error) {
			LOGGER.log(Level.SEVERE, "Unable to establish Database Connection",
					error);
		} finally {
			return databaseName;
		}
	}
	
	/**
	 * Returns the ORDERID whose ORDERNAME equals orderType as text, or null when none matches.
	 */
	public static String getGetOrdertypeId(String orderType, Connection con) throws SQLException{
		Object obj = executeQuery(GET_ORDERTYPE_ID, orderType, con);
		if(obj == null){
			return null;
		}else{
			return obj.toString();
		}
	}
	
	public static HttpResponse getItems(String path) {
	    return HttpUtils.doGetRequest(path, getRequestHeaders(), null);
	}
	
	/**
	 * A new ordered map is built on each call, so a caller may add or change headers without
	 * affecting other callers; the auth header carries a fixed value.
	 */
	public static Map<String, String> getRequestHeaders(){
        
        Map<String, String> headerMap = new LinkedHashMap<String, String>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("Accept", "application/json");
        headerMap.put(X_AUTH_TOKEN, "<X_AUTH_TOKEN>");
      return headerMap;
	}
	
	/**
	 * The second setSerializationInclusion call replaces the first, leaving NON_DEFAULT, under
	 * which both nulls and default-valued properties are left out of the JSON; a new mapper is
	 * made per call.
	 */
	public static ObjectMapper getObjectMapper() {
	    ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        return mapper;
	}

	/**
	 * Sends data as the POST body with the shared JSON headers; the HttpResponse carries code 0
	 * and an empty body if the request could not be completed.
	 */
	public static HttpResponse getMatrixItems(String url, String data) {
		return HttpUtils.doPostRequest(url, getRequestHeaders(), data);
	}
}
