/*
 * Builds the JSON column metadata for one report. constructReportJColumns runs the SQL that
 * getColumnQuery assembles over the report's field rows, joined with per-login display settings
 * and a label table. It writes a "columns" array plus summary fields (grouping, totals, hourly
 * schedule, column count) into the caller's JsonGenerator, and records date-filter details on the
 * held Meta. The generator must already be inside an open JSON object, because the method starts
 * by writing field names.
 */
package com.rennero.common.rfw.version2.core.meta;

import com.rennero.common.rfw.util.RFWSQLUtil;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.common.SessionDefaults;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonGenerator;

public class MetaColumns {

    private static final Logger LOGGER = Logger.getLogger("Meta.class");

    /**
     * Receives the date-filter title and condition found while walking columns, and supplies
     * dateFilter for matching the base date column.
     */
    private final Meta meta;

    /**
     * Each instance built this way gets its own fresh Meta, so its filter fields start unset.
     */
    public MetaColumns() {
        this(new Meta());
    }

    /**
     * Lets a caller in the same package pass in the Meta that should receive the date-filter side
     * effects.
     */
    MetaColumns(Meta meta) {
        this.meta = meta;
    }

    /**
     * Returns the number of non-filter columns written, which equals the last "position" plus one,
     * or 0 when none are written. SQL and generator failures other than SmartReportException are
     * rethrown as a SmartReportException without their cause.
     */
    public int constructReportJColumns(Connection con, int reportId, JsonGenerator jGenerator, String userId, int productId, boolean isScr, String grpCol, boolean includeAllGroupedColumns, SessionDefaults sessionDefault, HttpServletRequest request) throws SmartReportException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String isHavingComplexHeader = "FALSE";
            boolean isReportHavingHourlySchedule = false;
            int firstLoop = 0;
            int firstLoop1 = 0;
            boolean isReportGrouped = false;
            boolean isFilter = false;
            int groupCount = 0;
            String needTotal = "FALSE";
            StringBuilder groupCols = new StringBuilder();
            String taxType = null;
            // The grouped flag picks the inclusion branch below and adds the totals ordering to
            // the query.
            isReportGrouped = CommonUtil.checkIsGroupedReport(con, userId, reportId, productId);
            // Without a request, taxType stays null and is passed on as-is to
            // CommonUtil.getTaxQuery.
            if (request != null) {
                taxType = (String) request.getSession().getAttribute("taxType");
            }
            LOGGER.log(Level.SEVERE, "Tax type **************^^^^^^^^^^^^^^^^:  " + taxType);
            ps = con.prepareStatement(getColumnQuery(userId, reportId, productId, isScr, isReportGrouped, con, sessionDefault, taxType));
            // The single placeholder is the LOGIN_ID of the display-config join, so per-login
            // widths and positions apply; report and outlet ids are already concatenated into the
            // SQL.
            ps.setString(1, String.valueOf(userId));
            rs = ps.executeQuery();
            jGenerator.writeFieldName("columns");
            jGenerator.writeStartArray();
            boolean addCols = false;
            while (rs.next()) {
                boolean addCurrentRow = false;
                isFilter = rs.getBoolean("filter");
                boolean isGrouped = rs.getBoolean("groupby");
                boolean isTotal = false;
                String defaultTitle = rs.getString("deftitle");
                String type = rs.getString("type");
                // needTotal is set from every row, including rows that are not written below.
                if (rs.getInt("total") == 1 && CommonUtil.isHavingTotal(type)) {
                    needTotal = "TRUE";
                    isTotal = true;
                }
                // Captures the date filter for any date or month row with a non-blank condition
                // that is not itself a filter column, whether or not the row is emitted. A later
                // matching row overwrites an earlier one. FILCONT defaults to a single space,
                // which trims to empty.
                if (("D".equalsIgnoreCase(type) || "M".equalsIgnoreCase(type)) && rs.getString("filCont").trim().length() > 0 && !isFilter) {
                    meta.dateColumnFilter = rs.getString("filCont").toLowerCase();
                    meta.columnDateFilterName = rs.getString("title").replaceAll("\"", "");
                }

                // Ungrouped reports emit every row. Grouped reports in the middle branch emit only
                // grouped or total rows, and only once addCols is true. addCols is never reset, so
                // everything after the row whose default title matches grpCol is emitted. Example
                // with grpCol "Region" and rows Store, Region (grouped) then Sales (total): Store
                // is skipped, Region and Sales are written.
                if (isReportGrouped == false) {
                    addCols = true;
                    addCurrentRow = true;
                } else if ((grpCol != null && grpCol.trim().length() != 0 || isGrouped) && !includeAllGroupedColumns) {
                    if (isGrouped == true || isTotal == true) {
                        addCurrentRow = true;
                        if (grpCol != null) {
                            if (grpCol.trim().equalsIgnoreCase(defaultTitle)) {
                                addCols = true;
                            }
                        }
                    } else {
                        addCurrentRow = false;
                    }
                } else {
                    addCurrentRow = true;
                    addCols = true;
                }

                // Every grouped row's default title is collected, even when the row itself is not
                // emitted.
                if (isGrouped) {
                    groupCols.append(defaultTitle);
                    groupCols.append(",");
                    groupCount++;
                }
                if (addCols && addCurrentRow) {
                    jGenerator.writeStartObject();
                    jGenerator.writeFieldName("title");
                    jGenerator.writeString(rs.getString("title").replaceAll("\"", ""));
                    // Index 2 is the VISIBLE expression, which the query puts second. Filter
                    // columns are always written as hidden.
                    boolean isVisible = rs.getBoolean(2);
                    if (isVisible && !isFilter) {
                        jGenerator.writeBooleanField("visible", true);
                    } else {
                        jGenerator.writeBooleanField("visible", false);
                    }

                    // Widths below 5 are raised to 5, then scaled by 7. A stored 0 becomes 35 and
                    // a stored 12 becomes 84.
                    int width = rs.getInt("width");
                    if (width < 5) {
                        width = 5;
                    }
                    jGenerator.writeNumberField("width", width * 7);

                    // Numeric types are passed through upper-cased. Date and month keep their
                    // letters, and every other type is written as "T".
                    if (CommonUtil.isNumericColumns(type.toUpperCase())) {
                        jGenerator.writeStringField("type", type.toUpperCase());
                    } else if ("D".equalsIgnoreCase(type)) {
                        jGenerator.writeStringField("type", "D");
                        if (rs.getString("filCont").trim().length() > 0 && !isFilter) {
                            meta.dateColumnFilter = rs.getString("filCont").toLowerCase();
                            LOGGER.log(Level.SEVERE, " RFW ^^^^^^^^^^^ type :: D,  filtername ::  " + meta.dateColumnFilter);
                            meta.columnDateFilterName = rs.getString("title").replaceAll("\"", "");
                        }
                    } else if ("M".equalsIgnoreCase(type)) {
                        jGenerator.writeStringField("type", "M");
                        if (rs.getString("filCont").trim().length() > 0 && !isFilter) {
                            meta.dateColumnFilter = rs.getString("filCont").toLowerCase();
                            LOGGER.log(Level.SEVERE, " RFW ^^^^^^^^^^^ type :: M,  filtername :: " + meta.dateColumnFilter);
                            meta.columnDateFilterName = rs.getString("title").replaceAll("\"", "");
                        }
                    } else {
                        jGenerator.writeStringField("type", "T");
                    }

                    if (rs.getInt("total") == 1 && CommonUtil.isHavingTotal(type)) {
                        jGenerator.writeBooleanField("total", true);
                        needTotal = "TRUE";
                    } else {
                        jGenerator.writeBooleanField("total", false);
                    }
                    // Filter columns get position "-1" and do not advance the counter, so
                    // visible-candidate columns are numbered 0, 1, 2 and so on.
                    if (isFilter) {
                        jGenerator.writeStringField("position", "-1");
                    } else {
                        jGenerator.writeStringField("position", firstLoop + "");
                        firstLoop++;
                    }
                    // Double quotes become "~" and line breaks are stripped so the links fit in
                    // one JSON string. LINK and ELINK default to a single space, so a missing link
                    // counts as blank for isLink.
                    jGenerator.writeStringField("link", rs.getString("link").replaceAll("\"", "~").replaceAll("[\n\r]", ""));
                    jGenerator.writeStringField("xlink", rs.getString("elink").replaceAll("\"", "~").replaceAll("[\n\r]", ""));
                    if ((rs.getString("elink").trim().length() > 0) || (rs.getString("link").trim().length() > 0)) {
                        jGenerator.writeStringField("isLink", "Y");
                    } else {
                        jGenerator.writeStringField("isLink", "N");
                    }

                    boolean isHide = rs.getBoolean("hide");
                    jGenerator.writeBooleanField("isHide", isHide);

                    // SQL_COLUMN cannot be null here, because the NOT LIKE condition in the WHERE
                    // clause drops rows whose value is null.
                    String temp = rs.getString("columnsql");
                    temp = temp.replaceAll("[\n\r]", "");
                    jGenerator.writeStringField("zColName", temp);

                    // The row whose SQL expression equals the Meta's dateFilter names the base
                    // date filter.
                    if (temp.trim().equalsIgnoreCase(meta.dateFilter)) {
                        meta.baseDateFilterName = rs.getString("title").replaceAll("\"", "");
                    }

                    jGenerator.writeNumberField("totalVal", 0);

                    jGenerator.writeStringField("zTitle", rs.getString("title2").replaceAll("\"", "~"));
                    jGenerator.writeStringField("filterCondition", "");
                    jGenerator.writeStringField("filterValue", "");
                    jGenerator.writeStringField("defaultTitle", defaultTitle);
                    jGenerator.writeBooleanField("isdelete", rs.getBoolean("isdelete"));
                    jGenerator.writeBooleanField("isfilter", isFilter);
                    jGenerator.writeBooleanField("isPrint", rs.getBoolean("printCol"));
                    jGenerator.writeBooleanField("isGrouped", isGrouped);
                    firstLoop1++;
                    jGenerator.writeEndObject();

                }
            }
            // groupCols drops its trailing comma, so "Store,Region," is written as "Store,Region".
            jGenerator.writeEndArray();
            jGenerator.writeBooleanField("isReportGrouped", isReportGrouped);
            jGenerator.writeNumberField("groupCount", groupCount);
            if (groupCols.length() > 0) {

                jGenerator.writeStringField("groupCols", groupCols.substring(0, groupCols.length() - 1));

            } else {
                jGenerator.writeStringField("groupCols", "");
            }

