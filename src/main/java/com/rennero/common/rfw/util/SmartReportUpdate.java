package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Title: SmartReportUpdate class</p>
 * <p>Description: This class will provide update related changes in the any of the smart report columns</p>
 */
public class SmartReportUpdate{

    private static final Logger LOGGER = Logger.getLogger("SmartReportUpdate.class");
    /**
     * Map key holding the default column title, which is matched against COL_NAME or
     * COL_DEFAULT_TITLE.
     */
    private static final String COL_DEFAULT = "colDefault";
    private static final String EXCEPTION = " Exception while column  settings update :: ";
    private SmartReportUpdate(){

    }
    /**
     * updateRepSettingCol method </br>
     * <p>This method will reset the given setting column for all the report fields and then set it for the given columns.</p>
     * @param con is java.sql.Connection
     * @param reportId is a integer
     * @param columns is java.util.List
     * @param userId is String
     * @param outletId is a integer
     * @param dbCol is the String will give column name in report_disp_config table
     * @throws SQLException, SmartReportException
     */
    public static boolean updateRepSettingCol(Connection con, int reportId, List columns, String userId, int outletId, String dbCol,String taxType) throws SmartReportException,SQLException{
        // Returns true or throws; false is never returned. No commit or rollback happens here, so
        // if the set batch fails after the reset ran, whether the reset stays depends on the
        // caller's connection.
        PreparedStatement ps = null;
        Boolean result = false;
        try {
            StringBuilder qry = new StringBuilder();
            int colSize = columns.size();
            // Only dbCol and the numeric ids are built into the text; the column name and the
            // login are bound per row, so one statement serves the whole batch.
            qry.append("UPDATE SR_REPORT_DISP_CONFIG SET ").append(dbCol).append(" = 1 WHERE REPORT_ID =").append(reportId).append(" AND COL_NAME = ? AND LOGIN_ID = ? AND RETAIL_OUTLET_ID = ").append(outletId);
            ps = con.prepareStatement(qry.toString());
            StringBuilder updateQuery = new StringBuilder();
            // The reset runs before the list is looked at, so an empty list leaves dbCol at 0 for
            // every field of the report that passes the tax filter. Rows whose COL_NAME is not a
            // COL_DEFAULT_TITLE in SR_REPORT_FIELD keep their value. The tax fragment sits right
            // before RETAIL_OUTLET_ID, so it must be empty or end with its own AND.
            updateQuery.append(" UPDATE SR_REPORT_DISP_CONFIG SET ").append(dbCol).append(" = 0 WHERE COL_NAME IN ( SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD RF WHERE REPORT_ID = ").append(reportId). append(" AND ").append(CommonUtil.getTaxQuery(taxType)).append(" RETAIL_OUTLET_ID =").append(outletId).append(") AND  REPORT_ID = ").append(reportId).append(" AND LOGIN_ID = ? AND  RETAIL_OUTLET_ID =").append(outletId);
            try (PreparedStatement resetPs = con.prepareStatement(updateQuery.toString())) {
                resetPs.setString(1, userId);
                resetPs.executeUpdate();
            }
            String colName;
            LOGGER.info("Inide updateColumn List :::::::::::::::;"+columns.toString());
            for(int i = 0; i < colSize; i++){
                colName = (String) columns.get(i);
                // Null and blank names are skipped and the rest are trimmed, so whitespace around
                // a name still matches the stored column.
                if(colName!=null && colName.trim().length() > 0) {
                    ps.setString(1, colName.trim());
                    ps.setString(2, userId);
                    ps.addBatch();
                }
            }
            // With no usable names this runs an empty batch, which leaves every column that was
            // reset at 0.
            ps.executeBatch();
            result = true;
        }catch(Exception e){
            LOGGER.log(Level.INFO, EXCEPTION, e);
            // Every failure, including a bad cast or a number that does not parse, is rethrown as
            // SmartReportException carrying only the message. The declared SQLException can come
            // only from closing ps in the finally block.
            throw new SmartReportException(e.getMessage());
        }finally {
            if(ps != null) {
                ps.close();
                ps = null;
            }
        }
        return result;
    }

