/*
 * Builds the JSON metadata that a report screen needs and writes it as one object straight into a
 * caller-supplied Jackson JsonGenerator, using a report id, an outlet id, the HTTP request and
 * session defaults. getMetaData first reads the report's base row and then emits several groups in
 * a fixed order: server parameters, parameter values taken from the request or session, column
 * definitions through MetaColumns, saved filters through SmartReportApiHelper, the filter array,
 * optional area filters, mail and export settings, and the button list. The public date fields are
 * reset at the start of each call. The MetaColumns object built during the call is handed this
 * instance, and the date filter is chosen after it runs from dateColumnFilter and
 * columnDateFilterName, which getMetaData itself only ever sets to null. Failures are logged and
 * surfaced as SmartReportException.
 */
package com.rennero.common.rfw.version2.core.meta;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.common.SessionDefaults;
import com.rennero.common.rfw.version2.helper.SmartReportApiHelper;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.Lang;
import com.rennero.raymedi.common.util.SetupConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonGenerator;

/**
 * Each getMetaData call rewrites the public fields of the instance, so their values describe the
 * most recent call only.
 */
public class Meta {

    /**
     * Inside this class the list is appended to by setSavedFiltersList and addSavedFiltersList;
     * the saved-filter check in getMetaData reads api.getSavedFiltersList() instead of this list.
     */
    public List<String> savFiltersList = new ArrayList<>();

    private static final String EXCEPTION = " Exception :: ";
    private static final String LABEL_LIMIT = "limit";
    private static final String LABEL_WIDTH = "width";
    private static final String LABEL_DEFAULT_VALUE = "defaultValues";
    private static final String LABEL_TITLE = "title";
    private static final String LABEL_FILNAME = "filtername";
    private static final String LABEL_SUCCESS = "success";
    private static final String LABEL_REPORTID = "reportId";
    private static final String LABEL_REPORTNAME = "reportName";
    private static final String LABEL_RS_EXCEPTION = " Unable to close ResultSet :: ";
    private static final String LABEL_COL_NAME = "colName";
    private static final String LABEL_INTERNAL_ERROR = "Internal Server Error";
    /**
     * The status field is set to error only when the base report row is missing; a completed build
     * writes success just before the buttons.
     */
    private static final String LABEL_STATUS = "status";
    private static final String LABEL_ERROR = "error";

    /**
     * One helper per Meta instance; getSavedFilters writes the saved filters, and
     * getSavedFiltersList on the same instance is then consulted for every LOV column in the
     * filter loop.
     */
    private SmartReportApiHelper api = new SmartReportApiHelper();

    /**
     * The logger is registered under the literal string shown, not the class's qualified name, so
     * logging configuration has to target that exact name.
     */
    private static final Logger LOGGER = Logger.getLogger("Meta.class");


    /**
     * Caption for the report-level date filter. It is reset to Date on each call and then
     * overwritten with DATE_FILTER_NAME, which can be null; in that case the date filter entry
     * falls back to the caption Date range.
     */
    public String baseDateFilterName;
    /**
     * Raw DATE_FILTER value of the report. When it is non-blank and no listed filter has a date
     * type, the closing filter entry is named datefilter. It is also written as that entry's zname
     * whichever name is chosen, so it can be null there.
     */
    public String dateFilter;
    /**
     * Used as the date filter name only when FILTER_LIST has no date-type entry and the report's
     * own DATE_FILTER is blank.
     */
    public String dateColumnFilter;
    /**
     * Caption paired with dateColumnFilter; it is also used when a date-type entry is found in
     * FILTER_LIST.
     */
    public String columnDateFilterName;


