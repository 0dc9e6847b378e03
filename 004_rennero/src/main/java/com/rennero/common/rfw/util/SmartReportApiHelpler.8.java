package com.rennero.common.rfw.util;

import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.codehaus.jackson.JsonGenerator;

public class SmartReportApiHelpler implements ApiHelperInterface  {
	private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");
	String userId = null;
	public boolean isServiceUserLogin = false;
	String errorMessage = "Internal server Error";

	/* API to get short cut keys */
	private void getShorcutList(Connection con, JsonGenerator jGenerator, String userId ) throws SmartReportException, SQLException {
		ResultSet rs = null, rs1 = null;
		try {
			jGenerator.writeStartObject();
			jGenerator.writeArrayFieldStart("keyboard");

			String shortcutQuery = "select SRFK_MAP,SRFK_KEY,SRFK_DESCRIPTION,SRFK_GROUP_NAME,CASE WHEN SRFK_IS_DEFAULT = 1 THEN 0 ELSE 1 END "
         			 + "from sr_report_function_keys  ";
         	
         	if(!("0".equalsIgnoreCase(RFWCommonUtil.getInventoryType(con,userId)))){
         		shortcutQuery += " where SRFK_GROUP_NAME <> 'Accounts' ";
         	}
         	
         	shortcutQuery += "order by SRFK_GROUP_NAME";

			rs = DatabaseUtil.getResultSet(con, shortcutQuery);
			// quotes in the user id are doubled so they stay inside the SQL literal
			rs1 = DatabaseUtil.getResultSet(con,"SELECT PDF,EXCEL,ODS,CSV,SETTINGS,EMAILSCHEDULE,SENDMAIL"+
						" FROM VIEW_SR_USERS WHERE NAME='"+String.valueOf(userId).replace("'", "''")+"'");
			String group = null;
			Boolean isallowed = true;
			boolean flg =false;
			String duplicateKeyMap = null;
			if(rs1.next()){
				flg =true;
			}
			while (rs.next()) {
			    
			    if(flg){

				    String keyMap =rs.getString(1);
					String key    =rs.getString(2);
					String desc   =rs.getString(3);
					String keyGroup   =rs.getString(4);
					boolean isEditable   =rs.getBoolean(5);

					if(keyMap.equalsIgnoreCase("settings") || keyMap.equalsIgnoreCase("mail")
								 	|| keyMap.equalsIgnoreCase("schedule") || keyGroup.equalsIgnoreCase("Downloads")){

						if(keyMap.equalsIgnoreCase("xls")){
							duplicateKeyMap = "excel";
						   
						}else if(keyMap.equalsIgnoreCase("mail")){
							duplicateKeyMap="sendmail";
								
						}else if(keyMap.equalsIgnoreCase("schedule")){
							duplicateKeyMap="emailschedule";
						  
						}else{
							duplicateKeyMap = keyMap; 
						}

						isallowed = (rs1.getString(duplicateKeyMap)).equalsIgnoreCase("1");	
 					} else {
 						isallowed = true;
 					}

					if(isallowed){

						if (!keyGroup.equalsIgnoreCase(group)) {
						    if (group != null) {
							jGenerator.writeEndArray();
							jGenerator.writeEndObject();
						    }

						    group = keyGroup;
						    jGenerator.writeStartObject();
						    jGenerator.writeStringField("type", group);
						    jGenerator.writeArrayFieldStart("values");
						}
						jGenerator.writeStartObject();
						jGenerator.writeStringField("map", keyMap);
						jGenerator.writeStringField("key", key);
						jGenerator.writeStringField("caption", desc);
						jGenerator.writeBooleanField("isEdit", isEditable);
						jGenerator.writeEndObject();	
					}//end if
				}//end if
			}
			
			if (group != null) {
			    jGenerator.writeEndArray();
			    jGenerator.writeEndObject();
			}
			jGenerator.writeEndArray();
			jGenerator.writeStringField("status", "success");
			jGenerator.writeEndObject();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while processing the shortcut list");
		} finally {			
			try {
				if(rs != null){
				rs.close();
				rs = null;
				}
			} catch(Exception e) {
				LOGGER.
				log(Level.SEVERE, "Exception occured while closing the resultset:" + e);
			}
			try {
				if(rs1 != null){
					rs1.close();
					rs1 = null;
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while closing the result Set:-  ", e);
			}
		}
	}

	/* API to template related data */
	private void getTemplateData(String templateId, Connection con, JsonGenerator jGenerator) throws SmartReportException {
		ResultSet rs = null;
		try {
			// the template id goes into the SQL unquoted, so only whole numbers are accepted
			if (templateId != null && !templateId.trim().matches("-?\\d+")) {
				throw new IllegalArgumentException("Invalid template id");
			}
			 String str = "select SST_SCHEDULE_ID,SST_TEMPLETE_NAME,SST_REPEAT_TYPE,SST_REPEAT_DAYS,SST_REPEAT_YEAR_MONTH,SST_END, "
                      + " SST_END_DATE,SST_TIME,SST_ATTACH_TYPE, SST_SENDTO,SST_SENDTO_ID,SST_SENDTO_LIST,SST_MESSAGE,SST_REPEAT_DURATION, "
                      + " MRS_NEXT_DATE,MRS_FROM_TIME from sr_schedule_templete left join med_report_schedule on (MRS_TEMPLATE_ID=SST_SCHEDULE_ID) "
                      + " where SST_SCHEDULE_ID="+ templateId;
			rs = DatabaseUtil.getResultSet(con, str);
			jGenerator.writeStartObject();
			jGenerator.writeArrayFieldStart("data");
			if(rs.next()) {
				jGenerator.writeStartArray();
				jGenerator.writeString(rs.getString(1));	jGenerator.writeString(rs.getString(2));
				jGenerator.writeString(rs.getString(3));  jGenerator.writeString(rs.getString(4));
				jGenerator.writeString(rs.getString(5));  jGenerator.writeString(rs.getString(6));
				jGenerator.writeString(rs.getString(7));  jGenerator.writeString(rs.getString(8));
				jGenerator.writeString(rs.getString(9));  jGenerator.writeString(rs.getString(10));
				jGenerator.writeString(rs.getString(11)); jGenerator.writeString(rs.getString(12));
				jGenerator.writeString(rs.getString(13)); jGenerator.writeString(rs.getString(14));
				jGenerator.writeString(rs.getString(15)); jGenerator.writeString(rs.getString(16));
				jGenerator.writeEndArray();
			}
			jGenerator.writeEndArray();
			jGenerator.writeEndObject();
			rs.close();
			rs = null;
		} catch (Exception e) {
			errorMessage = "Exception while processing the template";
			LOGGER.
			log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException(errorMessage);
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
				LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
			}
		}
	}