    /**
     * updateRepGroupCol method </br>
     * <p>This method will reset the given group column for all the report fields and then set the group order for the given columns.</p>
     * @param con is java.sql.Connection
     * @param reportId is a integer
     * @param columns is java.util.List
     * @param userId is String
     * @param outletId is a integer
     * @param dbCol is the String will give column name in report_disp_config table
     * @throws SQLException, SmartReportException
     */
    public static boolean updateRepGroupCol(Connection con, int reportId, List columns, String userId, int outletId, String dbCol,String taxType) throws SmartReportException,SQLException{
        PreparedStatement ps = null;
        Boolean result = false;
        try {
            StringBuilder qry = new StringBuilder();
            int colSize = columns.size();
            // The group order goes in as the first parameter, so the values for a row are bound as
            // order, then name.
            qry.append("UPDATE SR_REPORT_DISP_CONFIG SET ").append(dbCol).append(" = ? WHERE REPORT_ID =").append(reportId).append(" AND COL_NAME = ? AND LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID = ").append(outletId);
            StringBuilder updateQuery = new StringBuilder();
            updateQuery.append(" UPDATE SR_REPORT_DISP_CONFIG SET ").append(dbCol).append(" = 0 WHERE COL_NAME IN ( SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD RF WHERE REPORT_ID = ").append(reportId). append(" AND ").append(CommonUtil.getTaxQuery(taxType)).append(" RETAIL_OUTLET_ID =").append(outletId).append(") AND REPORT_ID = ").append(reportId).append(" AND LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID =").append(outletId);
            DatabaseUtil.executeQuery(con, updateQuery.toString());
            // With an empty list only the reset runs and no statement is prepared.
            if(colSize > 0){
                ps = con.prepareStatement(qry.toString());
                String  colName;
                String ord;
                Map row;
                int grpOrder;
                for(int i = 0; i < colSize; i++){
                    row = (HashMap)columns.get(i);
                    colName = (String) row.get(COL_DEFAULT);
                    ord = (String) row.get("colOrder");
                    // colOrder is parsed before the name is checked, so every row needs a number
                    // in colOrder even when its name is blank; otherwise the whole call fails
                    // after the reset has already run.
                    grpOrder = Integer.parseInt(ord);
                    if(colName!=null && colName.trim().length() > 0) {
                        ps.setInt(1, grpOrder);
                        ps.setString(2, colName.trim());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            result = true;
        }catch(Exception e){
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        }finally {
            if(ps != null) {
                ps.close();
                ps = null;
            }
        }
        return result;
    }

    /**
     * updateRepColWidth method </br>
     * <p>This method will update the column width if user changed it.</p>
     * @param con is java.sql.Connection
     * @param reportId is a integer
     * @param columns is java.util.List
     * @param userId is String
     * @param outletId is a integer
     * @throws SQLException, SmartReportException
     */
    public static boolean updateRepColWidth(Connection con, int reportId, List columns, String userId, int outletId) throws SmartReportException,SQLException{
        PreparedStatement ps = null;
        Boolean result = false;
        try {
            StringBuilder qry = new StringBuilder();
            int colSize = columns.size();
            qry.append("UPDATE SR_REPORT_DISP_CONFIG SET COL_WIDTH = ? WHERE REPORT_ID =").append(reportId).append(" AND COL_NAME = ? AND LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID = ").append(outletId);
            ps = con.prepareStatement(qry.toString());
            Map row;
            int colWidth;
            String colName;
            for(int i = 0; i < colSize; i++){
                row = (HashMap)columns.get(i);
                // Width is parsed before the name check, so a row with a blank name still needs a
                // numeric width. There is no reset here: columns left out of the list keep their
                // stored width.
                colWidth = Integer.parseInt((String) row.get("width"));
                colName = (String) row.get(COL_DEFAULT);
                if(colName!=null && colName.trim().length() > 0) {
                    ps.setInt(1, colWidth);
                    ps.setString(2, colName.trim());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
            result = true;
        }catch(Exception e){
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        }finally {
            if(ps != null) {
                ps.close();
                ps = null;
            }
        }
        return result;
    }

    /**
     * updateRepColOrder method </br>
     * <p>This method will update the order by for the particular column.</p>
     * @param con is java.sql.Connection
     * @param reportId is a integer
     * @param columns is java.util.List
     * @param userId is String
     * @param outletId is a integer
     * @throws SQLException, SmartReportException
     */
    public static boolean updateRepColOrder(Connection con, int reportId, List columns, String userId, int outletId, String taxType) throws SmartReportException,SQLException{
        PreparedStatement ps = null;
        Boolean result = false;
        try {
            StringBuilder qry = new StringBuilder();
            int colSize = columns.size();
            int colOrder;
            qry.append("UPDATE SR_REPORT_DISP_CONFIG SET COL_ORDERBY_ENABLED = ?, COL_ORDERBY_TYPE = ?  WHERE REPORT_ID =").append(reportId).append(" AND COL_NAME = ? AND LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID = ").append(outletId);
            ps = con.prepareStatement(qry.toString());
            StringBuilder updateQuery = new StringBuilder();
            // The reset turns ordering off and restores ASC for every report field, so only the
            // listed columns take part in ordering.
            updateQuery.append(" UPDATE SR_REPORT_DISP_CONFIG SET COL_ORDERBY_ENABLED = 0, COL_ORDERBY_TYPE = 'ASC' WHERE COL_NAME IN ( SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD RF WHERE REPORT_ID = ").append(reportId). append(" AND ").append(CommonUtil.getTaxQuery(taxType)).append(" RETAIL_OUTLET_ID =").append(outletId).append(") AND ").append(" REPORT_ID = ").append(reportId).append(" AND LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID =").append(outletId);
            DatabaseUtil.executeQuery(con, updateQuery.toString());
            Map row;
            String colName;
            String colOrderType;
            for(int i = 0; i < colSize; i++){
                row = (HashMap)columns.get(i);
                // The parsed colOrder goes into COL_ORDERBY_ENABLED, the same column the reset
                // sets to 0.
                colOrder = Integer.parseInt((String) row.get("colOrder"));
                colName = (String) row.get(COL_DEFAULT);
                colOrderType = (String) row.get("colOrderType");
                if(colName!=null && colName.trim().length() > 0) {
                    ps.setInt(1, colOrder);
                    // colOrderType must be present for every row with a name; a null value throws
                    // and fails the whole call after the reset.
                    ps.setString(2, colOrderType.trim());
                    ps.setString(3, colName.trim());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
            result = true;
        }catch(Exception e){
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        }finally {
            if(ps != null) {
                ps.close();
                ps = null;
            }
        }
        return result;
    }

    /**
     * updateCommonCols method </br>
     * <p>This method will reset the given column flag in SR_REPORT_FIELD for the report and then set it for the given columns.</p>
     * @param con is java.sql.Connection
     * @param reportId is a integer
     * @param columns is java.util.List
     * @param userId is String
     * @param outletId is a integer
     * @param dbCol is the String will give column name in SR_REPORT_FIELD table
     * @throws SQLException, SmartReportException
     */
    public static boolean updateCommonCols(Connection con, int reportId, List columns, String userId, int outletId, String dbCol,String taxType) throws SmartReportException,SQLException{
        PreparedStatement ps = null;
        Boolean result = false;
        try {
            StringBuilder qry = new StringBuilder();
            int colSize = columns.size();
            // The set uses the same COL_TYPE, IS_HIDE and IS_COL_NEED filter as the reset, so a
            // name outside that set is neither cleared nor set.
            qry.append("UPDATE SR_REPORT_FIELD SET ").append(dbCol).append(" = 1 ").append(" WHERE REPORT_ID =").append(reportId).append(" AND COL_DEFAULT_TITLE = ? AND COL_TYPE in ('N','C','Q','R') AND IS_HIDE = 0 AND IS_COL_NEED = 1 AND RETAIL_OUTLET_ID = ").append(outletId);
            ps = con.prepareStatement(qry.toString());
            String colName;
            String taxQuery = "";
            // A null taxType drops the tax filter. VAT or GST is quoted as a single value; any
            // other value is inserted as it stands, so it must already be a valid SQL list of
            // quoted values.
            if(taxType != null){
                if(taxType.equalsIgnoreCase("VAT") || taxType.equalsIgnoreCase("GST")) {
                    taxQuery = " (TAX_TYPE IS NULL  OR TAX_TYPE IN ('"+ taxType +"')) AND ";
                }else{
                    taxQuery = " (TAX_TYPE IS NULL  OR TAX_TYPE IN ("+ taxType +")) AND ";
                }
            }
            // No LOGIN_ID is in this filter, so the reset and the set change the flag in
            // SR_REPORT_FIELD for every user of the outlet, not only for userId.
            DatabaseUtil.executeQuery(con, " UPDATE SR_REPORT_FIELD SET " + dbCol + " = 0 WHERE " + taxQuery +" REPORT_ID = " + reportId + "  AND COL_TYPE in ('N','C','Q','R')  AND IS_HIDE = 0 AND IS_COL_NEED = 1 AND RETAIL_OUTLET_ID =" + outletId);
            for(int i = 0; i < colSize; i++){
                colName = (String) columns.get(i);
                if(colName!=null && colName.trim().length() > 0) {
                    ps.setString(1, colName.trim());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
            result = true;
        }catch(Exception e){
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        }finally {
            if(ps != null) {
                ps.close();
                ps = null;
            }
        }
        return result;
    }

    /**
     * updateLOVCols method </br>
     * <p>This method will update the LOV columns. It resets SLC_LOV to 0 for all the report fields of the user
     * and then sets SLC_LOV to 1 for the given columns.</p>
     * @param con is java.sql.Connection
     * @param reportId is a integer
     * @param columns is java.util.List
     * @param userId is String
     * @param outletId is a integer
     * @throws SQLException, SmartReportException
     */
    public static boolean updateLOVCols(Connection con, int reportId, List columns, String userId, int outletId,String taxType) throws SmartReportException,SQLException{
        PreparedStatement ps = null;
        Boolean result = false;
        try {
            StringBuilder qry = new StringBuilder();
            int colSize = columns.size();
            qry.append("UPDATE SR_LOV_CONFIG SET SLC_LOV = 1  WHERE SLC_REPORT_ID =").append(reportId).append(" AND SLC_COLUMN = ? AND SLC_LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID = ").append(outletId);
            StringBuilder updateQuery = new StringBuilder();
            // Only LOV rows whose column SR_REPORT_FIELD lists for this report, tax type and
            // outlet are cleared; other rows of the user keep SLC_LOV.
            updateQuery.append(" UPDATE SR_LOV_CONFIG SET SLC_LOV = 0 WHERE SLC_COLUMN IN ( SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD RF WHERE REPORT_ID = ").append(reportId). append(" AND ").append(CommonUtil.getTaxQuery(taxType)).append(" RETAIL_OUTLET_ID =").append(outletId).append(") AND").append(" SLC_REPORT_ID = ").append(reportId).append("  AND SLC_LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID =").append(outletId);
            DatabaseUtil.executeQuery(con, updateQuery.toString());
            if(colSize > 0){
                ps = con.prepareStatement(qry.toString());
                String colName;
                for(int i = 0; i < colSize; i++){
                    colName = (String) columns.get(i);
                    if(colName!=null && colName.trim().length() > 0) {
                        ps.setString(1, colName.trim());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            result = true;
        }catch(Exception e){
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        }finally {
            if(ps != null) {
                ps.close();
                ps = null;
            }
        }
        return result;
    }


    /**
     * updateColPostion method </br>
     * <p>This method will change the position of the given columns.</p>
     * @param con is java.sql.Connection
     * @param reportId is a integer
     * @param columns is java.util.List
     * @param userId is String
     * @param outletId is a integer
     * @throws SQLException, SmartReportException
     */
    public static boolean updateColPostion(Connection con, int reportId, List columns, String userId, int outletId,String taxType) throws SmartReportException,SQLException{
        PreparedStatement ps = null;
        Boolean result = false;
        try {
            StringBuilder qry = new StringBuilder();
            int colSize = columns.size();
            qry.append("UPDATE SR_REPORT_DISP_CONFIG SET COL_POSITION = ?  WHERE REPORT_ID =").append(reportId).append(" AND COL_NAME = ? AND LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID = ").append(outletId);
            ps = con.prepareStatement(qry.toString());
            StringBuilder updateQuery = new StringBuilder();
            // Every field of the report is first pushed to position 100, so columns left out of
            // the list sort after the listed ones, which get 1 up to the list size.
            updateQuery.append(" UPDATE SR_REPORT_DISP_CONFIG SET COL_POSITION = 100 WHERE COL_NAME IN ( SELECT COL_DEFAULT_TITLE FROM SR_REPORT_FIELD RF WHERE REPORT_ID = ").append(reportId). append(" AND ").append(CommonUtil.getTaxQuery(taxType)).append(" RETAIL_OUTLET_ID =").append(outletId).append(") AND ").append(" REPORT_ID = ").append(reportId).append(" AND LOGIN_ID = '").append(ConnectionUtil.getEscapeString(userId)).append("' AND RETAIL_OUTLET_ID =").append(outletId);
            DatabaseUtil.executeQuery(con, updateQuery.toString());
            String colName;
            for(int i = 0; i < colSize; i++){
                colName = (String) columns.get(i);
                if(colName!=null && colName.trim().length() > 0) {
                    // Position comes from the list index, not from a count of written rows, so a
                    // blank entry leaves a gap: for [A, "", B], A gets 1 and B gets 3.
                    ps.setInt(1, i + 1);
                    ps.setString(2, colName.trim());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
            result = true;
        }catch(Exception e){
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        }finally {
            if(ps != null) {
                ps.close();
                ps = null;
            }
        }
        return result;
    }


    /**
     * updateCommonTitles method </br>
     * <p>This method will change the TITLE of the given fields.</p>
     * @param con is java.sql.Connection
     * @param reportId is a integer
     * @param columns is java.util.List. This will contain the default column name with its modified one.
     * @param userId is String
     * @param outletId is a integer
     * @throws SQLException, SmartReportException
     */
    public static boolean updateCommonTitles(Connection con, int reportId, List columns, String userId, int outletId) throws SmartReportException,SQLException{
        PreparedStatement ps = null;
        Boolean result = false;
        try {
            int colSize = columns.size();
            // Titles are matched on COL_DEFAULT_TITLE, so the default title stays the fixed key
            // while COL_TITLE can be renamed any number of times.
            String qry = "UPDATE SR_REPORT_FIELD SET COL_TITLE = ?  WHERE REPORT_ID =" + reportId + " AND COL_DEFAULT_TITLE = ? AND RETAIL_OUTLET_ID = " + outletId ;
            ps = con.prepareStatement(qry);
            Map row;
            for(int i = 0; i < colSize; i++){
                row = (HashMap)columns.get(i);
                if(row!= null){
                    // Unlike the other methods there is no trim or blank check: a null row is
                    // skipped, but a row without colName passes null as the title. No login is in
                    // the filter, so the new title applies to all users of the outlet.
                    ps.setString(1, (String) row.get("colName"));
                    ps.setString(2, (String) row.get(COL_DEFAULT));
                    ps.addBatch();
                }
            }
            ps.executeBatch();
            result = true;
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "EXCEPTION", ex);
            throw new SmartReportException(ex.getMessage());
        }finally{
            if(ps != null){
                ps.close();
                ps = null;
            }
        }
        return result;
    }
}
