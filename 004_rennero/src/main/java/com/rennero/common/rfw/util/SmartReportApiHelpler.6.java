package com.rennero.common.rfw.util;

import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.codehaus.jackson.JsonGenerator;

public class SmartReportApiHelpler implements ApiHelperInterface {

    private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");

    String userId = null;
    String baseDb = "";
    boolean isAdmin = false;

    private void processRelatedAndFavoriteReports(String query, Connection con, JsonGenerator jGenerator,
            boolean isRelateRep) throws SmartReportException {
        ResultSet rs = null;
        try {
            rs = DatabaseUtil.getResultSet(con, query);
            jGenerator.writeStartObject();
            jGenerator.writeFieldName("data");
            jGenerator.writeStartArray();
            while (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeStringField("reportId", rs.getString("reportId"));
                jGenerator.writeStringField("reportName", rs.getString("reportName"));
                jGenerator.writeStringField("url", rs.getString("url"));
                if (isRelateRep) {
                    jGenerator.writeBooleanField("isAdmin", isAdmin);
                    jGenerator.writeStringField("createdUser", rs.getString("createdBy"));
                }
                jGenerator.writeEndObject();
            }
            rs.close();
            rs = null;
            jGenerator.writeEndArray();
            jGenerator.writeStringField("status", "success");
            jGenerator.writeEndObject();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Internal server exception");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
    }

    private void addFavReport(Connection con, HttpServletResponse response, Map requestBody, String userType,
            int productId) throws SmartReportException {
        ResultSet rs = null;
        String reportIdStr = null;
        try {

            int count = -1;
            reportIdStr = (String) requestBody.get("reportId");
            if (reportIdStr == null) {
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                return;
            }
            int repId = Integer.parseInt(reportIdStr);
            if (ConnectionUtil.databaseType == 2
                    && !checkBaseReport(repId, userType, con)) {
                response.getWriter().write(APIErrorCodes.Errors.NOT_BASE_REPORT.toString());
                return;
            }
            rs = DatabaseUtil.getResultSet(con,
                    "select count(*) from SR_USER_FAVRPTS where LOGIN_ID='" + userId + "' " + "and REPORT_ID=" + repId
                            + " and retail_outlet_id = " + productId);
            if (rs.next()) {
                count = rs.getInt(1);
                if (count == 0) {
                    rs.close();
                    rs = null;
                    RFWCommonUtil.addFavoritReport(repId, productId, userId, con);
                    response.getWriter()
                            .write(getResponseMsg("Favourite Reports added successfully"));
                } else {
                    response.getWriter().write(APIErrorCodes.Errors.RECORD_EXISTS.toString());
                }

            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw e;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            LOGGER.log(Level.SEVERE, " Exception :: " + reportIdStr);
            throw new SmartReportException("report Id should be numeric");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while adding Favourite Reports");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }

    }

    private boolean checkBaseReport(int repId, String userType, Connection con) throws SmartReportException {
        ResultSet rs = null;
        Boolean isBaseRpt = false;
        try {
            String query;
            if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
                query = "select count(*) from wr_role_menus wr inner join view_sr_users rem"
                        + " on wr.UserID=rem.roleId where Reportid= '" + repId + "' and rem.name= '" + userId + "'";

            } else {
                query = "select count(*) from wr_user_menus wr inner join view_sr_users rem"
                        + " on wr.UserID=rem.id where Reportid= '" + repId + "' and rem.name= '" + userId + "'";
            }

            rs = DatabaseUtil.getResultSet(con, query);
            if (rs.next() && rs.getInt(1) != 0) {
                isBaseRpt = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while adding Favourite Reports");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
        return isBaseRpt;
    }

    private void addRelatedReport(int reportId, Connection con, HttpServletResponse response, Map requestBody)
            throws SmartReportException {
        try {

            List relreports = (ArrayList) requestBody.get("data");
            if (relreports != null) {
                RFWCommonUtil.addRelatedReport(reportId, con, response, relreports);
            } else {
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }

        } catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while adding Related Reports");
        }

    }

    private String getSettingLovInserQry(String userId, int reportId, int reatailId) {
        String lovInsert = "INSERT INTO SR_LOV_CONFIG("
                + " SLC_REPORT_ID, SLC_LOGIN_ID, SLC_COLUMN, SLC_LOV, RETAIL_OUTLET_ID ) "
                + " SELECT  " + reportId + ",'" + userId + "',COL_DEFAULT_TITLE,"
                + "IFNULL(IS_LOV,0)," + reatailId + " FROM SR_REPORT_FIELD RF " + " LEFT JOIN SR_REPORT_DISP_CONFIG DC  "
                + " ON RF.REPORT_ID = DC.REPORT_ID AND RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND  "
                + "lower(RF.COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND  "
                + " LOGIN_ID='" + userId + "'" + " LEFT JOIN SR_LOV_CONFIG DC1 "
                + " ON RF.REPORT_ID = DC1.SLC_REPORT_ID AND RF.RETAIL_OUTLET_ID = DC1.RETAIL_OUTLET_ID AND RF.REPORT_ID="
                + reportId + " " + " AND RF.COL_DEFAULT_TITLE= DC1.SLC_COLUMN AND "
                + "RF.RETAIL_OUTLET_ID= " + reatailId
                + " AND  SLC_LOGIN_ID='" + userId + "' "
                + "WHERE  RF.REPORT_ID=" + reportId + " " + " AND RF.RETAIL_OUTLET_ID= " + reatailId
                + " AND DC1.SLC_COLUMN IS NULL AND "
                + "IFNULL(COL_ADD,"
                + "CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND  "
                + "IFNULL(LOV_TABNAME,'0') <>'0' AND " + "RF.IS_COL_NEED = 1 AND  "
                + "IFNULL(LOV_TABNAME,' ') <> ' ' " + " AND  (SQL_COLUMN NOT LIKE '%MID_CAT%' "
                + "AND SQL_COLUMN NOT LIKE '%MCD|_CAT%' ESCAPE '|') AND " + " IFNULL(IS_PROCEDURE_DELETE,0) <> 1 "
                + " ORDER BY " + "IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), "
                + "COL_TITLE DESC";
        return lovInsert;
    }

    private String getSettingsInsertQry(String userId, int reportId, int reatailId) {
        String qry = "insert into sr_report_disp_config( "
                + "REPORT_ID, LOGIN_ID, COL_NAME, COL_POSITION, COL_ADD, COL_SCREEN_VISIBLE, "
                + "COL_TABLET_VISIBLE, COL_MOBILE_VISIBLE, COL_ORDERBY_ENABLED, COL_ORDERBY_TYPE,  "
                + "COL_GROUPBY_ENABLED, COL_WIDTH, COL_EXPORT_ENABLED, RETAIL_OUTLET_ID)  "
                + " SELECT  RF.REPORT_ID, '"
                + userId + "'," + " COL_DEFAULT_TITLE,"
                + " RF.COL_POSITION,"
                + " CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END,"
                + " CASE WHEN IS_SCREEN_HIDE=1 THEN 0 ELSE 1 END VISIBLE,"
                + " CASE WHEN IS_TAB_HIDE=1 THEN 0 ELSE 1 END TAB,"
                + " CASE WHEN IS_MOBILE_HIDE=1 THEN 0 ELSE 1 END MOBILE,"
                + " COL_ORDERBY,"
                + " IFNULL(ORDERBY_TYPE,'ASC'),"
                + " IFNULL(IS_GROUPED,0),"
                + " RF.COL_WIDTH,"
                + " CASE WHEN IS_EXPORT_HIDE = 1 THEN 0 ELSE 1 END,"
                + " RF.RETAIL_OUTLET_ID "
                + " FROM SR_REPORT_FIELD RF "
                + " LEFT JOIN SR_REPORT_DISP_CONFIG DC  "
                + " ON RF.REPORT_ID = DC.REPORT_ID AND  "
                + " RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND  "
                + " lower(COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND  "
                + " DC.LOGIN_ID='" + userId + "'  WHERE "
                + " RF.RETAIL_OUTLET_ID= " + reatailId + " AND RF.IS_COL_NEED = 1 AND  "
                + " RF.REPORT_ID= " + reportId + " AND  "
                + " DC.COL_NAME IS NULL AND "
                + " IFNULL(IS_HIDE,0) <> 1 AND  "
                + " COL_SELECTED = 1 AND  "
                + " IFNULL(IS_FILTER,0) <> 1 AND  "
                + " ((SQL_COLUMN NOT LIKE '%MIH_CAT%' AND SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' AND "
                + " SQL_COLUMN NOT LIKE '%MID_CAT%')  OR"
                + " (COL_DEFAULT_TITLE LIKE '%GRP_CAT%'))"
                + " ORDER BY "
                + " IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE";
        return qry;
    }

    private String getColumnQuery(String userId, int reportId, int retailId, boolean isScr, boolean isReportGrouped,
            Connection con, String taxType) {
        String repHide = "IS_HIDE";
        String visisbleQry = " CASE WHEN IS_HIDE = 1 THEN 0 WHEN IFNULL(COL_GROUPBY_ENABLED," +
                "IFNULL(IS_GROUPED,0)) <> 0 THEN 1 ELSE IFNULL(COL_SCREEN_VISIBLE,CASE WHEN IS_SCREEN_HIDE = 1 THEN 0 ELSE 1 END) END VISIBLE ," ;
        if(!isScr){           
            visisbleQry  = " CASE WHEN IS_HIDE = 1 THEN 0 WHEN IFNULL(COL_GROUPBY_ENABLED," +
                "IFNULL(IS_GROUPED,0)) <> 0 THEN 1 ELSE IFNULL(COL_TABLET_VISIBLE,CASE WHEN IS_TAB_HIDE = 1 THEN 0 ELSE 1 END) END VISIBLE ," ;
        }
        String query = " SELECT  IFNULL(ARM_EN_VALUE,RF.COL_TITLE) TITLE, "
                + visisbleQry + " "
                + " IFNULL(DC.COL_WIDTH,IFNULL(RF.COL_WIDTH,0)) WIDTH,"
                + " IFNULL(RF.COL_TYPE,'T') as TYPE,"
                + " RF.IS_TOTAL TOTAL,"
                + " COL_TITLE TITLE2,"
                + " RF.RETAIL_OUTLET_ID OUTLETID,"
                + " IFNULL(COL_LINK,' ') LINK,"
                + " IFNULL(EDIT_LINK,' ') ELINK,"
                + " SQL_COLUMN COLUMNSQL,FORMULA_CONDITION FORMULACONDITION,"
                + " IFNULL(IS_FILTER,0) as FILTER,"
                + " IFNULL(LOV_FLDNAME,'0') FLDNAME,"
                + " LOWER(LOV_CAPTION) REPDESC,"
                + " IFNULL(FILTER_CONDITION,' ') FILCONT,"
                + " " + repHide + "  HIDE,"
                + " CASE WHEN IS_HIDE = 1 THEN 0 ELSE IFNULL(COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) END GROUPBY,"
                + " COL_DEFAULT_TITLE DEFTITLE,"
                + " IFNULL(IS_PROCEDURE_DELETE,0) ISDELETE,"
                + " IFNULL(COL_EXPORT_ENABLED,CASE WHEN IFNULL(IS_EXPORT_HIDE,0) = 1 THEN 0 ELSE 1 END) PRINTCOL"
                + " FROM SR_REPORT_FIELD RF "
                + " LEFT JOIN  APPL_RESOURCE_MASTER ON COL_TITLE = IFNULL(ARM_LABEL_KEY,COL_TITLE)"
                + " LEFT JOIN SR_REPORT_DISP_CONFIG DC ON RF.REPORT_ID = DC.REPORT_ID "
                + " AND RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID  "
                + " AND lower(RF.COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND LOGIN_ID='" + userId + "'"
                + " WHERE RF.REPORT_ID=" + reportId + " "
                + " AND " + RFWCommonUtil.getTaxQuery(taxType) + "COL_SELECTED = 1 "
                + " AND RF.IS_COL_NEED = 1 AND RF.RETAIL_OUTLET_ID = " + retailId
                + " AND IFNULL(COL_ADD,CASE WHEN IFNULL(IS_REMOVED,0)=0 THEN 1 ELSE 0 END)  <> 0 "
                + " AND SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%'";
        query += " " + RFWSQLUtil.addConditionToRemoveCategoryCodeColumnsInReportQuery(retailId, reportId,
                query.toString(), con, false) + " ";

        query += " ORDER BY "
                + " IFNULL(COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) DESC, ";
        if (isReportGrouped) {
            query += " case when COL_TYPE = 'T' then 0 when col_Type='D' then 0 "
                    + " when col_Type='M' then 0 when col_Type='I' then 0 else IS_TOTAL end desc, ";
        }
        query += " IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), ";
        if (ConnectionUtil.databaseType == 1) {
            query += " lower (COL_TITLE )";
        } else {
            query += " COL_TITLE ";
        }
        LOGGER.log(Level.INFO, "Column Query " + query);
        return query;
    }

    private String getAdminQuery(String userId, int reportId, int retailId, String taxType) {
        String query = " SELECT  IFNULL(ARM_EN_VALUE,COL_TITLE) TITLE, IFNULL(COL_TYPE,'T') as TYPE,"
                + " IFNULL(DC.COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) COLREMOVE,"
                + " IFNULL(DC.COL_SCREEN_VISIBLE,CASE WHEN IS_SCREEN_HIDE =1 THEN 0 ELSE 1 END) SCREEN,"
                + " IFNULL(DC.COL_TABLET_VISIBLE,CASE WHEN IS_TAB_HIDE = 1 THEN 0 ELSE 1 END) TAB,"
                + " IFNULL(DC.COL_MOBILE_VISIBLE,CASE WHEN IS_MOBILE_HIDE = 1 THEN 0 ELSE 1 END) MOBILE,"
                + " CASE WHEN SQL_COLUMN LIKE '%DUMMY%' THEN 0 ELSE "
                + "IFNULL(DC.COL_EXPORT_ENABLED,CASE WHEN IS_EXPORT_HIDE = 1 THEN 0 ELSE 1 END) END EXPORT,"
                + " IFNULL(DC.COL_POSITION,ifnull(RF.COL_POSITION,0)) POS, "
                + "IFNULL(IS_TOTAL,0) TOTAL, IFNULL(IS_AVERAGE,0) AVERAGE, IFNULL(IS_CONTRIBUTION,0) CONTRIBUTION, "
                + "COL_DEFAULT_TITLE TITLEDEFAULT,"
                + " IFNULL(DC.COL_ORDERBY_ENABLED,COL_ORDERBY) ORDERBY,"
                + " IFNULL(DC.COL_ORDERBY_TYPE,IFNULL(ORDERBY_TYPE,'ASC')) ORDERBY_TYPE,"
                + " IFNULL(DC.COL_GROUPBY_ENABLED,IS_GROUPED) GROUPBY, "
                + " CASE WHEN SQL_COLUMN LIKE '%MCD_CAT_NAME' THEN 0 ELSE 1 END NAMEEDIT,"
                + " CASE WHEN SQL_COLUMN LIKE '%DUMMY%' THEN 1 ELSE 0 END PRINTHIDE,"
                + " IFNULL((SELECT ARM_EN_VALUE FROM APPL_RESOURCE_MASTER WHERE ARM_LABEL_KEY=COL_DEFAULT_TITLE), COL_DEFAULT_TITLE) TITLETORESET"
                + " FROM  SR_REPORT_FIELD RF  LEFT JOIN  " + baseDb + "APPL_RESOURCE_MASTER "
                + " ON COL_TITLE =  IFNULL(ARM_LABEL_KEY,COL_TITLE)"
                + " LEFT JOIN SR_REPORT_DISP_CONFIG DC "
                + " ON RF.REPORT_ID = DC.REPORT_ID AND "
                + " RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND "
                + " lower(COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND DC.LOGIN_ID='" + userId + "'"
                + " WHERE 1=1 AND " + RFWCommonUtil.getTaxQuery(taxType) + " RF.REPORT_ID= " + reportId + " AND "
                + " RF.RETAIL_OUTLET_ID= " + retailId + " AND RF.IS_COL_NEED = 1 AND "
                + " IFNULL(IS_HIDE,0) <> 1 AND "
                + " COL_SELECTED = 1 AND "
                + " IFNULL(IS_FILTER,0) <> 1 AND "
                + " ((SQL_COLUMN NOT LIKE '%MIH_CAT%' AND SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' AND "
                + " SQL_COLUMN NOT LIKE '%MID_CAT%') OR "
                + " (COL_DEFAULT_TITLE LIKE '%GRP_CAT%')) "
                + " ORDER BY "
                + " IFNULL(DC.COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) DESC,"
                + " IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE";
        return query;
    }

}