	/* API to generate pivot report */
	private void generatePivotXls(HttpServletRequest request, HttpServletResponse response, Map requestBody) throws SmartReportException {
		try {
			SmartReportExport genXls = new SmartReportExport ();
			genXls.generatePivotXls(request, response , requestBody);
		} catch (Exception e) {
			LOGGER.
			log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while generating Pivot reports");
		}
	}

	/* API to generate grouped report */
	private void generateGroupXls(Connection con, HttpServletRequest request, HttpServletResponse response, Map requestBody, int productId) throws SmartReportException {
		try {
			SmartReportExport genXls = new SmartReportExport ();
			genXls.generateGroupXls(con, request, response , requestBody, productId);
		} catch (Exception e) {
			LOGGER.
			log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while generating Grouped reports");
		}
	}

	/* API to save report filters */
	private void saveReportFilters(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId) throws SmartReportException, SQLException {
		PreparedStatement ps = null;
		try {
			String query = " insert into sr_report_filter(srf_report_id,srf_column_title,srf_operator,srf_value,srf_connector,retail_outlet_id,srf_type,srf_user_id) values (?,?,?,?,?,?,?,?)";
			ps = con.prepareStatement(query);
			List filters = (ArrayList)requestBody.get("savefilters");
			if (filters != null && !filters.isEmpty()) {
				con.setAutoCommit(false);
				int size = filters.size();
				for (int i = 0; i < size; i++) {
					Map row = (HashMap)filters.get(i);
					String title = (String)row.get("colDefault");
					String connector = (String)row.get("connector");
					String operator = (String)row.get("opr");
					String value = (String)row.get("value");
					String type = (String)row.get("type");
					if (!checkFilterParams(title, connector, operator, value, type)) {
						response.getWriter().write(APIErrorCodes.Errors.INVALID_FILTERS.toString());
						return;
					}
					ps.setInt(1, reportId);
					ps.setString(2, title);
					ps.setString(3, operator);
					ps.setString(4, value);
					ps.setString(5, connector);
					ps.setInt(6, productId);
					ps.setString(7, type);
					ps.setString(8, this.userId);
					ps.addBatch();
				}
				DatabaseUtil.executeQuery(con,"delete from sr_report_filter where srf_report_id = " + reportId 
												+ " and retail_outlet_id = " + productId 
												+ " and srf_user_id = '" + String.valueOf(this.userId).replace("'", "''") + "'");
				ps.executeBatch();
				con.commit();
				response.getWriter().write(getResponseMsg("Report filters saved successfully"));
			} else {
				response.getWriter().write(APIErrorCodes.Errors.INVALID_FILTERS.toString());
			}
		} catch (Exception e) {
			rollBackOpr(con);
			LOGGER.
			log(Level.INFO, " Exception :: ", e);
			throw new SmartReportException("Exception while saving the filters");
		} finally {
			if (ps != null) {
				ps.close();
				ps = null;
			}
		}
	}