    /**
     * Writes one complete JSON object describing the report. If no base row exists for the report
     * and outlet, it writes status error with a message and returns without throwing. The request
     * must already have a session because getSession(false).getId() is called. The three
     * sessionDefault flags are unboxed later, so they must not be null.
     */
    public void getMetaData(int reportId, HttpServletRequest request, Connection con, JsonGenerator jGenerator, int productId, boolean includeAllGroupedColumns, SessionDefaults sessionDefault)
            throws SmartReportException {

        ResultSet rs = null;
        String filters = null;
        String paramCheckList = null, parameterList = null;
        boolean isProcedureReport = false;
        int isCategoryReport = 0, isBaseReport = 0;
        Map<String, String> parmFil = new HashMap<>();
        boolean hasFilter = false, hasParamCheckListOrParamList = false;
        // The shared date fields are cleared first so that values from an earlier call on this
        // instance cannot influence the date filter chosen below.
        baseDateFilterName = "Date";
        dateFilter = null;
        dateColumnFilter = null;
        columnDateFilterName = null;

        Boolean isScreen = sessionDefault.getIsScreen();
        Boolean isMobile = sessionDefault.getIsMobile();
        Boolean isTab = sessionDefault.getIsTab();
        boolean isUTCEnabled = SetupConfig.isUTCEnabled;

        try {
            // Reads the base report row joined to this user's settings. The LEFT JOIN keeps the
            // base row when the user has no settings row, and any settings column then reads as
            // SQL NULL; getBoolean returns false for NULL. The login id is the only bound
            // parameter, while the int ids are concatenated into the text.
            rs = getResultSet(
                    con,
                    "select REPORT_NAME,"
                            + "ifnull(JAVASCRIPT_CODE,' '),"
                            + "ifnull(COL_FREEZE,0), "
                            + "SRB.RETAIL_OUTLET_ID ,"
                            + "FILTER_LIST,"
                            + "DATE_FILTER,"
                            + "ifnull(IS_CATEGORY,0),"
                            + "ifnull(PARAM_CHECK_LIST,' '),"
                            + " ifnull(IS_BASE,0),"
                            + "ifnull(PARAM_LIST,' '),"
                            + "ifnull(PROCEDURE_REPORT,''),"
                            + "ifnull(REPORT_DESC,' '),"
                            + " ifnull(IS_IMAGE_REPORT,0) isImageReport,"
                            + "ifnull(IMAGE_URL,'') imageUrl,"
                            + "ifnull(IMAGE_HEADER,'') imgHeader,"
                            + "ifnull(IMAGE_SUB_HEADER,'') imgSubHeader,"
                            + "ifnull(SHOW_FILTER,0) showFilter,"
                            + "DATE_FILTER_NAME,"
                            + "IS_EXPORT_VISIBLE,"
                            + "IS_PRINT_VISIBLE"
                            + " from SR_REPORT_BASE SRB"
                            + " LEFT JOIN SR_REPORT_SETTINGS SRS" + " ON ( SRB.REPORT_ID = SRS.REPORT_ID"
                            + " AND SRB.RETAIL_OUTLET_ID = SRS.RETAIL_OUTLET_ID" + " AND SRS.LOGIN_ID = ?"
                            + ") " + " where SRB.REPORT_ID=" + reportId + " and SRB.RETAIL_OUTLET_ID ="
                            + productId + "", SmartReportApiHelper.userId);

            // The outer object is opened before the row check so that the error branch can still
            // close a well-formed object.
            jGenerator.writeStartObject();

            if (!rs.next()) {
                jGenerator.writeStringField(LABEL_STATUS, LABEL_ERROR);
                jGenerator.writeStringField("message", "Report not available");
                jGenerator.writeEndObject();
                return;
            }
            jGenerator.writeFieldName(LABEL_REPORTID);
            jGenerator.writeNumber(reportId);
            jGenerator.writeFieldName(LABEL_REPORTNAME);
            jGenerator.writeString(Lang.get(rs.getString(1)));
            jGenerator.writeFieldName("javaScriptCode");
            jGenerator.writeString(rs.getString(2));
            jGenerator.writeFieldName("columnFreeze");
            jGenerator.writeNumber(rs.getInt(3));

            jGenerator.writeFieldName("outletId");
            jGenerator.writeNumber(productId);

            jGenerator.writeBooleanField("isWebreporter", CommonUtil.checkWebReporter());

            // FILTER_LIST has no ifnull, so filters may be null; every later use checks for null
            // first.
            filters = rs.getString(5);

            dateFilter = rs.getString(6);

            isCategoryReport = rs.getInt(7);

            // PARAM_CHECK_LIST and PARAM_LIST are wrapped in ifnull(...,' '), so they are never
            // null, and a single space trims to empty, meaning there are no parameters.
            paramCheckList = rs.getString(8);

            isBaseReport = rs.getInt(9);

            parameterList = rs.getString(10);


            if (paramCheckList.trim().length() > 0 || parameterList.trim().length() > 0) {
                hasParamCheckListOrParamList = true;
            }

            // Any non-blank PROCEDURE_REPORT value marks the report as a procedure report.
            if ((rs.getString(11) != null) && (rs.getString(11).trim().length() > 0)) {
                isProcedureReport = true;
            }

            LOGGER.log(Level.SEVERE, " is procedure report :::: " + isProcedureReport);
            LOGGER.log(Level.INFO, " Has Parameter Check List Or Parameter LIst :::  " + hasParamCheckListOrParamList);

            jGenerator.writeFieldName("hasParamCheckListOrParamList");
            jGenerator.writeBoolean(hasParamCheckListOrParamList);

            jGenerator.writeFieldName("isProcedureReport");
            jGenerator.writeBoolean(isProcedureReport);

            jGenerator.writeStringField("baseProduct", SmartReportApiHelper.baseProduct);

            jGenerator.writeFieldName("description");
            // REPORT_DESC defaults to a space in SQL, so replace cannot hit null; double quotes
            // are turned into single quotes.
            jGenerator.writeString(rs.getString(12).replace("\"", "'"));

            jGenerator.writeFieldName("isImageReport");
            jGenerator.writeBoolean(rs.getBoolean("isImageReport"));
            jGenerator.writeFieldName("isFavouriteReport");
            // isFavourite runs a second query on the same connection while this result set is
            // still open.
            jGenerator.writeBoolean(isFavourite(con, reportId));

            jGenerator.writeFieldName("imgUrl");
            jGenerator.writeString(rs.getString("imageUrl"));
            jGenerator.writeFieldName("imgHeader");
            jGenerator.writeString(rs.getString("imgHeader"));
            jGenerator.writeFieldName("imgSubHeader");
            jGenerator.writeString(rs.getString("imgSubHeader"));

            jGenerator.writeFieldName("showFilter");
            jGenerator.writeBoolean(rs.getBoolean("showFilter"));
            jGenerator.writeFieldName("isAdmin");
            jGenerator.writeBoolean(SmartReportApiHelper.isAdmin);

            // This may be null when the column is NULL; the date filter step falls back to Date
            // range in that case.
            baseDateFilterName = rs.getString("DATE_FILTER_NAME");

            jGenerator.writeBooleanField("isReportAvailableForPrint", rs.getBoolean("IS_PRINT_VISIBLE"));

            jGenerator.writeBooleanField("isReportAvailableForExport", rs.getBoolean("IS_EXPORT_VISIBLE"));

            // Closing the set and clearing the variable keeps the finally block from closing it
            // again.
            rs.close();
            rs = null;

            // This test reads the static SmartReportApiHelper.isScreen, not the sessionDefault
            // flag written as isScreen below. isBothBooksEnabled is true only when that static
            // flag is false and the user's inventory type is "0".
            if (!SmartReportApiHelper.isScreen) {
                String inv = CommonUtil.getInventoryType(con, SmartReportApiHelper.userId);
                if ("0".equalsIgnoreCase(inv)) {
                    jGenerator.writeBooleanField("isBothBooksEnabled",true);
                } else {
                    jGenerator.writeBooleanField("isBothBooksEnabled",false);
                }
            } else {
                jGenerator.writeBooleanField("isBothBooksEnabled",false);
            }

            jGenerator.writeFieldName("user");
            jGenerator.writeString(SmartReportApiHelper.userId);

            // getSession(false) returns null when no session exists, so this line needs an
            // existing session.
            jGenerator.writeStringField("sessionId", request.getSession(false).getId());

            jGenerator.writeBooleanField("isUTCEnabled", isUTCEnabled);

            jGenerator.writeFieldName("isScreen");
            jGenerator.writeBoolean(isScreen);
            jGenerator.writeFieldName("isMobile");
            jGenerator.writeBoolean(isMobile);
            jGenerator.writeFieldName("isTab");
            jGenerator.writeBoolean(isTab);

            // serverParam is a nested object that holds an optional project property and the
            // echoed parameter values; it is closed after both parameter loops.
            jGenerator.writeFieldName("serverParam");
            jGenerator.writeStartObject();

            // Only the first SR_REPORT_PROPS row is read. The stored value itself becomes the
            // field name, and only two values are recognised, case-insensitively. For example, a
            // stored value of CSENABLE writes the field CSENABLE with the value of
            // ConnectionUtil.csenable; any other value writes nothing.
            rs = DatabaseUtil.getResultSet(con, " select PROP_VALUE from SR_REPORT_PROPS where REPORT_ID=" + reportId + " and RETAIL_OUTLET_ID ="
                    + productId);
            if (rs.next()) {
                String propValue = rs.getString(1);
                if (propValue != null) {
                    if ("baseproduct".equalsIgnoreCase(propValue)) {
                        jGenerator.writeStringField(propValue, ConnectionUtil.baseProduct);
                    } else if ("csenable".equalsIgnoreCase(propValue)) {
                        jGenerator.writeStringField(propValue, ConnectionUtil.csenable);
                    }
                }
            }
            rs.close();
            rs = null;

            // isSub is true only when the request parameter sub equals yes, ignoring case.
            boolean isSub = "yes".equalsIgnoreCase(request.getParameter("sub"));

            jGenerator.writeFieldName("sub");
            if (isSub) {
                jGenerator.writeString("yes");
            } else {
                jGenerator.writeString("no");
                // srAccountType in the session is reset only when the page is not a sub report and
                // dontUpdateSrAccountType is explicitly false. It becomes "1", or "2" when the
                // inventory type is "2". If the parameter is absent, the session value is left
                // unchanged.
                if ("false".equalsIgnoreCase(request.getParameter("dontUpdateSrAccountType"))) {
                    request.getSession().setAttribute("srAccountType", "1");
                    if ("2".equalsIgnoreCase(CommonUtil.getInventoryType(con, SmartReportApiHelper.userId))) {
                        request.getSession().setAttribute("srAccountType", "2");
                    }
                }
            }

            String popup = request.getParameter("popup");

            jGenerator.writeFieldName("popup");

            // A popup is treated as a sub report from here on, which forces isBaseReport to false
            // and leaves the filters array empty.
            if ("true".equalsIgnoreCase(popup)) {
                jGenerator.writeBoolean(true);
                isSub = true;
            } else {
                jGenerator.writeBoolean(false);
            }

            // If the report is base report then true otherwise false.
            jGenerator.writeFieldName("isBaseReport");
            // The value written comes from isSub, not from the IS_BASE column held in
            // isBaseReport.
            if (isSub) {
                jGenerator.writeBoolean(false);
            } else {
                jGenerator.writeBoolean(true);
            }

            // PARAM_LIST holds groups separated by '#', and names separated by ',' inside each
            // group; for example, "a,b#c" yields a, b and c. Each value comes from the request
            // parameter, or else from the session attribute of that name, which must be a String.
            // Names are trimmed only at group level, so a space after a comma becomes part of the
            // name.
            if (parameterList.trim().length() > 0) {
                String[] param = parameterList.split("#");
                int paramSize = param.length;
                for (int i = 0; i < paramSize; i++) {
                    if (param[i] != null) {
                        String[] paramList = param[i].trim().split(",");
                        int paramListSize = paramList.length;
                        for (int y = 0; y < paramListSize; y++) {
                            String paramVal = request.getParameter(paramList[y]);

                            if (paramVal == null) {
                                paramVal = (String) request.getSession().getAttribute(paramList[y]);
                            }

                            // parmFil keeps the first value for each name, so a name that appears
                            // twice, or in both lists, is written only once. PARAM_LIST is
                            // processed first, so its values win.
                            if (paramVal != null && parmFil.get(paramList[y]) == null) {
                                parmFil.put(paramList[y], paramVal);
                                jGenerator.writeFieldName(paramList[y]);
                                jGenerator.writeString(paramVal);
                            }

                        }
                    }
                }
            }

            // Same parsing as PARAM_LIST. Names already written from PARAM_LIST are skipped
            // through parmFil.
            if (paramCheckList.trim().length() > 0) {
                String[] param = paramCheckList.split("#");
                int paramSize = param.length;
                for (int i = 0; i < paramSize; i++) {
                    if (param[i] != null) {
                        String[] paramList = param[i].trim().split(",");
                        int paramListSize = paramList.length;
                        for (int y = 0; y < paramListSize; y++) {
                            String paramVal = request.getParameter(paramList[y]);

                            if (paramVal == null) {
                                paramVal = (String) request.getSession().getAttribute(paramList[y]);
                            }

                            if (paramVal != null && parmFil.get(paramList[y]) == null) {
                                parmFil.put(paramList[y], paramVal);
                                jGenerator.writeFieldName(paramList[y]);
                                jGenerator.writeString(paramVal);
                            }

                        }
                    }
                }
            }

            // Closes serverParam; the fields that follow belong to the outer object again.
            jGenerator.writeEndObject();
            jGenerator.writeFieldName("wrAccountType");

            // wrAccountType is "1" unless the web reporter check passes. In that case the session
            // value is used when it is "0", "1" or "2"; a null or any other value falls back to
            // "1".
            String srAccountType = "1";

            if (CommonUtil.checkWebReporter()) {
                srAccountType = (String) request.getSession().getAttribute("srAccountType");
                if (!("0".equalsIgnoreCase(srAccountType) || "1".equalsIgnoreCase(srAccountType) || "2".equalsIgnoreCase(srAccountType))) {
                    srAccountType = "1";
                }
            }

            jGenerator.writeString(srAccountType);

            // For category reports, CommonUtil.insertDeleteCatCols runs before the columns are
            // built.
            if (isCategoryReport == 1) {
                CommonUtil.insertDeleteCatCols(request, con, reportId, productId, null, null);
            }

            String grpCol = request.getParameter("groupby");

            // MetaColumns receives this instance. It runs before the filter array is built, and
            // that array's date filter depends on dateColumnFilter and columnDateFilterName.
            MetaColumns mc = new MetaColumns(this);
            mc.constructReportJColumns(con, reportId, jGenerator, SmartReportApiHelper.userId, productId, isScreen, grpCol, includeAllGroupedColumns,
                    sessionDefault, request);

            // The saved filters are written here, and whether any exist is kept for the hasFilter
            // field near the end. This call runs before the LOV loop, which reads
            // api.getSavedFiltersList().
            hasFilter = api.getSavedFilters(con, reportId, jGenerator, productId);


            // The filters array is always written; for sub and popup reports it stays empty.
            jGenerator.writeFieldName("filters");
            jGenerator.writeStartArray();
            if (!isSub) {
                // i numbers the entries fil0, fil1 and so on across list filters, LOV filters and
                // the date filter in output order. For example, with two list filters and one LOV
                // column, the date filter becomes fil3.
                int i = 0;
                if (filters != null && filters.trim().length() > 0) {
                    // Turns a comma list into SQL string literals: "area,brand" becomes
                    // "'area','brand'". Names are not trimmed, so spaces around commas stay inside
                    // the quotes.
                    String filts = "'" + filters.replaceAll(",", "','") + "'";
                    rs = DatabaseUtil
                            .getResultSet(
                                    con,
                                    "select lower(SRF_NAME) SRF_NAME ,SRF_FILTER_ID,SRF_CAPTION,SRF_TYPE,SRF_AJAX_ID, "
                                            + "SRF_STORED_AJAX_ID,SRF_OPTION,SRF_VALUE,SRF_ISMANDATORY,ifnull(SRF_DEPENDENT_FILTER,' ') SRF_DEPENDENT_FILTER"
                                            + " from sr_filter_list where srf_name in (" + filts + ")  " + " order by SRF_SNO asc");
                    while (rs.next()) {
                        String filType = rs.getString("SRF_TYPE");
                        jGenerator.writeStartObject();
                        jGenerator.writeFieldName("zname");
                        jGenerator.writeString(rs.getString("SRF_FILTER_ID"));
                        jGenerator.writeFieldName(LABEL_FILNAME);
                        jGenerator.writeString(rs.getString("SRF_NAME"));
                        jGenerator.writeFieldName("show");
                        jGenerator.writeBoolean(true);
                        jGenerator.writeFieldName("name");
                        jGenerator.writeString("fil" + i);
                        jGenerator.writeFieldName(LABEL_TITLE);

                        jGenerator.writeString(rs.getString("SRF_CAPTION"));

                        jGenerator.writeFieldName("type");
                        jGenerator.writeString(filType);
                        // AJAX types get empty options and defaultValues arrays; types matched by
                        // neither branch get no options or defaultValues fields at all.
                        if ("AJAX".equalsIgnoreCase(filType) || "MULTIAJAX".equalsIgnoreCase(filType)) {
                            jGenerator.writeFieldName("options");
                            jGenerator.writeStartArray();
                            jGenerator.writeEndArray();
                            jGenerator.writeFieldName(LABEL_DEFAULT_VALUE);
                            jGenerator.writeStartArray();
                            jGenerator.writeEndArray();
                        } else if ("SELECT".equalsIgnoreCase(filType) || "MULTISELECT".equalsIgnoreCase(filType)
                                || "MULTIAJAXSELECT".equalsIgnoreCase(filType) || "AJAXSELECT".equalsIgnoreCase(filType)) {
                            // SRF_OPTION is expected as text:id pairs separated by ';'. For
                            // example, "Yes:1;No:0" gives {id:1,text:Yes} and {id:0,text:No}. A
                            // pair without ':' throws an index exception, which ends the build as
                            // a SmartReportException.
                            String filOpt = rs.getString("SRF_OPTION");
                            String filVals = rs.getString("SRF_VALUE");
                            jGenerator.writeFieldName("options");
                            jGenerator.writeStartArray();
                            if (filOpt != null && filOpt.length() > 0) {
                                String[] filOptArry = filOpt.split(";");
                                for (int x = 0; x < filOptArry.length; x++) {
                                    jGenerator.writeStartObject();
                                    String[] filOptList = filOptArry[x].split(":");
                                    jGenerator.writeFieldName("id");
                                    jGenerator.writeString(filOptList[1]);
                                    jGenerator.writeFieldName("text");
                                    jGenerator.writeString(filOptList[0]);
                                    jGenerator.writeEndObject();
                                }
                            }
                            jGenerator.writeEndArray();
                            jGenerator.writeFieldName(LABEL_DEFAULT_VALUE);
                            jGenerator.writeStartArray();
                            if (filOpt != null && filOpt.length() > 0) {
                                String[] filOptArry = filOpt.split(";");
                                for (int x = 0; x < filOptArry.length; x++) {
                                    String[] filOptList = filOptArry[x].split(":");

                                    // An option is a default when its id occurs anywhere inside
                                    // SRF_VALUE as a substring. With SRF_VALUE "10", the ids "1",
                                    // "0" and "10" all match.
                                    if (filVals != null && filVals.indexOf(filOptList[1]) > -1) {
                                        jGenerator.writeStartObject();
                                        jGenerator.writeFieldName("id");
                                        jGenerator.writeString(filOptList[1]);
                                        jGenerator.writeFieldName("text");
                                        jGenerator.writeString(filOptList[0]);
                                        jGenerator.writeEndObject();
                                    }
                                }
                            }
                            jGenerator.writeEndArray();
                        }
                        jGenerator.writeFieldName("qryId");
                        jGenerator.writeString(rs.getString("SRF_AJAX_ID"));
                        jGenerator.writeFieldName("qrySaveId");
                        jGenerator.writeString(rs.getString("SRF_STORED_AJAX_ID"));
                        jGenerator.writeFieldName("serverpath");
                        jGenerator.writeString("");
                        jGenerator.writeFieldName("param");
                        jGenerator.writeString("");
                        jGenerator.writeFieldName("mandatory");
                        // SRF_ISMANDATORY has no ifnull, so a NULL value throws here; only "1"
                        // makes the filter mandatory.
                        jGenerator.writeBoolean(rs.getString("SRF_ISMANDATORY").equalsIgnoreCase("1"));
                        jGenerator.writeFieldName("dependent");
                        jGenerator.writeString(rs.getString("SRF_DEPENDENT_FILTER"));
                        jGenerator.writeEndObject();
                        i = i + 1;
                    }
                    rs.close();
                    rs = null;
                }

                // Type used for LOV filters whose AJAX_FILTER_TYPE is blank.
                String ftype = "MULTIAJAX";

                String visisbleQry;

                // The tablet flag is checked before the mobile flag. A user's explicit visibility
                // column wins, and otherwise the device's hide flag is inverted, so IS_TAB_HIDE =
                // 1 gives VISIBLE 0.
                if (isTab) {
                    visisbleQry = " IFNULL(COL_TABLET_VISIBLE," + "CASE WHEN IS_TAB_HIDE = 1 THEN 0 ELSE 1 END) VISIBLE ";
                } else if (isMobile) {
                    visisbleQry = "  IFNULL(COL_MOBILE_VISIBLE," + "CASE WHEN IS_MOBILE_HIDE = 1 THEN 0 ELSE 1 END) VISIBLE ";
                } else {
                    visisbleQry = " IFNULL(COL_SCREEN_VISIBLE," + "CASE WHEN IS_SCREEN_HIDE = 1 THEN 0 ELSE 1 END) VISIBLE ";
                }

                // Selects the report's LOV columns. A column qualifies when the user's SLC_LOV, or
                // else IS_LOV, is 1, when it is added per COL_ADD or not removed, and when its LOV
                // table, field and key are all non-blank. The title is localised through the
                // resource master when a translation exists. Both placeholders take the login id,
                // for the LOV config join and the display config join.
                String query =
                        "SELECT IFNULL(ARM_EN_VALUE,COL_TITLE) COL_TITLE, COL_DEFAULT_TITLE,"
                                + "IFNULL(LOV_TABNAME,'0') LOV_TABLE_NAME, LOV_CAPTION, "
                                + " IFNULL(LOV_REL_KEYFIELD,' ') LOV_REL_KEYFIELD, "
                                + " IFNULL(IS_LOV_MANDATORY,0) IS_MANDATORY, AJAX_FILTER_TYPE FILTERTYPE,"
                                + visisbleQry + " FROM SR_REPORT_FIELD" + " RF  LEFT JOIN APPL_RESOURCE_MASTER "
                                + " ON COL_TITLE = ARM_LABEL_KEY LEFT JOIN SR_LOV_CONFIG DC"
                                + "   " + " ON RF.REPORT_ID = DC.SLC_REPORT_ID " + " AND "
                                + " RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND "
                                + " RF.COL_DEFAULT_TITLE= DC.SLC_COLUMN AND  " + " SLC_LOGIN_ID=?"
                                + " " + " LEFT JOIN SR_REPORT_DISP_CONFIG RD ON RF.REPORT_ID = RD.REPORT_ID AND "
                                + " RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND "
                                + " lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND " + " LOGIN_ID=?"
                                + " " + " where "
                                + " rf.REPORT_ID=" + reportId + " and " + " rf.RETAIL_OUTLET_ID = " + productId
                                + " and\t" + " IFNULL(SLC_LOV,IFNULL(IS_LOV,0)) = 1  AND "
                                + " IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND "
                                + " IFNULL(LOV_TABNAME,'0') <>'0'  AND " + " IFNULL(LOV_TABNAME,' ') <> ' '  AND "
                                + " IFNULL(LOV_FLDNAME,'0') <>'0'  AND " + " IFNULL(LOV_FLDNAME,' ') <> ' '  AND "
                                + " IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND "
                                + " IFNULL(LOV_KEYFIELD,' ') <> ' '\t" + " ORDER BY "
                                + "RF.COL_POSITION, COL_TITLE DESC";
                rs = getResultSet(con, query, SmartReportApiHelper.userId, SmartReportApiHelper.userId);
                LOGGER.log(Level.INFO, "Query filters ::: " + query);
                boolean isSavedFilter;
                String item;

                while (rs.next()) {
                    // Default titles are lowercased so they can be compared with the saved filter
                    // names; a NULL COL_DEFAULT_TITLE would throw here.
                    item = rs.getString("COL_DEFAULT_TITLE").toLowerCase();
                    LOGGER.log(Level.INFO, "api.getSavedFiltersList() :: " + api.getSavedFiltersList());
                    isSavedFilter = api.getSavedFiltersList().contains(item);

                    // Hidden columns are skipped unless a saved filter refers to them, so a saved
                    // filter stays restorable even when its column is hidden.
                    if (!rs.getBoolean("visible") && !isSavedFilter) {
                        continue;
                    }


                    jGenerator.writeStartObject();
                    // The caption prefers LOV_CAPTION and falls back to the localised COL_TITLE.
                    String lovName = rs.getString(4);
                    if (lovName == null || lovName.trim().length() <= 0) {
                        lovName = rs.getString(1);
                    }
                    jGenerator.writeStringField("zname", rs.getString(2));
                    jGenerator.writeFieldName(LABEL_FILNAME);
                    // Every _DYNCATLOV occurrence is removed from the filter name; for example,
                    // BRAND_DYNCATLOV becomes BRAND, while zname keeps the full title.
                    jGenerator.writeString(rs.getString(2).replace("_DYNCATLOV", ""));
                    jGenerator.writeBooleanField("show", false);
                    jGenerator.writeStringField("name", "fil" + i);
                    jGenerator.writeStringField(LABEL_TITLE, lovName.replaceAll("\"", ""));
                    if (rs.getString(7) != null && rs.getString(7).trim().length() != 0) {
                        jGenerator.writeStringField("type", rs.getString(7));
                    } else {
                        jGenerator.writeStringField("type", ftype);
                    }
                    jGenerator.writeArrayFieldStart(LABEL_DEFAULT_VALUE);
                    jGenerator.writeEndArray();
                    jGenerator.writeStringField("qryId", "");
                    // LOV filters carry the endpoint path and the parameters the client sends to
                    // it, in place of a stored query id.
                    jGenerator.writeStringField("serverpath", "/reportsApi/" + reportId + "/processajaxlov");
                    jGenerator.writeObjectFieldStart("param");
                    jGenerator.writeNumberField("repid", reportId);
                    jGenerator.writeStringField("column_name", rs.getString(2));
                    jGenerator.writeNumberField("productId", productId);
                    jGenerator.writeEndObject();
                    jGenerator.writeFieldName("mandatory");
                    // IS_MANDATORY defaults to 0 in SQL, so it is never null here.
                    jGenerator.writeBoolean(rs.getString(6).equalsIgnoreCase("1"));

                    // LOV_REL_KEYFIELD defaults to a space in SQL. A value containing "##" is
                    // cleared. A value containing '@' or '#' has its column references rewritten
                    // to default titles. Anything else, including the single space, is written
                    // unchanged.
                    String lovDep = rs.getString("LOV_REL_KEYFIELD");

                    if (lovDep == null || lovDep.indexOf("##") > -1) {
                        lovDep = "";
                    } else if (lovDep.indexOf('@') >= 0 || lovDep.indexOf('#') >= 0) {
                        lovDep = replaceSqlColByDefaultTitle(con, reportId, productId, lovDep);
                    }

                    jGenerator.writeStringField("lov_dependent", lovDep);

                    jGenerator.writeEndObject();
                    i = i + 1;
                }

                // The loop does not stop at the first match, so the last FILTER_LIST entry passing
                // checkDataFilterTypes becomes the date filter name.
                String filterName = null;
                if (filters != null && filters.trim().length() > 0) {
                    String[] filList = filters.split(",");
                    for (int filI = 0; filI < filList.length; filI++) {
                        if (CommonUtil.checkDataFilterTypes(filList[filI].trim())) {
                            filterName = filList[filI].trim();
                        }
                    }
                }
                String filterCaption = null;
                // Priority for the date filter: a date-type entry in FILTER_LIST, then the
                // report's DATE_FILTER named datefilter, then dateColumnFilter; if none applies,
                // no date filter is written.
                if (filterName == null) {
                    if (dateFilter != null && dateFilter.trim().length() > 0) {
                        filterName = "datefilter";
                        filterCaption = baseDateFilterName;
                    } else if (dateColumnFilter != null && dateColumnFilter.trim().length() > 0) {
                        filterName = dateColumnFilter;
                        filterCaption = columnDateFilterName;
                    }
                } else {
                    filterCaption = columnDateFilterName;
                }

                // A null or blank caption falls back to Date range.
                if (filterCaption == null || filterCaption.trim().length() <= 0) {
                    filterCaption = "Date range";
                }

                // The date filter is always shown, mandatory, of type DATE, and numbered after
                // every other filter.
                if (filterName != null) {
                    jGenerator.writeStartObject();
                    jGenerator.writeFieldName("zname");
                    jGenerator.writeString(dateFilter);
                    jGenerator.writeFieldName(LABEL_FILNAME);
                    jGenerator.writeString(filterName);
                    jGenerator.writeFieldName("show");
                    jGenerator.writeBoolean(true);
                    jGenerator.writeFieldName("name");
                    jGenerator.writeString("fil" + i);
                    jGenerator.writeFieldName(LABEL_TITLE);
                    jGenerator.writeString(filterCaption);
                    jGenerator.writeFieldName("type");
                    jGenerator.writeString("DATE");
                    jGenerator.writeFieldName("mandatory");
                    jGenerator.writeBoolean(true);
                    jGenerator.writeEndObject();
                }
            }
            jGenerator.writeEndArray();


            // Area filters are added when FILTER_LIST contains the exact token areafilter, with no
            // trimming, even for sub reports. They are written as a separate areaFilters field
            // after the filters array.
            if (filters != null) {
                Set<String> filterSet = new HashSet<String>(Arrays.asList(filters.split(",")));
                if (filterSet.contains("areafilter")) {
                    ConstructAreaFilterOptions(con, jGenerator);
                }
            }
            String isMailActive = "INACTIVE";
            // EMAIL_STATUS must read ACTIVE, ignoring case, to enable email; a missing row or NULL
            // value leaves it disabled.
            rs = DatabaseUtil.getResultSet(con, "SELECT ifnull(PROP_VALUE,'INACTIVE') FROM project_properties where PROP_NAME='EMAIL_STATUS'");
            if (rs.next()) {
                isMailActive = rs.getString(1);
            }
            if ("ACTIVE".equalsIgnoreCase(isMailActive)) {
                jGenerator.writeBooleanField("enableEmail", true);
            } else {
                jGenerator.writeBooleanField("enableEmail", false);
            }
            rs.close();
            rs = null;
            // For Email Schedule start
            rs = getResultSet(con, "SELECT EMAILSCHEDULE,SENDMAIL FROM VIEW_SR_USERS WHERE NAME=?", SmartReportApiHelper.userId);
            if (rs.next()) {
                jGenerator.writeBooleanField("emailSchedule", rs.getBoolean(1));
                jGenerator.writeBooleanField("mailSend", rs.getBoolean(2));
            } else {
                jGenerator.writeBooleanField("emailSchedule", false);
                jGenerator.writeBooleanField("mailSend", false);
            }
            rs.close();
            rs = null;
            // For Email Schedule end

            // For Max export count start
            int rowCount = -1;
            // MAX_EXPORT_ROWS defaults to -1 when the row is missing or NULL; a non-numeric value
            // makes getInt throw and fails the build.
            rs = DatabaseUtil.getResultSet(con, "select ifnull(PROP_VALUE,'-1') from project_properties where PROP_NAME = 'MAX_EXPORT_ROWS'");
            if (rs.next()) {
                rowCount = rs.getInt(1);
            }
            rs.close();
            rs = null;
            jGenerator.writeNumberField("maxExportCount", rowCount);
            // For Max export count end


            jGenerator.writeBooleanField("hasFilter", hasFilter);
            jGenerator.writeStringField(LABEL_STATUS, LABEL_SUCCESS);

            // Buttons are written last, just before the outer object is closed.
            constructButtonJson(con, jGenerator, reportId, productId);

            jGenerator.writeEndObject();

        } catch (SmartReportException e) {
            LOGGER.log(Level.SEVERE, EXCEPTION, e);
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, EXCEPTION, e);
            throw new SmartReportException("Exception while construction the reports");
        } finally {
            // Closes whichever result set was open when a failure happened; each normal step sets
            // rs to null after closing so the set is not closed twice.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.INFO, LABEL_RS_EXCEPTION, e);
            }
        }
    }

    /**
     * Returns true when the user has any favourite row for this report. The join to
     * appl_resource_master does not restrict rows, and only the existence of a row matters. baseDb
     * is prepended directly to the table name, so it must supply any schema separator itself.
     */
    private boolean isFavourite(Connection con, int reportId) throws Exception {
        Boolean isFavourite = false;
        String query =
                "select REPORT_ID from SR_USER_FAVRPTS "
                        + " left join "
                        + SmartReportApiHelper.baseDb
                        + "appl_resource_master on REPORT_NAME = arm_label_key where login_id=?"
                        + " and report_id=" + reportId;
        ResultSet rs = getResultSet(con, query, SmartReportApiHelper.userId);
        try {
            if (rs.next()) {
                isFavourite = true;
            }
        } finally {
            rs.close();
        }
        return isFavourite;
    }

    /**
     * Binds each param as a string in order, so the count must match the number of '?'
     * placeholders. closeOnCompletion makes closing the returned ResultSet also close its
     * statement, and the statement is closed here when preparing or executing fails.
     */
    private static ResultSet getResultSet(Connection con, String query, String... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(query);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ps.closeOnCompletion();
            return ps.executeQuery();
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /**
     * lovDep holds conditions separated by '#', each as left@column. The part after '@' is
     * replaced by its default title from CommonUtil, and conditions without '@' are copied
     * unchanged. For example, "a@x#b" with title X for x gives "a@X#b". A condition whose column
     * is blank, or has no default title, is dropped but still adds its separator.
     */
    private String replaceSqlColByDefaultTitle(Connection con, int reportId, int productId, String lovDep) {
        StringBuilder lovConditions = new StringBuilder();
        lovConditions.setLength(0);
        try {
            String[] condition = lovDep.split("#");
            String tempRow;
            int len = condition.length;
            for (int i = 0; i < len; i++) {
                tempRow = condition[i];
                if (lovConditions.length() > 0) {
                    lovConditions.append('#');
                }
                if (tempRow.indexOf('@') >= 0) {

                    // Only the first two '@' pieces are used, and "a@" splits into a single piece,
                    // so reading index 1 throws and the catch below applies.
                    String[] tempArry = tempRow.split("@");

                    if (tempArry[1] != null && tempArry[1].trim().length() > 0) {
                        String defaultTitle = CommonUtil.getDefaultTitle(con, reportId, productId, tempArry[1]);

                        if (defaultTitle != null) {
                            lovConditions.append(tempArry[0]);
                            lovConditions.append('@');
                            lovConditions.append(defaultTitle);
                        }
                    }
                } else {

                    lovConditions.append(tempRow);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, EXCEPTION, e);
            lovConditions.setLength(0);
            lovConditions.append(" ");
        }
        return lovConditions.toString();
    }

    /**
     * Writes areaFilters as one object per filter type, each holding a filters array from
     * VIEW_AREA_FILTER in FILTER_ID order. Each filter's dependent field lists the names of the
     * earlier filters of the same type. For filters A, B and C it gives "", "A" and "A,B", and the
     * list restarts for each type.
     */
    private void ConstructAreaFilterOptions(Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
        ResultSet rs = null;
        ResultSet rsadd = null;
        try {
            String depValues = "";
            jGenerator.writeFieldName("areaFilters");
            jGenerator.writeStartArray();
            rs =
                    DatabaseUtil.getResultSet(con,
                            "SELECT FILTER_TYPE_ID ,FILTER_TYPE_NAME FROM VIEW_AREA_FILTER_TYPE ORDER BY FILTER_TYPE_ID");
            while (rs.next()) {
                jGenerator.writeStartObject();
                int filterTypeId = 0;
                filterTypeId = rs.getInt(1);
                jGenerator.writeFieldName("filterTypeName");
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeFieldName("filters");
                jGenerator.writeStartArray();
                // One inner query runs per filter type while the outer result set is still open on
                // the same connection.
                rsadd =
                        DatabaseUtil
                                .getResultSet(con,
                                        "SELECT FILTER_TYPE_ID ,FILTER_ID ,FILTER_NAME ,SELECTION_TYPE ,AJAX_ID ,SERVLET_PATH,SERVER_PARAM FROM VIEW_AREA_FILTER WHERE FILTER_TYPE_ID="
                                                + filterTypeId + " ORDER BY FILTER_ID");

                while (rsadd.next()) {
                    jGenerator.writeStartObject();
                    jGenerator.writeFieldName("param");
                    // SERVER_PARAM is expected as key:value pairs separated by ','. The
                    // two-character value "" becomes an empty string. A NULL column or a pair
                    // without ':' throws, and the catch rethrows it as SmartReportException.
                    String[] param = rsadd.getString(7).split(",");
                    int paramSize = param.length;
                    jGenerator.writeStartObject();
                    for (int i = 0; i < paramSize; i++) {
                        if (param[i] != null) {
                            String[] subParam = param[i].split(":");

                            jGenerator.writeFieldName(subParam[0]);
                            if ("\"\"".equals(subParam[1])) {
                                subParam[1] = "";
                            }
                            jGenerator.writeString(subParam[1]);

                        }
                    }
                    jGenerator.writeEndObject();
                    jGenerator.writeFieldName(LABEL_FILNAME);
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName("zname");
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName(LABEL_TITLE);
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName("type");
                    jGenerator.writeString(rsadd.getString(4));
                    jGenerator.writeFieldName("qryId");
                    jGenerator.writeString("");
                    jGenerator.writeArrayFieldStart(LABEL_DEFAULT_VALUE);
                    jGenerator.writeEndArray();
                    jGenerator.writeFieldName("serverpath");
                    jGenerator.writeString(rsadd.getString(6));
                    jGenerator.writeFieldName("dependent");
                    // dependent is written before the current filter's name is appended, so a
                    // filter never depends on itself.
                    jGenerator.writeString(depValues);
                    if (depValues.length() > 0) {
                        depValues = depValues + ",";
                    }
                    depValues = depValues + rsadd.getString(3);

                    jGenerator.writeEndObject();
                }
                rsadd.close();
                rsadd = null;
                depValues = "";
                jGenerator.writeEndArray();
                jGenerator.writeEndObject();
            }
            rs.close();
            rs = null;
            jGenerator.writeEndArray();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (rsadd != null) {
                rsadd.close();
            }
            rsadd = null;
        }
    }

    /**
     * Always writes a buttons array, which stays empty when the button view does not exist.
     * Top-level buttons have base group id 0, are enabled and are accessible to the user. Each
     * button becomes an object whose buttonValues list holds its children when it is grouped, or
     * itself when it is not.
     */
    private void constructButtonJson(Connection con, JsonGenerator jGenerator, int reportId, int productId) throws SmartReportException, SQLException {
        ResultSet rs = null, rs1 = null;
        String btnQuery, subBtnQuery;
        try {

            jGenerator.writeArrayFieldStart("buttons");

            if (SmartReportApiHelper.isSmartReportButtonViewExists(con)) {
                String tempId = SmartReportApiHelper.userId;
                // For a service user login, access is looked up under a fixed login id instead of
                // the current user.
                if (SmartReportApiHelper.isServiceUserLogin.get()) {
                    tempId = "impengg";
                }
                btnQuery =
                        "SELECT SRB_BTN_ID btnId,SRB_BTN_NAME btnName,SRB_BTN_VALUE btnValue,SRB_GRP_BTN_STATUS grpStatus,SRB_BASEGRP_BTN_ID baseBtnId FROM SR_REPORT_BUTTONS a INNER JOIN VIEW_SRBUTTON_ACCESS_CONFIG b on SRB_BTN_ID = BTN_ID AND SRB_REPORT_ID=REPORT_ID AND a.RETAIL_OUTLET_ID = b.RETAIL_OUTLET_ID WHERE SRB_REPORT_ID="
                                + reportId + " AND a.RETAIL_OUTLET_ID = " + productId + " AND USER_ID=?"
                                + " AND SRB_BASEGRP_BTN_ID =0 AND IS_ENABLED=1 ORDER BY SRB_BTN_ID";
                rs = getResultSet(con, btnQuery, tempId);
                while (rs.next()) {
                    jGenerator.writeStartObject();
                    int btnId = rs.getInt("btnId");
                    int grpStatus = rs.getInt("grpStatus");
                    rs.getInt("baseBtnId");
                    jGenerator.writeNumberField("isGrouped", grpStatus);
                    String btnCaption = rs.getString("btnValue");
                    // Null captions and names become empty strings so the client always gets
                    // string values.
                    btnCaption = btnCaption == null ? "" : btnCaption;
                    jGenerator.writeStringField("buttonCaption", btnCaption);
                    jGenerator.writeArrayFieldStart("buttonValues");

                    // grpStatus 1 marks a group. Its values are the enabled, accessible buttons
                    // whose SRB_BASEGRP_BTN_ID equals this button's id, ordered by id.
                    if (grpStatus == 1) {
                        subBtnQuery =
                                "SELECT SRB_BTN_ID btnId,SRB_BTN_NAME btnName,SRB_BTN_VALUE btnValue FROM SR_REPORT_BUTTONS a INNER JOIN VIEW_SRBUTTON_ACCESS_CONFIG b on SRB_BTN_ID = BTN_ID AND SRB_REPORT_ID=REPORT_ID AND a.RETAIL_OUTLET_ID = b.RETAIL_OUTLET_ID where SRB_REPORT_ID="
                                        + reportId + " AND a.RETAIL_OUTLET_ID = " + productId + " AND SRB_BASEGRP_BTN_ID="
                                        + btnId + " AND USER_ID=?"
                                        + "  AND IS_ENABLED=1 ORDER BY SRB_BTN_ID";
                        rs1 = getResultSet(con, subBtnQuery, tempId);
                        while (rs1.next()) {
                            jGenerator.writeStartObject();
                            jGenerator.writeNumberField("buttonId", rs1.getInt("btnId"));
                            String subBtnName = rs1.getString("btnName");
                            subBtnName = subBtnName == null ? "" : subBtnName;
                            String subBtnCaption = rs1.getString("btnValue");
                            subBtnCaption = subBtnCaption == null ? "" : subBtnCaption;
                            jGenerator.writeStringField("buttonName", subBtnName);
                            jGenerator.writeStringField("buttonCaption", subBtnCaption);
                            jGenerator.writeEndObject();
                        }
                        rs1.close();
                        rs1 = null;
                    } else {
                        // An ungrouped button lists itself as the single entry, reusing the
                        // caption already read.
                        jGenerator.writeStartObject();
                        jGenerator.writeNumberField("buttonId", btnId);
                        String btnName = rs.getString("btnName");
                        btnName = btnName == null ? "" : btnName;
                        jGenerator.writeStringField("buttonName", btnName);
                        jGenerator.writeStringField("buttonCaption", btnCaption);
                        jGenerator.writeEndObject();
                    }
                    jGenerator.writeEndArray();

                    jGenerator.writeEndObject();
                }
            }
            jGenerator.writeEndArray();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, EXCEPTION, e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, EXCEPTION, e);
                    throw new SmartReportException(e.getMessage());
                }
            }
            if (rs1 != null) {
                try {
                    rs1.close();
                    rs1 = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, EXCEPTION, e);
                    throw new SmartReportException(e.getMessage());
                }
            }
        }
    }

    /**
     * Appends every entry without clearing first, so repeated calls accumulate duplicates in
     * savFiltersList.
     */
    private void setSavedFiltersList(List<String> filtersList) {
        for (String filter : filtersList) {
            savFiltersList.add(filter);
        }
    }

    /**
     * Appends a single name and logs the whole list after the addition.
     */
    private void addSavedFiltersList(String filter) {
        savFiltersList.add(filter);
        LOGGER.log(Level.INFO, " addSavedFiltersList :: " + savFiltersList);
    }
}
