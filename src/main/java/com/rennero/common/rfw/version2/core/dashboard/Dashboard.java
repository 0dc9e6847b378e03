/*
 * Assembles the dashboard response by writing three pieces to one shared JsonGenerator in a fixed
 * order: the user's favourite reports (delegated to Favourite), the twelve most recently accessed
 * reports, and the session's device-visibility flags. The recent-report SQL is picked by
 * CommonUtil.checkWebReporter() and the session user type. It is filtered by the session's
 * visibility condition, so only reports visible on the current device class appear. The recent and
 * device steps each write a separate top-level object, and failures surface as a
 * SmartReportException with a generic message after being logged.
 */
package com.rennero.common.rfw.version2.core.dashboard;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.common.SessionDefaults;
import com.rennero.common.rfw.version2.common.constants.Constants;
import com.rennero.common.rfw.version2.core.favourite.Favourite;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerator;

public class Dashboard  {

    private final static Logger LOGGER = Logger.getLogger("Dashboard.class");
    
    /**
     * The connection and generator belong to the caller and are neither closed nor flushed here.
     * Only SmartReportException is caught and rethrown with a generic message; unchecked
     * exceptions pass through unchanged.
     */
    public void getDashboardView(Connection con, JsonGenerator jGenerator,SessionDefaults sess) throws SmartReportException {
        try {

            // Get Favourite Reports
            Favourite favourite = new Favourite();
            favourite.getFavoriteReportList(con,jGenerator,sess);
            
            // Runs after the favourites, so its object follows theirs in the output stream.
            getRecentReportList(con, jGenerator,sess);
            
            getDeviceVisibility(jGenerator,sess);
            
            LOGGER.log(Level.INFO, "After Favourite list process JGENE +++++ " +jGenerator.toString());
        } catch (SmartReportException e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception while processing Dashboard view ::: ",e);
            throw new SmartReportException("Internal server exception");
        }
        
    }

    
    /**
     * Produces {"recentReports":[{reportId,reportName,url,productId},...],"status":"success"}. The
     * login ID is bound to the query's single placeholder. If a failure happens partway through,
     * the object is left unfinished and a SmartReportException is thrown.
     */
    private void getRecentReportList(Connection con, JsonGenerator jGenerator,SessionDefaults sess) throws SmartReportException    {
        String query = generateRecentReportQuery(sess);        
        ResultSet rs=null;
        PreparedStatement ps=null;
        try {
            ps = con.prepareStatement(query);
            ps.setString(1, sess.getLoginId());
            rs = ps.executeQuery();
            
            jGenerator.writeStartObject();
            jGenerator.writeFieldName("recentReports");
            jGenerator.writeStartArray();
            while (rs.next()) {
                LOGGER.log(Level.INFO, "Process result set List ============================>>> "+ rs.getString("reportId")+"==="+ rs.getString("reportName"));
                jGenerator.writeStartObject();
                jGenerator.writeStringField("reportId", rs.getString("reportId"));
                jGenerator.writeStringField("reportName", rs.getString("reportName"));
                jGenerator.writeStringField("url", rs.getString("url"));
                // JDBC matches column labels case-insensitively, so "productId" finds the
                // PRODUCTID alias used in the queries.
                jGenerator.writeStringField("productId", rs.getString(Constants.LABEL_PRODUCT_ID));
                jGenerator.writeEndObject();
            }
            rs.close();
            // Nulling after the close keeps the finally block from closing the result set a second
            // time.
            rs = null;
            jGenerator.writeEndArray();
            jGenerator.writeStringField("status","success");
            jGenerator.writeEndObject();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, Constants.EXCEPTION, e);
            throw new SmartReportException("Internal server exception");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO,  Constants.LABEL_RS_EXCEPTION, e);
            }
        }
    }


    /**
     * Returns one of three SQL strings, each with exactly one placeholder for the login ID and
     * each limited to 12 rows ordered by latest access. Rows are grouped per report and outlet, so
     * a report opened under two outlets appears twice. Web-reporter users of type ROLE see reports
     * granted to their role. Other web-reporter users, including those with a null user type, see
     * reports granted to their user ID, and everything else uses the subquery form.
     */
    private String generateRecentReportQuery(SessionDefaults sess) {
        
        String loginId = sess.getLoginId();
        String userType = sess.getUserType();
        String userId = sess.getUserId();
        String roleId = sess.getRoleId();
        String queryCond = sess.getVisibilityQueryCondt();
        sess.getBaseDb();
        
        String query ;
        if(CommonUtil.checkWebReporter()){
            if((userType != null) && "ROLE".equalsIgnoreCase(userType)){
                // The url column joins a fixed prefix to the ID; for example, report 42 gives
                // gfc/#/reports/42.
                query ="SELECT top 12 menu.reportid  " + Constants.LABEL_REPORTID + " "
                        + ",rec.RETAIL_OUTLET_ID PRODUCTID , MAX(menu.menu_name) " + Constants.LABEL_REPORTNAME
                        + ",'gfc/#/reports/' + CAST(menu.reportid AS  VARCHAR(10)) url"
                        +",MAX(LAST_ACCESS_DATE) DATE "
                        + "FROM sr_report_audit rec "
                        + "INNER JOIN wr_role_menus menu ON rec.REPORT_ID=menu.reportid and rec.login_id=? and menu.userId= "+roleId+" "
                        + "LEFT JOIN  appl_resource_master ON menu.MENU_NAME = arm_label_key "
                        + "inner join sr_report_base srb "
                        + "on srb.report_id=menu.reportid and srb."+queryCond +" "
                        + "GROUP BY reportId,rec.RETAIL_OUTLET_ID "
                        + "ORDER BY MAX(LAST_ACCESS_DATE) DESC";
            }else {
                LOGGER.log(Level.INFO, "else ======= ELSE#EEE"  );
                query ="SELECT top 12 menu.reportid  " + Constants.LABEL_REPORTID + " "
                        + ",rec.RETAIL_OUTLET_ID PRODUCTID"
                        + ",MAX(menu.menu_name)   "+ Constants.LABEL_REPORTNAME
                        +", 'gfc/#/reports/' + CAST(menu.reportid AS  VARCHAR(10)) url"
                        +",MAX(LAST_ACCESS_DATE) DATE "
                        + "FROM sr_report_audit rec "
                        + "INNER JOIN wr_user_menus menu ON rec.REPORT_ID=menu.reportid and rec.login_id=? and menu.userId="+userId+" "
                        + "LEFT JOIN  appl_resource_master ON menu.MENU_NAME = arm_label_key "
                        + "inner join sr_report_base srb "
                        + "on srb.report_id=menu.reportid and srb."+queryCond +" "
                        + "GROUP BY reportId,rec.RETAIL_OUTLET_ID "
                        + "ORDER BY MAX(LAST_ACCESS_DATE) DESC";
            }
        }else{
            
            // Ordering happens in the inner query and the row cap in the outer one, so the ROWNUM
            // filter applies after the ordering. For report 42 under outlet 7 the url is
            // reports/index.html?reportId=42&productId=7.
            query =" SELECT REPORTID ,REPORTNAME "
            + ",URL ,LASTDATE,PRODUCTID FROM (SELECT srb.REPORT_ID  " + Constants.LABEL_REPORTID
            + ",IFNULL(res.ARM_EN_VALUE,srb.REPORT_NAME) "+Constants.LABEL_REPORTNAME
            + ",srb.RETAIL_OUTLET_ID PRODUCTID, concat(concat(concat('reports/index.html?reportId=',srb.REPORT_ID),'&productId='),rec.retail_outlet_id) url"
            +",MAX(LAST_ACCESS_DATE) lastdate "
            + "FROM sr_report_audit rec "
            + "INNER JOIN sr_report_base srb "
            + "ON srb.report_id=rec.report_id AND srb."+queryCond +" "
            + " LEFT JOIN appl_resource_master res "
            + "ON srb.REPORT_NAME = res.arm_label_key "
            + "WHERE rec.login_id=?"
            + " GROUP BY srb.REPORT_ID,srb.RETAIL_OUTLET_ID ,IFNULL(res.ARM_EN_VALUE,srb.REPORT_NAME),concat(concat(concat('reports/index.html?reportId=',srb.REPORT_ID),'&productId='),rec.retail_outlet_id)"
            + "ORDER BY lastdate DESC ) RECENT "
            + (ConnectionUtil.databaseType == 1 ? "WHERE ROWNUM <=12" : "LIMIT 12");
        }
        
        LOGGER.log(Level.INFO, "Recent QUERY ============================>>>" + query);
        return query;
            
    }
    /**
     * Writes {"DeviceVisibility":{"isMobile":..,"isScreen":..,"isTab":..}}. The flags come
     * straight from the session and are never null, so unboxing them here cannot throw.
     */
    private void getDeviceVisibility(JsonGenerator jGenerator,SessionDefaults sess) throws SmartReportException {
        try {
                    
            jGenerator.writeStartObject();
            jGenerator.writeFieldName("DeviceVisibility");
            jGenerator.writeStartObject();
            jGenerator.writeBooleanField("isMobile", sess.getIsMobile());
            jGenerator.writeBooleanField("isScreen", sess.getIsScreen());
            jGenerator.writeBooleanField("isTab", sess.getIsTab());
            jGenerator.writeEndObject();
            jGenerator.writeEndObject();
            
                   
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, Constants.EXCEPTION, e);
                throw new SmartReportException("Internal server exception");
            }
        }
}