	private boolean checkFilterParams(String title, String connector, String operator, String value, String type) {
		boolean flg = true;
		if (title == null) {
			flg = false;
		} else if (connector == null) {
			flg = true;
		} else if (operator == null) {
			flg = true;
		} else if (value == null) {
			flg = true;
		} else if (type == null) {
			flg = true;
		}
		return flg;
	}

	/* API to roll back db oprn */
	private void rollBackOpr(Connection con){
		try {
			if (con != null) {
				con.rollback();
			}
		} catch(SQLException e){
			LOGGER.
			log(Level.INFO, " Unable to rollback :: ", e);
		}
	}

	private String getHeaderInsert(int reportId, int productId) {
		String safeUserId = String.valueOf(userId).replace("'", "''");
		String query = " insert into sr_report_settings( report_id, retail_outlet_id, login_id,col_freeze ) "
	                 +	" select  srb.report_id,  srb.retail_outlet_id, '" + safeUserId + "'" + " usr,"
                     + " 0 position "
                     + " from sr_report_base srb "
                     + " left join sr_report_settings srs "
                     + " on ("
                     + " srb.report_id = srs.report_id and "
                     + " srb.retail_outlet_id = srs.retail_outlet_id and "
                     + " srs.login_id = '" + safeUserId + "') "
                     + " where  srb.report_id = " + reportId + " and "
                     + " srb.retail_outlet_id = " + productId + "  and srs.report_id is null ";

		return query;
	}