            // The first statement is closed before rs is reused for the schedule lookup.
            rs.close();
            rs = null;
            ps.close();
            ps = null;

            // Any row marks the report as hourly: time filtering on and a DATETIME entry in its
            // filter list.
            rs = DatabaseUtil.getResultSet(con, "SELECT * FROM SR_REPORT_BASE SRB WHERE TIME_FILTER=1 AND FILTER_LIST LIKE '%DATETIME%' AND REPORT_ID= " + reportId + "  AND RETAIL_OUTLET_ID= " + productId);
            if (rs.next()) {
                isReportHavingHourlySchedule = true;
            }

            rs.close();
            rs = null;

            jGenerator.writeBooleanField("isReportHavingHourlySchedule", isReportHavingHourlySchedule);
            // Written as "FALSE" because nothing in this method changes it.
            jGenerator.writeStringField("isHavingComplexHeader", isHavingComplexHeader);
            jGenerator.writeStringField("needTotal", needTotal);

            jGenerator.writeNumberField("colCount", firstLoop);
            return firstLoop;
        } catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while construction the reports");
        } finally {
            // The finally block closes only what is still open. Each resource was nulled after its
            // explicit close, so nothing is closed twice.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
            try {
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close PreparedStatement :: ", e);
            }
        }
    }

    /**
     * retailId receives the caller's productId and is concatenated into the SQL along with
     * reportId. Only the login id is left as a bind parameter.
     */
    private String getColumnQuery(String userId, int reportId, int retailId, boolean isScr, boolean isReportGrouped, Connection con, SessionDefaults sessionDefault, String taxType) {
        String repHide = "IS_HIDE";

        String visisbleQry;
        // Each device branch gives priority to an always-hidden flag, then to the per-user
        // visibility column, then to the legacy per-device hide flag. Tablet and screen also force
        // grouped columns visible; mobile does not.
        if (sessionDefault.getIsTab()) {
            visisbleQry = " CASE WHEN IS_HIDE = 1 THEN 0 WHEN IFNULL(COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) <> 0 THEN 1 ELSE IFNULL(COL_TABLET_VISIBLE,CASE WHEN IS_TAB_HIDE = 1 THEN 0 ELSE 1 END) END VISIBLE ,";
        } else if (sessionDefault.getIsMobile()) {
            visisbleQry = " CASE WHEN IS_HIDE = 1 THEN 0 ELSE IFNULL(COL_MOBILE_VISIBLE,CASE WHEN IS_MOBILE_HIDE = 1 THEN 0 ELSE 1 END) END VISIBLE ,";
        } else {
            visisbleQry = " CASE WHEN IS_HIDE = 1 THEN 0 WHEN IFNULL(COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) <> 0 THEN 1 ELSE IFNULL(COL_SCREEN_VISIBLE,CASE WHEN IS_SCREEN_HIDE = 1 THEN 0 ELSE 1 END) END VISIBLE ,";
        }


        // Aliases are read by name in the row loop. TITLE prefers the translated label over the
        // raw column title, and WIDTH prefers the per-login setting over the field default.
        String query = " SELECT  IFNULL(ARM_EN_VALUE,RF.COL_TITLE) TITLE, "
                + visisbleQry
                + " "
                + " IFNULL(DC.COL_WIDTH,IFNULL(RF.COL_WIDTH,0)) WIDTH,"
                + " IFNULL(RF.COL_TYPE,'T') as TYPE,"
                + " RF.IS_TOTAL TOTAL,"
                + " COL_TITLE TITLE2,"
                + " RF.RETAIL_OUTLET_ID OUTLETID,"
                + " IFNULL(COL_LINK,' ') LINK,"
                + " IFNULL(EDIT_LINK,' ') ELINK,"
                + " SQL_COLUMN COLUMNSQL,"
                + " IFNULL(IS_FILTER,0) as FILTER,"
                + " IFNULL(LOV_FLDNAME,'0') FLDNAME,"
                + " LOWER(LOV_CAPTION) REPDESC,"
                + " IFNULL(FILTER_CONDITION,' ') FILCONT,"
                + " "
                + repHide
                + "  HIDE,"
                + " CASE WHEN IS_HIDE = 1 THEN 0 "
                + "ELSE IFNULL(COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) END GROUPBY,"
                + " COL_DEFAULT_TITLE DEFTITLE,"
                + " IFNULL(IS_PROCEDURE_DELETE,0) ISDELETE,"
                + " IFNULL(COL_EXPORT_ENABLED,CASE WHEN IFNULL(IS_EXPORT_HIDE,0) = 1 THEN 0 ELSE 1 END) PRINTCOL"
                + " FROM SR_REPORT_FIELD RF  LEFT JOIN "
                + " APPL_RESOURCE_MASTER ON COL_TITLE = IFNULL(ARM_LABEL_KEY,COL_TITLE)" + " LEFT JOIN SR_REPORT_DISP_CONFIG DC ON RF.REPORT_ID = DC.REPORT_ID "
                + " AND RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID  " + " AND lower(RF.COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND LOGIN_ID="
                + "? WHERE RF.REPORT_ID=" + reportId + " "
                + " AND "+CommonUtil.getTaxQuery(taxType)+" COL_SELECTED = 1  AND RF.IS_COL_NEED = 1 AND RF.RETAIL_OUTLET_ID = " + retailId
                + " AND IFNULL(COL_ADD,CASE WHEN IFNULL(IS_REMOVED,0)=0 THEN 1 ELSE 0 END)  <> 0 "
                + " AND SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%'";

        // exclude category detail master code columns
        query += " " + RFWSQLUtil.addConditionToRemoveCategoryCodeColumnsInReportQuery(retailId, reportId, query.toString(), con, false) + " ";

        // Grouped columns come first. The grouped-report loop relies on this: grouped rows are
        // seen before the others.
        query += " ORDER BY " + " IFNULL(COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) DESC, ";

        if (isReportGrouped) {
            query += " case when COL_TYPE = 'T' then 0 when col_Type='D' then 0  when col_Type='M' then 0 when col_Type='I' then 0 else IS_TOTAL end desc, ";
        }

        // Position ties are broken by the raw column title, so the order is stable across runs.
        query += " IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE";

        LOGGER.log(Level.INFO, " VISISBLE QUERY");
        LOGGER.log(Level.INFO, query);
        LOGGER.log(Level.INFO, visisbleQry);

        return query;
    }
}