	private int constructAjxData(Connection dataCon, JsonGenerator jGenerator, String ajxQry, int count) throws SmartReportException, SQLException{
		ResultSet rs = null;
		int colCount = 0;
		int rowCount = count;
		try {
			boolean hasDec = false;
			rs = DatabaseUtil.getResultSet(dataCon, ajxQry);
			ResultSetMetaData rsmd = rs.getMetaData();
			colCount = rsmd.getColumnCount();
			if(colCount > 2){
				hasDec = true;
			}
			while(rs.next() && rowCount < 10){
				jGenerator.writeStartArray();
				jGenerator.writeString(rs.getString(1));
				jGenerator.writeString(rs.getString(2));
				if(hasDec){
					StringBuilder resData = new StringBuilder();
					resData.setLength(0);
					for(int i=2; i<colCount; i++){
						if(i > 2){
							resData.append(",");
						}
						resData.append(rs.getString(i+1));
					}
					jGenerator.writeString(resData.toString());
				}
				jGenerator.writeEndArray();
				rowCount = rowCount+1;
			}
			rs.close();
			rs = null;
		} catch (Exception e) {
			LOGGER.
			log(Level.INFO, " Exception :: ", e);
			throw new SmartReportException("Internal Server Error");
		} finally {
			if(rs != null){
				rs.close();
				rs = null;
			}
		}

		return rowCount;
	}

	private void updateReportDefaultView(int reportId, Connection con, HttpServletResponse response, int productId) throws IOException, SmartReportException {
		try {
			DatabaseUtil.executeUpdate(con, " UPDATE MED_REPORT_BASE SET MRB_SMART_ENABLED = 2 WHERE MRB_ID = " + reportId + " AND RETAIL_OUTLET_ID = " + productId);
		} catch (Exception e) {
			LOGGER.
			log(Level.INFO, " Exception :: ", e);
			throw new SmartReportException("Internal Server Error");
		}

		response.getWriter().write(getResponseMsg("Default report updated successfully"));
	}

	private void getBuildVersions(HttpServletRequest request, Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
		ResultSet rs = null;
		try {
			jGenerator.writeStartObject();
			rs = DatabaseUtil.getResultSet(con, "select PROP_VALUE from sr_properties where PROP_NAME = 'BUILD_VERSION'");
			if(rs.next()) {
				jGenerator.writeStringField("version", rs.getString(1));
			}
			rs.close();
			rs = null;

			rs = DatabaseUtil.getResultSet(con, "select PROP_VALUE from sr_properties where PROP_NAME = 'BUILD_DATE_TIME'");
			if(rs.next()) {
				jGenerator.writeStringField("date", rs.getString(1));
			}
			rs.close();
			rs = null;
			jGenerator.writeEndObject();
		} catch (Exception e) {
			LOGGER.
			log(Level.INFO, " Exception :: ", e);
			throw new SmartReportException("Internal Server Error");
		} finally {
			if(rs != null){
				rs.close();
				rs = null;
			}
		}
	}

	private void getUserPermission(HttpServletRequest request, Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
		ResultSet rs = null;
		try {
			jGenerator.writeStartObject();
			rs = DatabaseUtil.getResultSet(con, "SELECT ID,NAME,ROLEID,EMAIL,ISACTIVE,ROLENAME,PDF,EXCEL,ODS,CSV,SETTINGS,EMAILSCHEDULE,SENDMAIL "
									+ " FROM VIEW_SR_USERS WHERE NAME = '" + String.valueOf(userId).replace("'", "''") + "'");
			if(rs.next()) {
				jGenerator.writeNumberField("id", rs.getInt("ID"));
				jGenerator.writeStringField("name", rs.getString("NAME"));
				
				jGenerator.writeStringField("sessionId", request.getSession(false).getId());
				jGenerator.writeNumberField("roleId", rs.getInt("ROLEID"));
				jGenerator.writeStringField("emailId", rs.getString("EMAIL"));

				String active = rs.getString("ISACTIVE");
				if (active != null && ("ACTIVE".equalsIgnoreCase(active) || "A".equalsIgnoreCase(active))) {
					jGenerator.writeBooleanField("isActive", true);
				} else {
					jGenerator.writeBooleanField("isActive", false);
				}
				int temp = 0;
				temp = rs.getInt("PDF");
				if (temp > 0) {
					jGenerator.writeBooleanField("pdf", true);
				} else {
					jGenerator.writeBooleanField("pdf", false);
				}
				temp = rs.getInt("EXCEL");
				if (temp > 0) {
					jGenerator.writeBooleanField("excel", true);
				} else {
					jGenerator.writeBooleanField("excel", false);
				}
				temp = rs.getInt("ODS");
				if (temp > 0) {
					jGenerator.writeBooleanField("ods", true);
				} else {
					jGenerator.writeBooleanField("ods", false);
				}
				temp = rs.getInt("CSV");
				if (temp > 0) {
					jGenerator.writeBooleanField("csv", true);
				} else {
					jGenerator.writeBooleanField("csv", false);
				}
				temp = rs.getInt("SETTINGS");
				if (temp > 0) {
					jGenerator.writeBooleanField("settings", true);
				} else {
					jGenerator.writeBooleanField("settings", false);
				}
				temp = rs.getInt("EMAILSCHEDULE");
				if (temp > 0) {
					jGenerator.writeBooleanField("emailSchedule", true);
				} else {
					jGenerator.writeBooleanField("emailSchedule", false);
				}
				temp = rs.getInt("SENDMAIL");
				if (temp > 0) {
					jGenerator.writeBooleanField("sendMail", true);
				} else {
					jGenerator.writeBooleanField("sendMail", false);
				}
			} else if (this.isServiceUserLogin) {
				// If its a service call, have nil validation and allow all the permission.
				jGenerator.writeStringField("emailId", this.userId);
				jGenerator.writeStringField("name", this.userId);
				jGenerator.writeBooleanField("isActive", true);
				jGenerator.writeBooleanField("pdf", true);
				jGenerator.writeBooleanField("excel", true);
				jGenerator.writeBooleanField("ods", true);
				jGenerator.writeBooleanField("csv", true);
				jGenerator.writeBooleanField("settings", true);
				jGenerator.writeBooleanField("emailSchedule", true);
				jGenerator.writeBooleanField("sendMail", true);
 			}
			jGenerator.writeEndObject();
		} catch (Exception e) {
			LOGGER.
			log(Level.INFO, " Exception :: ", e);
			throw new SmartReportException("Internal Server Error");
		} finally {
			if(rs != null){
				rs.close();
				rs = null;
			}
		}
	}
	
	public static boolean isSmartReportButtonViewExists(Connection con) throws Exception {
		String viewCheckQuery = null;
		// 0 - MYSQL, 1 - ORACLE, 2 - MSSQL, 5 - POSTGRES
		if (ConnectionUtil.databaseType == 2) {
			viewCheckQuery = "SELECT count(*) FROM sys.views WHERE name = 'VIEW_SRBUTTON_ACCESS_CONFIG'";
		} else if (ConnectionUtil.databaseType == 1) {
			viewCheckQuery = "SELECT count(*) FROM user_views WHERE view_name ='VIEW_SRBUTTON_ACCESS_CONFIG'";
		} else if (ConnectionUtil.databaseType == 0) {
			viewCheckQuery = "SELECT count(*) FROM INFORMATION_SCHEMA.VIEWS WHERE table_name = 'VIEW_SRBUTTON_ACCESS_CONFIG'";
		} else if (ConnectionUtil.databaseType == 5) {
			viewCheckQuery = "select count(*) from information_Schema.views where table_schema=current_schema and table_name='view_srbutton_access_config'";
		}else {
			throw new Exception("Unsupported databseType");
		}
		ResultSet rs = null;
		try {
			rs = DatabaseUtil.getResultSet(con, viewCheckQuery);
			if (rs.next() && rs.getInt(1) > 0)
				return true;
			else
				return false;
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Problem in execute query: " + viewCheckQuery);
			throw ex;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "Exception", ex);
				}
			}
		}
	  }
}
