/*
 * Serves smart-report API calls: processRequest loads the caller's session data (login id, role,
 * device, language, tax type) into instance fields, opens a connection and calls one handler
 * chosen by type code (POST 1, READ 2, PUT 3, DELETE 4) and by case-insensitive oprType. POST and
 * PUT bodies are first parsed into a Map. READ handlers stream JSON through a Jackson generator on
 * the response writer, while write handlers print short JSON strings. The handlers share those
 * instance fields, so processRequest must set them first. getMetaData relies on
 * constructReportJColumns to set the date-column fields before its own filter step runs.
 * Exceptions are answered with HTTP 500 and an error header.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.JSONUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.json.JSONObject;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.Lang;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.sql.ResultSetMetaData;

/**
 * APIHelper class implement SmartReport Functionalaties to frontend
 * It handles Get, Post, Put, Delete request
 */
@SuppressWarnings("unchecked")
public class SmartReportApiHelpler implements ApiHelperInterface {

  /**
   * Logger registered under the literal string shown, including its ".class" suffix, so logging
   * configuration has to name that exact string to tune this class's output.
   */
  private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");
  /**
   * Session login id for the current request, set at the top of processRequest. Most handlers use
   * it as the owner key for per-user rows (settings, saved filters, favourites, LOV config,
   * display config) and as the user name in the menu-access joins.
   */
  String userId = null;
  String roleId = null;
  /**
   * Upper-cased, trimmed product name from setup config; it keeps its previous value when the
   * config name is null. It is compared with TRUEPOS to choose baseDb and is echoed in the
   * metadata JSON.
   */
  String baseProduct = "";
  /**
   * Language preference from the session, replaced by a single space when absent so
   * relatedGetQuery receives a non-null language code to place inside its quoted literal.
   */
  String langPre = null;
  /**
   * Schema prefix placed in front of the resource-master and resource-detail table names:
   * "raymedi_webpos." when multi-tenancy is on and the product is TRUEPOS, otherwise empty so
   * those tables resolve in the connection's own schema.
   */
  String baseDb = "";
  /**
   * Lower-cased FILTER_CONDITION of the last date (D) or month (M) column that has one and is not
   * itself a filter column. getMetaData clears it, constructReportJColumns fills it, and the
   * filter step of getMetaData reads it afterwards, so that call order must be kept.
   */
  String dateColumnFilter = null;
  /**
   * Caption paired with dateColumnFilter: the column title with double quotes removed, used as the
   * date filter caption when that column supplies the filter.
   */
  String columnDateFilterName = null;
  /**
   * Caption of the report-level date filter. getMetaData overwrites it with DATE_FILTER_NAME, and
   * constructReportJColumns replaces it with a column title when that column's SQL equals
   * dateFilter.
   */
  String baseDateFilterName = "Date";
  /**
   * DATE_FILTER value of the report base row read in getMetaData; when non-blank it gives the date
   * filter the name "datefilter" and becomes that filter's zname.
   */
  String dateFilter = null;
  /**
   * True when the session role is admin or hq_admin in any case; copied into related-report
   * entries and into the metadata object.
   */
  boolean isAdmin = false;
  /**
   * Reset to true at the start of each request and set false for tablet or mobile sessions. False
   * makes the column query use tablet visibility and lets the metadata report isBothBooksEnabled
   * from the inventory type.
   */
  boolean isScreen = true;
  /**
   * Gate for settings writes, recomputed per request from the SETTINGS permission and forced true
   * for the ImpEngg role. Handlers that check it write NO_ADMIN_RIGHTS and stop when it is false.
   */
  boolean hasAdminRights = false;
  /**
   * True only for the ImpEngg role. Button access is then looked up under the fixed id impengg,
   * and getUserPermission grants every permission flag when no user row is found.
   */
  public boolean isServiceUserLogin = false;

  /**
   * Header text sent with HTTP 500 when processRequest catches an exception that is not a
   * SmartReportException. Some handlers assign a more specific message before work that may fail;
   * as an instance field it is not reset between requests.
   */
  String errorMessage = "Internal server Error";


  /**
   * Request type codes compared with the int type argument; each comparison unboxes the Integer,
   * so the values compare as numbers.
   */
  private static final Integer POST = 1;
  private static final Integer READ = 2;
  private static final Integer PUT = 3;
  private static final Integer DELETE = 4;

  /**
   * Shared log prefix and JSON key labels used by the dispatch and error paths.
   */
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
  private static final String LABEL_STATUS = "status";
  private static final String LABEL_ERROR = "error";



  /**
   * Interface variant without report id or type code; its body is empty, so requests routed to it
   * produce no output.
   */
  @Override
  public void processRequest(HttpServletRequest request, HttpServletResponse response) {}
  
  /**
   * Builds the success body by concatenation; msg is placed between the quotes as given, without
   * JSON escaping.
   */
  private String getResponseMsg(String msg) {
    return "{\"status\":\"success\",\"message\":\"" + msg + "\"}";
  }


  /**
   * Entry point for every smart-report call. It loads the per-request fields from the session,
   * opens a connection, parses the body for POST and PUT, then calls the handler for the type
   * code. Because the method is synchronized, two requests on the same instance run one after the
   * other, so the instance fields set here stay fixed while a handler reads them.
   */
  @Override
  public synchronized void processRequest(int reportId, HttpServletRequest request,
      HttpServletResponse response, int type, String oprType) {

    JsonGenerator jGenerator = null;
    Connection con = null;
    ResultSet rs = null;
    PrintWriter outjack = null;
    Map columnsMap = null;

    try {
      // Instance fields outlive a request, so isScreen is reset before the device flags below can
      // turn it off.
      isScreen = true;
      userId = (String) request.getSession().getAttribute("LOGIN_ID");
      // Connection shared by every handler in this call and closed in the finally block below.
      con = CommonUtil.getConnection(request);
      LOGGER.log(Level.INFO, "  CommonUtil.getConnection(request) )()()()()", con);
      // A missing tax type is replaced by the default and stored back in the session, because
      // later handlers read taxType from the session rather than from this local.
      String taxType = (String) request.getSession().getAttribute("taxType");
      if (taxType == null) {
        taxType = CommonUtil.getDefaultTaxType();
        request.getSession().setAttribute("taxType", taxType);
      }
      if (SetupConfig.PRODUCT_NAME != null) {
        baseProduct = SetupConfig.PRODUCT_NAME.trim().toUpperCase();
      }

      LOGGER.log(Level.INFO, "User Id :: ", userId);
      // Reset so a value left by an earlier request does not carry over; the permission check then
      // decides it, and the ImpEngg role can raise it again below.
      hasAdminRights = false;
      hasAdminRights = CommonUtil.validateUserPermission(con, userId, "SETTINGS");;
      String userRole = (String) request.getSession().getAttribute("USER_ROLE");
      if ("admin".equalsIgnoreCase(userRole)
          || "hq_admin".equalsIgnoreCase(userRole)) {

        isAdmin = true;
      } else {
        isAdmin = false;
      }

      // IS_TAB and IS_MOBILE are stored as strings. parseBoolean yields true only for "true" in
      // any case, so a missing attribute counts as a desktop screen.
      boolean isTab = Boolean.parseBoolean((String) request.getSession().getAttribute("IS_TAB"));
      boolean isMobile =
          Boolean.parseBoolean((String) request.getSession().getAttribute("IS_MOBILE"));
      LOGGER.log(Level.INFO, " Inside the smartreports smartreport api helper :::: isTab  --- " + isTab);
      LOGGER.log(Level.INFO, " Inside the smartreports smartreport api helper :::: isMobile  --- " + isMobile);
      LOGGER.log(Level.INFO, " Inside the smartreports smartreport api helper ::::  before --- isScreen  --- "
          + isScreen);
      if (isTab || isMobile) {
        isScreen = false;
      }
      LOGGER
          .log(Level.INFO, " Inside the smartreports smartreport api helper ::::  After  --- isScreen  --- "
              + isScreen);

      langPre = (String) request.getSession().getAttribute("LANG_PREFERENCE");

      // The ImpEngg role gets settings rights and the service-login mode whatever the SETTINGS
      // permission says. Any other role clears the service flag left by a previous request.
      String tempRoleId = (String) request.getSession().getAttribute("USER_ROLE");
      if (tempRoleId != null && tempRoleId.trim().length() > 0
          && tempRoleId.equalsIgnoreCase("ImpEngg")) {
        hasAdminRights = true;
        isServiceUserLogin = true;
      } else {
        isServiceUserLogin = false;
      }
      if (tempRoleId != null && tempRoleId.trim().length() > 0) {
        roleId = tempRoleId.trim();
      } else {
        roleId = "";
      }

      // productId defaults to 5 when the parameter is absent or blank. A non-numeric value throws
      // NumberFormatException, which the generic catch answers with HTTP 500 and errorMessage.
      String prodId = request.getParameter("productId");
      int productId = 5;
      if (prodId != null && prodId.trim().length() > 0) {
        productId = Integer.parseInt(prodId);
      }

      if (langPre == null) {
        langPre = " ";
      }
      if (SetupConfig.IS_MULTI_TENANT_ENABLED
          && "TRUEPOS".equalsIgnoreCase(baseProduct)) {
        baseDb = "raymedi_webpos.";
      } else {
        baseDb = "";
      }

      // For POST and PUT the body is parsed before dispatch. The generator is bound to the
      // response writer so readRequestBody can write its error object there. A null map means that
      // error was already written, and returning lets the finally block flush and close the
      // generator.
      if (type == POST || type == PUT) {
        jGenerator = new JsonFactory().createJsonGenerator(response.getWriter());
        columnsMap = readRequestBody(request, jGenerator);
        if (columnsMap == null) {
          return;
        }
      }

      // Write handlers answer through response.getWriter() directly, while READ handlers stream
      // through a fresh generator; DELETE needs neither a body nor a generator.
      if (type == POST) {
        responsePostRequest(reportId, request, response, con, oprType, columnsMap, productId);
      } else if (type == PUT) {
        responsePutRequest(reportId, request, response, con, oprType, columnsMap, productId);
      } else if (type == READ) {
        JsonFactory jfactory = new JsonFactory();
        outjack = response.getWriter();
        jGenerator = jfactory.createJsonGenerator(outjack);
        responseGetRequest(reportId, request, response, con, jGenerator, oprType, productId);
      } else if (type == DELETE) {
        responseDeleteRequest(reportId, request, response, con, oprType, productId);
      }
    } catch (SmartReportException ex) {
      LOGGER.log(Level.SEVERE, EXCEPTION, ex);
      try {
        response.setHeader(LABEL_ERROR, ex.getMessage());
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, " Response not available :: ", e);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      try {
        response.setHeader(LABEL_ERROR, errorMessage);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (Exception ex) {
        LOGGER.log(Level.SEVERE, " Response not available :: ", ex);
      }
    } finally {
      // Closing the generator flushes buffered JSON to the writer, and this happens before the
      // connection is closed. An exception from one close is logged and skips the closes after it.
      try {
        if (jGenerator != null) {
          jGenerator.close();
          jGenerator = null;
        }
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (con != null) {
          con.close();
          con = null;
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, " Exception while closing the used resources :: ", e);
      }

    }
  }

  /**
   * This method to read request body in json format and converted as Map object
   * 
   * @param request
   * @param jGenerator
   * @return
   * @throws JsonGenerationException
   * @throws IOException
   */
  private Map readRequestBody(HttpServletRequest request, JsonGenerator jGenerator)
      throws JsonGenerationException, IOException {
    // Reads the whole body as UTF-8 text and converts it with JSONUtil into a Map. An empty body
    // yields an empty map. Unreadable or non-JSON input writes {"status":"error","message":...}
    // through jGenerator and returns null so the caller stops.
    Map columnsMap = null;
    try {
      StringBuilder jsonBuilder = new StringBuilder();
      jsonBuilder.setLength(0);
      String dataStr = null;
      InputStream body = request.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(body, "utf-8"));
      // Lines are joined without separators; JSON needs no line breaks between tokens, so a
      // multi-line object parses the same.
      while ((dataStr = br.readLine()) != null) {
        jsonBuilder.append(dataStr);
      }
      if (jsonBuilder.length() > 0) {
        JSONObject colData = new JSONObject(jsonBuilder.toString());
        columnsMap = JSONUtil.getHashMap(colData);
      }
      // Handlers call get() on the result without a null check, so an empty body becomes an empty
      // map rather than null.
      if (columnsMap == null) {
        columnsMap = new HashMap<String, String>();
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, " Exception while reading request body :: ", e);
      jGenerator.writeStartObject();
      jGenerator.writeStringField(LABEL_STATUS, LABEL_ERROR);
      jGenerator.writeStringField("message", "Exception while reading request body");
      jGenerator.writeEndObject();
      return null;
    }
    return columnsMap;
  }

  /**
   * This method handles Post request
   * 
   * @param reportId
   * @param request
   * @param response
   * @param con
   * @param oprType
   * @param requestBody
   * @param productId
   * @throws SmartReportException
   */
  private void responsePostRequest(int reportId, HttpServletRequest request,
      HttpServletResponse response, Connection con, String oprType, Map requestBody, int productId)
      throws SmartReportException {
    // Routes POST operations by case-insensitive oprType. A null or unknown operation writes
    // INVALID_PARA. A SmartReportException from a handler keeps its message, and any other
    // exception is replaced by the generic internal-error message.
    try {
      // USER_TYPE decides whether favourites are checked against role menus or user menus.
      String userType = (String) request.getSession().getAttribute("USER_TYPE");
      if (oprType != null) {
        if ("favoriteReports".equalsIgnoreCase(oprType)) {
          addFavReport(con, response, requestBody, userType, productId);
        } else if ("relatedReports".equalsIgnoreCase(oprType)) {
          addRelatedReport(reportId, con, response, requestBody);
        } else if ("templates".equalsIgnoreCase(oprType)) {
          saveTemplate(con, request, response, requestBody);
        } else if ("mailschedule".equalsIgnoreCase(oprType)) {
          updateMailSchedule(con, request, response, requestBody);
        } else if ("genpivotxls".equalsIgnoreCase(oprType)) {
          generatePivotXls(request, response, requestBody);
        } else if ("filters".equalsIgnoreCase(oprType)) {
          saveReportFilters(reportId, con, response, requestBody, productId);
        } else if ("schedule".equalsIgnoreCase(oprType)) {
          SmartReportScheduleHelper.createEmailSchedule(reportId, con, request, response,
              requestBody, productId);
        } else {
          response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        }
      } else {
        response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
      }
    }catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * This method handles Put Request
   * 
   * @param reportId
   * @param request
   * @param response
   * @param con
   * @param oprType
   * @param requestBody
   * @param productId
   * @throws SmartReportException
   */
  private void responsePutRequest(int reportId, HttpServletRequest request,
      HttpServletResponse response, Connection con, String oprType, Map requestBody, int productId)
      throws SmartReportException {
    // Routes PUT operations the same way as POST: case-insensitive match on oprType, INVALID_PARA
    // for a null or unknown value, and other exceptions rewrapped with the generic message.
    try {
      if (oprType != null) {
        if ("freeze".equalsIgnoreCase(oprType)) {
          addRemoveFreeze(reportId, con, response, requestBody, productId);
        } else if ("sendemail".equalsIgnoreCase(oprType)) {
          sendemail(con, request, response, requestBody, reportId, productId);
        } else if ("settings".equalsIgnoreCase(oprType)) {
          updateReportSettings(reportId, con, response, requestBody, productId, request);
        } else if ("resetColName".equalsIgnoreCase(oprType)) {
          resetReportColName(reportId, con, response, productId);
        } else if ("shortcut".equalsIgnoreCase(oprType)) {
          updateReportShortcut(reportId, con, response, requestBody, productId);
        } else if ("schedule".equalsIgnoreCase(oprType)) {
          SmartReportScheduleHelper.updateEmailSchedule(reportId, con, request, response,
              requestBody, productId);
        } else if ("updateReportsDef".equalsIgnoreCase(oprType)) {
          updateReportDefaultView(reportId, con, response, productId);
        } else {
          response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        }
      } else {
        response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
      }
    }catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * This method handles Delete request
   * 
   * @param reportId
   * @param request
   * @param response
   * @param con
   * @param oprType
   * @param productId
   * @throws SmartReportException
   */
  private void responseDeleteRequest(int reportId, HttpServletRequest request,
      HttpServletResponse response, Connection con, String oprType, int productId)
      throws SmartReportException {
    // Routes DELETE operations. Their parameters come from the query string, because
    // processRequest parses a body only for POST and PUT.
    try {
      if (oprType != null) {
        if ("favoriteReports".equalsIgnoreCase(oprType)) {
          deleteFavReport(con, request, response, productId);
        } else if ("relatedReports".equalsIgnoreCase(oprType)) {
          deleterelreport(reportId, con, request, response);
        } else if ("pivot".equalsIgnoreCase(oprType)) {
          deletePivotReport(reportId, con, request, response);
        } else if ("filters".equalsIgnoreCase(oprType)) {
          deleteSavedFilters(reportId, con, request, response, productId);
        } else if ("schedule".equalsIgnoreCase(oprType)) {
          // A userId parameter naming someone other than the session user, compared
          // case-insensitively, deletes that user's schedule. A missing, blank or matching value
          // deletes the caller's own schedule.
          String usrId = request.getParameter("userId");
          if (usrId != null && usrId.trim().length() > 0 && !usrId.equalsIgnoreCase(userId)) {
            SmartReportScheduleHelper.deleteUserEmailSchedule(reportId, request, response, con,
                productId, usrId);
          } else {
            SmartReportScheduleHelper.deleteEmailSchedule(reportId, request, response, con,
                productId);
          }
        } else if ("schedules".equalsIgnoreCase(oprType)) {
          SmartReportScheduleHelper.deleteAllUserSchedules(request, response, con);
        } else {
          response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        }
      } else {
        response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
      }
    }catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * This method Handles Get request
   * 
   * @param reportId
   * @param request
   * @param response
   * @param con
   * @param jGenerator
   * @param oprType
   * @param productId
   * @throws SmartReportException
   */
  private void responseGetRequest(int reportId, HttpServletRequest request,
      HttpServletResponse response, Connection con, JsonGenerator jGenerator, String oprType,
      int productId) throws SmartReportException {
    // Routes GET operations. Each handler writes one complete JSON value through jGenerator, which
    // processRequest closes afterwards; for example "meta" writes the full report description and
    // "filters" only the saved filter list.
    try {
      if (oprType != null) {
        String userType = (String) request.getSession().getAttribute("USER_TYPE");
        if ("meta".equalsIgnoreCase(oprType)) {
          getMetaData(reportId, request, con, jGenerator, productId, true);
        } else if ("settings".equalsIgnoreCase(oprType)) {
          getReportSettings(reportId, request, con, jGenerator, productId);
        } else if ("relatedReports".equalsIgnoreCase(oprType)) {
          // With a search parameter the call becomes a capped search over reports not yet related;
          // without it every current related report is returned.
          String srcStr = request.getParameter("search");
          if (srcStr != null) {
            getRelatedSearchList(reportId, con, jGenerator, userType, srcStr);
          } else {
            getRelatedReportList(reportId, con, jGenerator, userType);
          }
        } else if ("favoriteReports".equalsIgnoreCase(oprType)) {
          getFavoriteReportList(con, jGenerator, userType);
        } else if ("processajaxlov".equalsIgnoreCase(oprType)) {
          processAjaxLov(reportId, request, con, jGenerator, productId);
        } else if ("pivot".equalsIgnoreCase(oprType)) {
          // A check parameter asks whether a pivot of that name exists for the user; otherwise the
          // pivot list is returned.
          String checkPivName = request.getParameter("check");
          int prodId = productId;
          if (checkPivName != null) {
            checkPivotExist(reportId, prodId, checkPivName, con, jGenerator);
          } else {
            processPivotList(reportId, prodId, request, con, jGenerator);
          }
        } else if ("shortcut".equalsIgnoreCase(oprType)) {
          getShorcutList(con, jGenerator, userId);
        } else if ("srUserList".equalsIgnoreCase(oprType)) {
          getReportUserList(con, jGenerator);
        } else if ("reportQuery".equalsIgnoreCase(oprType)) {
          getReportQuery(request, jGenerator);
        } else if ("filters".equalsIgnoreCase(oprType)) {
          // getSavedFilters writes only a "savedFilters" field, so the object around it is opened
          // and closed here.
          jGenerator.writeStartObject();
          getSavedFilters(con, reportId, jGenerator, productId);
          jGenerator.writeEndObject();
        } else if ("position".equalsIgnoreCase(oprType)) {
          getColumnPosition(reportId, request, con, jGenerator, productId);
        } else if ("schedule".equalsIgnoreCase(oprType)) {
          SmartReportScheduleHelper.getEmailSchedule(reportId, request, con, jGenerator, productId);
        } else if ("user".equalsIgnoreCase(oprType)) {
          getUserPermission(request, con, jGenerator);
        } else if ("schedules".equalsIgnoreCase(oprType)) {
          SmartReportScheduleHelper.getAllEmailSchedule(reportId, request, con, jGenerator);
        } else if ("templates".equalsIgnoreCase(oprType)) {
          getTemplateList(request, con, jGenerator);
        } else if ("version".equalsIgnoreCase(oprType)) {
          getBuildVersions(request, con, jGenerator);
        } else if ("gengroupxls".equalsIgnoreCase(oprType)) {
          // The grouped export is started by GET, so no body is available and a null map is
          // passed.
          Map columnsMap = null;
          generateGroupXls(con, request, response, columnsMap, productId);
        } else {
          response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        }
      } else {
        response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
      }
    }catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * Admin-only reset of customised column titles back to COL_DEFAULT_TITLE for the report and
   * outlet. Only columns flagged IS_COL_NEED = 1 are touched, and titles containing DYNAMIC_COLUMN
   * are left alone.
   */
  @SuppressWarnings("static-access")
  private void resetReportColName(int reportId, Connection con, HttpServletResponse response, int productId) throws SmartReportException {
    try {
      if (!hasAdminRights) {
        response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
        return;
      }
      DatabaseUtil.executeUpdate(con," update SR_REPORT_FIELD set COL_TITLE = COL_DEFAULT_TITLE where REPORT_ID = "
          + reportId + " and retail_outlet_id = " + productId
          + " AND IS_COL_NEED = 1 and COL_TITLE not like '%DYNAMIC_COLUMN%' ");
      response.getWriter().write(getResponseMsg("Column names reset completed"));
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }



    /**
     * Update report settings.
     *
     * @param reportId the report id
     * @param con the con
     * @param response the response
     * @param requestBody the request body
     * @param productId the product id
     * @param request the request
     * @throws SmartReportException the smart report exception
     */
    private void updateReportSettings(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId, HttpServletRequest request) throws SmartReportException {
	// Applies every settings section present in the body inside one transaction. Each helper
	// result is folded into valid with &=, so one false result rolls back the whole save: true,
	// true, false gives false and nothing is committed. Sections for totals, contributions,
	// averages, titles and images need admin rights; the display sections do not.
	try {
	    boolean valid = true;
	    // Autocommit is turned off so the seeding inserts and all section updates commit or roll
	    // back together.
	    con.setAutoCommit(false);
	    String taxType = (String) request.getSession().getAttribute("taxType");
	    if (requestBody.get("colTotal") != null) {
		// These five admin-only sections come first and each needs the same right, so a failed
		// check returns NO_ADMIN_RIGHTS before any statement has run on the connection.
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		List columns = (ArrayList) requestBody.get("colTotal");
		valid &= SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_TOTAL", taxType);
	    }
	    if (requestBody.get("colContrPer") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		List columns = (ArrayList) requestBody.get("colContrPer");
		valid &= SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_CONTRIBUTION", taxType);
	    }
	    if (requestBody.get("colAvg") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		List columns = (ArrayList) requestBody.get("colAvg");
		valid &= SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_AVERAGE", taxType);
	    }
	    if (requestBody.get("colName") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		List columns = (ArrayList) requestBody.get("colName");
		valid &= SmartReportUpdate.updateCommonTitles(con, reportId, columns, userId, productId);
	    }
	    if (requestBody.get("colImage") != null) {
		if (!hasAdminRights) {
		    response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		    return;
		}
		Map columns = (HashMap) requestBody.get("colImage");
		valid &= CommonUtil.updateImgFields(reportId, con, userId, response, columns, productId);
	    }
	    if (requestBody.get("colFilters") != null) {
		// Seeds the SR_LOV_CONFIG rows the user lacks before updateLOVCols changes them, so the
		// update finds a row for each LOV column.
		String insertLov = getSettingLovInserQry(userId, reportId, productId);
		DatabaseUtil.executeQuery(con, insertLov);
		List columns = (ArrayList) requestBody.get("colFilters");
		valid &= SmartReportUpdate.updateLOVCols(con, reportId, columns, userId, productId, taxType);
	    }
	    // Seeds the user's display-config rows from base defaults for columns that have none. It
	    // runs on every save, but its DC.COL_NAME IS NULL condition skips existing rows, so a
	    // column already configured is not inserted again.
	    String qry = getSettingsInsertQry(userId, reportId, productId);
	    DatabaseUtil.executeQuery(con, qry);
	    if (requestBody.get("colDisplay") != null) {
		List columns = (ArrayList) requestBody.get("colDisplay");
		LOGGER.info("Column List :::::::::::::::;" + columns.toString());
		// An empty list is skipped for the display, visibility, export, position and width
		// sections, so an empty array leaves the stored values as they are. The total, group and
		// order sections pass their list on even when it is empty.
		if (!columns.isEmpty()) {
		    valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_ADD", taxType);
		}
	    }
	    if (requestBody.get("colScreenDisplay") != null) {
		List columns = (ArrayList) requestBody.get("colScreenDisplay");
		if (!columns.isEmpty()) {
		    valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_SCREEN_VISIBLE", taxType);
		}
	    }
	    if (requestBody.get("colTabDisplay") != null) {
		List columns = (ArrayList) requestBody.get("colTabDisplay");
		if (!columns.isEmpty()) {
		    valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_TABLET_VISIBLE", taxType);
		}
	    }
	    if (requestBody.get("colExportDisplay") != null) {
		List columns = (ArrayList) requestBody.get("colExportDisplay");
		if (!columns.isEmpty()) {
		    valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_EXPORT_ENABLED", taxType);
		}
	    }
	    if (requestBody.get("colPositions") != null) {
		List columns = (ArrayList) requestBody.get("colPositions");
		if (!columns.isEmpty()) {
		    valid &= SmartReportUpdate.updateColPostion(con, reportId, columns, userId, productId, taxType);
		}
	    }
	    if (requestBody.get("colGroup") != null) {
		List columns = (ArrayList) requestBody.get("colGroup");
		valid &= SmartReportUpdate.updateRepGroupCol(con, reportId, columns, userId, productId, "COL_GROUPBY_ENABLED", taxType);
	    }
	    if (requestBody.get("colWidth") != null) {
		List columns = (ArrayList) requestBody.get("colWidth");
		if (!columns.isEmpty()) {
		    valid &= SmartReportUpdate.updateRepColWidth(con, reportId, columns, userId, productId);
		}
	    }
	    if (requestBody.get("colOrder") != null) {
		List columns = (ArrayList) requestBody.get("colOrder");
		valid &= SmartReportUpdate.updateRepColOrder(con, reportId, columns, userId, productId, taxType);
	    }
	    // With valid false the changes are rolled back and nothing is written to the response.
	    if (valid) {
		con.commit();
		response.getWriter().write(getResponseMsg("Settings saved successfully"));
	    } else {
		con.rollback();
	    }
	    return;
	} catch (SmartReportException e) {
	    rollBackOpr(con);
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    rollBackOpr(con);
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Internal Server Error");
	}
    }

    /**
     * Update report settings.
     *
     * @param reportId the report id
     * @param con the con
     * @param response the response
     * @param requestBody the request body
     * @throws SmartReportException the smart report exception
     */
    private void updateReportSettings1(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId) throws SmartReportException {
	try {
	    String coltotal = (String) requestBody.get("coltotal");
	    boolean valid = false;
	    
	    if (coltotal != null) {
		errorMessage = "Exception while saving the column total";
		coltotal = coltotal.replaceAll("'", "''");
		coltotal = coltotal.replaceAll(",", "','").replaceAll("~", "\"");
		valid = CommonUtil.updateColumnTotal(con, reportId, productId, coltotal);
	    }

	    if (requestBody.get("repKey") != null) { //set the reports keyboard shortcut
		errorMessage = "Exception while saving the reports shortcuts";
		valid = CommonUtil.updateRepKeys(reportId, con, userId, response, requestBody, productId);
	    }
	    
	    if (requestBody.get("colImg") != null) { //set the image settings
		errorMessage = "Exception while saving the Image settings";
		valid = CommonUtil.updateImgFields(reportId, con, userId, response, requestBody, productId);
	    }
	    
	    if (valid) {
		response.getWriter().write(getResponseMsg("settings saved successfully"));
	    }
	    return;
	} catch (SmartReportException e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Internal Server Error");
	}
    }
    
    /**
     * Admin-only save of keyboard shortcuts. The whole body goes to updateRepKeys when a
     * "keyboard" key is present; a missing key or a false result writes INVALID_PARA.
     */
    private void updateReportShortcut(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId) throws SmartReportException {
	try {
	    boolean valid = false;
	    
	    if(!hasAdminRights){
		response.getWriter().write(APIErrorCodes.Errors.NO_ADMIN_RIGHTS.toString());
		return;
	    }

	    if (requestBody.get("keyboard") != null) { //set the reports keyboard shortcut
		errorMessage = "Exception while saving the reports shortcuts";
		valid = CommonUtil.updateRepKeys(reportId, con, userId, response, requestBody, productId);
	    }
	    
	    if (valid) {
		response.getWriter().write(getResponseMsg("settings saved successfully"));
		
	    } else{
		response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
	    }
	    return;
	} catch (SmartReportException e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Internal Server Error");
	}
    }
    
    /**
     * Process ajax lov.
     *
     * @param reportId the report id
     * @param request the request
     * @param con the con
     * @param jGenerator the j generator
     * @throws SmartReportException the smart report exception
     */
    private void processAjaxLov(int reportId, HttpServletRequest request, Connection con, JsonGenerator jGenerator, int productId) throws SmartReportException {
	// Answers a type-ahead request for one LOV filter column with
	// {"data":[[...],...],"hasDec":...}. The first LOV query is built with its last flag false.
	// When it yields fewer than 8 rows and search text is present, a second query built with the
	// flag true adds rows. constructAjxData stops at 10 in total, so 5 first-pass rows leave room
	// for at most 5 more.
	ResultSet rs = null;
	Connection dataCon = null;
	String ajxQry = null, columnName;
	int colCount;
	boolean hasDec;
	try {
	    columnName = request.getParameter("column_name");
	    String srcStr = request.getParameter("srcStr");
	    colCount = 0;
	    hasDec = false;
	    // The LOV data is read through the report's own data source, not through the metadata
	    // connection passed in.
	    String dbResource = CommonUtil.getDsName(con, request, reportId, productId);
	    dataCon = ConnectionUtil.getConnection(dbResource);
	    jGenerator.writeStartObject();
	    jGenerator.writeFieldName("data");
	    jGenerator.writeStartArray();
	    ajxQry = CommonUtil.getLovQuery(request, con, reportId, productId, columnName, false);
	    // colCount carries the running number of rows written, not a column count, and the second
	    // call continues from it.
	    colCount = constructAjxData(dataCon, jGenerator, ajxQry, colCount);
	    if (colCount < 8 && srcStr != null && srcStr.trim().length() > 0) {
		ajxQry = CommonUtil.getLovQuery(request, con, reportId, productId, columnName, true);
		colCount = constructAjxData(dataCon, jGenerator, ajxQry, colCount);
	    }
	    // Closed and nulled here so the finally block does not close it a second time.
	    dataCon.close();
	    dataCon = null;
	    jGenerator.writeEndArray();
	    jGenerator.writeBooleanField("hasDec", hasDec);
	    jGenerator.writeEndObject();
	} catch (SmartReportException e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Exception while processing the ajax request");
	} finally {
	    try {
		if (rs != null) {
		    rs.close();
		    rs = null;
		}
		if (dataCon != null) {
		    dataCon.close();
		    dataCon = null;
		}
	    } catch (SQLException e) {
		LOGGER.log(Level.INFO, " Unable to close resource :: ", e);
	    }
	}
    }

    /**
     * Gets the related report list.
     *
     * @param reportId the report id
     * @param con the con
     * @param jGenerator the j generator
     * @param userType the user type
     * @throws SmartReportException the smart report exception
     */
    private void getRelatedReportList(int reportId, Connection con, JsonGenerator jGenerator, String userType) throws SmartReportException {
	// Lists reports already linked as related to reportId. In web-reporter mode the children are
	// limited to reports on the user's menus, joined through the role id for ROLE users and
	// through the user id otherwise. Without web-reporter every child is listed. Each query
	// aliases createdBy because the shared writer reads it for related lists.
	errorMessage = "Exception while retriving the related reports";
	String query = "select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + " ";
	if (CommonUtil.checkWebReporter()) {
		if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
		    query = new StringBuilder(" select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url,rr_created_by as createdBy from view_sr_users rem  inner join dual on (rem.name='").append(escapeLiteral(userId)).append("') ")
			    .append(" inner join wr_role_menus menu on (menu.userid = rem.roleId) ")
			    .append(" inner join sr_related_report on (menu.Reportid = RR_CHILD_REPORT_ID and RR_PARENT_REPORT_ID=").append(reportId).append(") ")
			    .append(" where RR_PARENT_REPORT_ID=").append(reportId).append(" order by reportName").toString();
		} else {
		    query = new StringBuilder(" select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url,rr_created_by as createdBy from view_sr_users rem  inner join dual on (rem.name='").append(escapeLiteral(userId)).append("') ")
			    .append(" inner join wr_user_menus menu on (menu.userid = rem.id) ")
			    .append(" inner join sr_related_report on (menu.Reportid = RR_CHILD_REPORT_ID and RR_PARENT_REPORT_ID=").append(reportId).append(") ")
			    .append(" where RR_PARENT_REPORT_ID=").append(reportId).append(" order by reportName").toString();
		}
	} else {
	    query = "select distinct RR_CHILD_REPORT_ID reportId,rr_child_report_name reportName,rr_child_report_url url,rr_created_by createdBy from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + " order by reportName";
	}
	processRelatedAndFavoriteReports(query, con, jGenerator, true);
    }

    /**
     * Gets the favorite report list.
     *
     * @param con the con
     * @param jGenerator the j generator
     * @param userType the user type
     * @throws SmartReportException the smart report exception
     */
    private void getFavoriteReportList(Connection con, JsonGenerator jGenerator, String userType) throws SmartReportException {
	// Lists the user's favourite reports with a display name (English resource label, else
	// REPORT_NAME) and a link. Database type 2 limits favourites to reports on the user's role or
	// user menus and builds gfc/#/reports/<id> links. Other databases build
	// reports/index.html?reportId=<id>&productId=<outlet> links and apply the baseDb prefix.
	errorMessage = "Exception while retriving the favorite reports";
	String query = null;
	if (ConnectionUtil.databaseType == 2) {
	    if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
		query = new StringBuilder("select distinct REPORT_ID reportId ,isnull(ARM_EN_VALUE,REPORT_NAME) reportName,'gfc/#/reports/' + cast(REPORT_ID as varchar(10)) url from view_sr_users rem  inner join dual on (rem.name='")
				.append(escapeLiteral(userId)).append("') inner join wr_role_menus menu on (menu.userid = rem.roleId) inner join ")
				.append("SR_USER_FAVRPTS on (menu.Reportid = REPORT_ID) ").append("left join appl_resource_master on REPORT_NAME = arm_label_key where login_id='")
				.append(escapeLiteral(userId)).append("'  order by reportName").toString();
	    } else {
		query = new StringBuilder("select distinct REPORT_ID reportId ,isnull(ARM_EN_VALUE,REPORT_NAME) reportName,'gfc/#/reports/' + cast(REPORT_ID as varchar(10)) url from view_sr_users rem  inner join dual on (rem.name='")
				.append(escapeLiteral(userId)).append("') inner join wr_user_menus menu on (menu.userid = rem.id) inner join ")
				.append("SR_USER_FAVRPTS on (menu.Reportid = REPORT_ID) ").append("left join appl_resource_master on REPORT_NAME = arm_label_key where login_id='")
				.append(escapeLiteral(userId)).append("'  order by reportName").toString();
	    }
	} else {
	    query = "select distinct REPORT_ID reportId ,ifnull(ARM_EN_VALUE,REPORT_NAME) reportName,concat(concat(concat('reports/index.html?reportId=',REPORT_ID),'&productId='),retail_outlet_id) url from SR_USER_FAVRPTS left join " +
			    baseDb + "appl_resource_master on REPORT_NAME = arm_label_key where login_id='" + escapeLiteral(userId) + "' order by reportName";
	}
	processRelatedAndFavoriteReports(query, con, jGenerator, false);
    }

    /**
     * Gets the report settings.
     *
     * @param reportId the report id
     * @param request the request
     * @param con the con
     * @param jGenerator the j generator
     * @throws SmartReportException the smart report exception
     */
    private void getReportSettings(int reportId, HttpServletRequest request, Connection con, JsonGenerator jGenerator, int productId) throws SmartReportException {
	// Writes the settings screen data: report name and ids, a "columns" array of 17-value rows
	// from getAdminQuery and an "lov" array from getLOVQuery. The column rows are positional, so
	// the client reads them by index in the order written below, and adding or reordering values
	// changes that contract.
	ResultSet rs = null;
	try {
	    String rfOutletFilter = "";
            String retailOutletId = (String)request.getAttribute("low_version_outlet");
            if (retailOutletId != null && retailOutletId.trim().length() > 0) {
                rfOutletFilter = " and rf.RETAIL_OUTLET_ID = "+retailOutletId;
            }
	    rs = DatabaseUtil.getResultSet(con, "select REPORT_NAME from SR_REPORT_BASE where REPORT_ID=" + reportId + " and RETAIL_OUTLET_ID = " + productId);
	    jGenerator.writeStartObject();
	    // An unknown report and outlet pair closes the object with an error status, leaving the
	    // generator balanced for processRequest to close.
	    if (!rs.next()) {
		rs.close();
		rs = null;
		jGenerator.writeStringField("status", "error");
		jGenerator.writeStringField("message", "Invalid report id");
		jGenerator.writeEndObject();
		return;
	    }
	    jGenerator.writeStringField("reportName", Lang.get(rs.getString(1)));
	    jGenerator.writeNumberField("reportId", reportId);
	    jGenerator.writeStringField("userId", userId);
	    jGenerator.writeBooleanField("isWebreporter", CommonUtil.checkWebReporter());
	    rs.close();
	    rs = null;
	    String taxType = (String) request.getSession().getAttribute("taxType");
	    // The session tax type narrows the columns through CommonUtil.getTaxQuery inside the admin
	    // query.
	    rs = DatabaseUtil.getResultSet(con, getAdminQuery(userId, reportId, productId, taxType));
	    jGenerator.writeFieldName("columns");
	    jGenerator.writeStartArray();
	    while (rs.next()) {
		// Value order: title, type, added, screen, tablet, export, position, total, average,
		// contribution, default title, order-by, order type, group-by, name editable, print
		// hidden, reset title.
		jGenerator.writeStartArray();
		jGenerator.writeString(CommonUtil.getTitleForDisplay(rs.getString("TITLE")));
		jGenerator.writeString(rs.getString("TYPE"));
		jGenerator.writeBoolean(rs.getBoolean("COLREMOVE"));
		jGenerator.writeBoolean(rs.getBoolean("SCREEN"));
		jGenerator.writeBoolean(rs.getBoolean("TAB"));
		jGenerator.writeBoolean(rs.getBoolean("EXPORT"));
		jGenerator.writeNumber(rs.getInt("POS"));
		jGenerator.writeBoolean(rs.getBoolean("TOTAL"));
		jGenerator.writeBoolean(rs.getBoolean("AVERAGE"));
		jGenerator.writeBoolean(rs.getBoolean("CONTRIBUTION"));
		jGenerator.writeString(rs.getString("TITLEDEFAULT"));
		jGenerator.writeNumber(rs.getInt("ORDERBY"));
		jGenerator.writeString(rs.getString("ORDERBY_TYPE"));
		jGenerator.writeNumber(rs.getInt("GROUPBY"));
		jGenerator.writeBoolean(rs.getBoolean("NAMEEDIT"));
		jGenerator.writeBoolean(rs.getBoolean("PRINTHIDE"));
		jGenerator.writeString(rs.getString("TITLETORESET"));
		jGenerator.writeEndArray();
	    }
	    jGenerator.writeEndArray();
	    rs.close();
	    rs = null;
	    rs = DatabaseUtil.getResultSet(con, getLOVQuery(userId, reportId, productId, taxType));
	    jGenerator.writeFieldName("lov");
	    jGenerator.writeStartArray();
	    while (rs.next()) {
		jGenerator.writeStartObject();
		// The getLOVQuery columns, in order caption, default title, SQL column and selected flag,
		// are written as colName, colDefault, filterName and isSelected.
		jGenerator.writeStringField("colName", rs.getString(1));
		jGenerator.writeStringField("colDefault", rs.getString(2));
		jGenerator.writeStringField("filterName", rs.getString(3));
		jGenerator.writeBooleanField("isSelected", rs.getBoolean(4));
		jGenerator.writeEndObject();
	    }
	    jGenerator.writeEndArray();
	    rs.close();
	    rs = null;
	    jGenerator.writeStringField("status", "success");
	    jGenerator.writeEndObject();
	} catch (SmartReportException e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw e;
	} catch (Exception e) {
	    LOGGER.log(Level.SEVERE, " Exception :: ", e);
	    throw new SmartReportException("Exception while retriving the reports settings");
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

	
	
	/**
	 * Returns the default titles of the settings columns in getAdminQuery's order: grouped first,
	 * then by the user's position or the base position, then by title.
	 */
	private void getColumnPosition(final int reportId, final HttpServletRequest request, final Connection con, final JsonGenerator jGenerator, final int productId)
			throws SmartReportException {
		ResultSet rs = null;
		try {
			String rfOutletFilter = "";
			final String retailOutletId = (String) request.getAttribute("low_version_outlet");
			if (retailOutletId != null && retailOutletId.trim().length() > 0) {
				rfOutletFilter = " and rf.RETAIL_OUTLET_ID = " + retailOutletId;
			}
			jGenerator.writeStartObject();
			final String taxType = (String) request.getSession().getAttribute("taxType");

			rs = DatabaseUtil.getResultSet(con, getAdminQuery(userId, reportId, productId, taxType));
			jGenerator.writeFieldName("colPositions");
			jGenerator.writeStartArray();

			while (rs.next()) {
				jGenerator.writeString(rs.getString("TITLEDEFAULT"));
			}

			jGenerator.writeEndArray();
			rs.close();
			rs = null;

			jGenerator.writeStringField("status", "success");
			jGenerator.writeEndObject();
		} catch (final SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw e;
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the reports column positions");
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (final SQLException e) {
				LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
			}
		}
	}

	/**
	 * Searches reports that could be added as related ones. Input made of digits and spaces
	 * searches by report id; other text searches by report name. The second pass runs only when
	 * the first gave fewer than 8 rows, and relatedResponseWrite caps the total at 10, so 3
	 * first-pass hits leave room for 7 more.
	 */
	private void getRelatedSearchList(final int reportId, final Connection con, final JsonGenerator jGenerator, final String userType,
			final String srcStr) throws SmartReportException {
		try {
			int i = 0;
			jGenerator.writeStartObject();
			jGenerator.writeFieldName("data");
			jGenerator.writeStartArray();
			final boolean isNumerical = StringUtils.isNumericSpace(srcStr);
			// prefix matches first, then fill up with "contains" matches
			i = relatedResponseWrite(con, srcStr, reportId, userType, jGenerator, false, i, isNumerical);
			if (i < 8) {
				relatedResponseWrite(con, srcStr, reportId, userType, jGenerator, true, i, isNumerical);
			}
			jGenerator.writeEndArray();
			jGenerator.writeEndObject();
			return;
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		}
	}

	/**
	 * Writes up to 10 minus count search hits and returns the new running count, so the second
	 * pass numbers on from the first. Each hit gets sel 0 and the current isAdmin flag.
	 */
	private int relatedResponseWrite(final Connection con, final String srcStr, final int reportId, final String userType, final JsonGenerator jGenerator,
			final boolean isContains, int count, final boolean isNumerical) throws JsonGenerationException, SQLException, IOException, SmartReportException {
		ResultSet rs = null;
		int i = count;
		try {
			rs = DatabaseUtil.getResultSet(con, relatedGetQuery(srcStr, reportId, userType, isContains, isNumerical));
			// rs.next() is evaluated before the cap, so once 10 hits exist the cursor moves to one
			// more row that is not written.
			while (rs.next() && i < 10) {
				i++;
				jGenerator.writeStartObject();
				jGenerator.writeNumberField("reportId", rs.getInt(1));
				jGenerator.writeStringField("reportName", rs.getString(2));
				jGenerator.writeNumberField("sel", 0);
				jGenerator.writeStringField("url", rs.getString(3));
				jGenerator.writeBooleanField("isAdmin", isAdmin);
				jGenerator.writeEndObject();
			}
		} catch (final SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while retriving the related reports list");
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (final SQLException e) {
				LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
			}
		}
		return i;
	}

	/**
	 * Builds the search query in two dialects. Database type 2 reads the user's role or user menu
	 * entries. Other databases read role menu links containing reports/index.html, with labels in
	 * the session language. Both leave out the current report and reports already related to it.
	 * The contains variant adds NOT LIKE the prefix pattern, so the two passes return disjoint
	 * rows: for 12 the prefix pass finds 120 and 1234, the contains pass 512 but not 120.
	 */
	private String relatedGetQuery(String srcStr, final int reportId, final String userType, final boolean isContains, final boolean isNumerical) {
		String query = null;
		// For TrueBooks the menu tables get this literal prefix token; this method does not
		// replace it.
		final String tbDbPrefix = ((CommonUtil.isTrueBooks()) ? " ##HqUserName##." : "");
		// keep the search text, user name and language inside their string literals
		srcStr = escapeLiteral(srcStr);
		final String userName = escapeLiteral(userId);
		final String langCode = escapeLiteral(langPre);
		if (ConnectionUtil.databaseType == 2) {
			if (isNumerical) {
				// Numeric searches cast the id to text named report_id so LIKE can match digit
				// prefixes.
				query = "select cast(menu.reportid as varchar(10)) as report_id,";
			} else {
				query = "select menu.reportid,";
			}
			if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
				query += "menu_name," + "('gfc/#/reports/'+cast(reportid as varchar(10))) link" + " from view_sr_users rem "
						+ " inner join dual on (rem.name='" + userName + "') " + "inner join wr_role_menus menu " + " on (menu.userid = rem.roleId) inner join "
						+ "SR_REPORT_BASE" + " on (menu.Reportid = REPORT_ID) where isnull(menu.reportid,0) > 0 "
						+ " and menu.reportid not in (select distinct RR_CHILD_REPORT_ID from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + ") and ";
			} else {
				query += "menu_name,('gfc/#/reports/'+cast(reportid as varchar(10))) link  " + " from view_sr_users rem " + " inner join dual on (rem.name='"
						+ userName + "') " + "inner join wr_user_menus menu " + " on (menu.userid = rem.id) inner join " + "SR_REPORT_BASE"
						+ " on (menu.Reportid = REPORT_ID) where isnull(menu.reportid,0) > 0 "
						+ " and menu.reportid not in (select distinct RR_CHILD_REPORT_ID from sr_related_report where RR_PARENT_REPORT_ID=" + reportId + ") and ";
			}
			if (isNumerical) {
				if (isContains) {
					query += " report_id like '%" + srcStr + "%'  and report_id  not like '" + srcStr + "%'";
				} else {
					query += " report_id like '" + srcStr + "%' ";
				}
				query += " and report_id  <> '" + reportId + "'";
			} else {
				if (isContains) {
					query += " menu_name like '%" + srcStr + "%'  and menu_name not like '" + srcStr + "%'";
				} else {
					query += " menu_name like '" + srcStr + "%' ";
				}
				query += " and menu.reportid <> '" + reportId + "'";
			}
			query += " order by  menu.menu_name asc";
		} else {
			if (isNumerical) {
				// The report id is cut out of the menu link. It starts 9 characters after
				// 'reportId' (past "reportId=") and ends before the next '&', or runs to the end
				// of the link; for ...?reportId=42&productId=5 this yields 42. The subquery is
				// aliased inrQry so the outer WHERE can test that computed report_id.
				query = "select rsm_menu_id,repName,rsm_menu_link,report_id from (select "
						+ " substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9, case when INSTR(substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9), '&') = 0 then length(rsm_menu_link) else INSTR(substr(rsm_menu_link, INSTR(rsm_menu_link, 'reportId') + 9), '&') - 1 end) as report_id,";
			} else {
				query = "select ";
			}
			// The label falls back from the language-specific resource value to the English value,
			// then to the raw menu caption.
			query += "rsm_menu_id,ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption)  repName,  " + "rsm_menu_link from view_sr_users rem "
					+ "inner join ddual on (rem.name='" + userName + "')  " + "inner join" + tbDbPrefix + " rsm_menu_role rmr"
					+ " on (rmr.RMR_ROLE_ID=rem.roleId and RMR_MENU_STATUS=1) inner join  " + tbDbPrefix + "rsm_menu_master rmm on "
					+ "(rmm.rsm_menu_id=rmr.RMR_MENU_ID)  " + "left join " + baseDb + "appl_resource_master arm on " + "arm.arm_label_key=rsm_menu_caption left  " + "join "
					+ baseDb + "appl_resource_detail ard " + "on ard.ard_id=arm.arm_id and ard.ard_language_code='" + langCode + "'"
					+ "where RSM_MENU_LINK like '%reports/index.html%' "
					+ "and RSM_MENU_ID not in (select distinct RR_CHILD_REPORT_ID from sr_related_report " + " where RR_PARENT_REPORT_ID=" + reportId + ") ";
			if (isNumerical) {
				if (isContains) {
					query += " )inrQry where report_id like '%" + srcStr + "%'  and report_id not like '" + srcStr + "%'";
				} else {
					query += " )inrQry where report_id like '" + srcStr + "%' ";
				}
			} else {
				if (isContains) {
					query += " and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) like '%" + srcStr + "%'  "
							+ "and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) not like '" + srcStr + "%'";
				} else {
					query += " and ifnull(ifnull(ard_label_value,arm_en_value),rsm_menu_caption) like '" + srcStr + "%' ";
				}
			}
			query += " and RSM_MENU_LINK not like '%reports/index.html?reportId=" + reportId + "%'  order by repName  asc";
		}
		return query;
	}

	/**
	 * Escapes text for a single-quoted SQL literal by doubling each quote: O'Neil becomes O''Neil.
	 * Outside database type 2, backslashes are doubled first, so a\b becomes a\\b and a trailing
	 * backslash cannot swallow the closing quote where the dialect treats backslash as an escape.
	 * Null stays null, which string concatenation writes as the text null.
	 */
	private static String escapeLiteral(final String value) {
		if (value == null) {
			return null;
		}
		String escaped = value;
		if (ConnectionUtil.databaseType != 2) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}







	/**
	 * Writes the full report description the client needs to render a report. The steps run in
	 * this order: base row with the user's settings, header fields, serverParam with request or
	 * session parameters, account type, columns, filters, area filters, email flags, saved
	 * filters, export limit and buttons. The column step must precede the filter step because it
	 * sets the date-column fields the filter step reads.
	 */
	private void getMetaData(int reportId, HttpServletRequest request, java.sql.Connection con,
			JsonGenerator jGenerator, int productId, boolean includeAllGroupedColumns) throws SmartReportException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		String filters = null;
		String paramCheckList = null;
		String parameterList = null;
		String isProcedureReport = "FALSE";
		int isCategoryReport = 0;
		int isBaseReport = 0;
		Map<String, String> parmFil = new HashMap<String, String>();
		boolean hasFilter = false;
		boolean hasParamCheckListOrParamList = false;
		boolean isUTCEnabled = SetupConfig.isUTCEnabled;
		String tbDbPrefix = CommonUtil.getDBPrefix();
		// Cleared per call so a date column found for a previous report does not become this
		// report's date filter.
		dateColumnFilter = "";
		columnDateFilterName = "";
		// String.valueOf turns a null login id into the text "null", so the bound parameter is
		// never null.
		String sqlUserId = String.valueOf(userId);
		try {
			// Report base row left-joined with this user's settings row. The ifnull defaults make
			// the optional fields non-null; PARAM_CHECK_LIST and PARAM_LIST become a single space,
			// so the trim calls below need no null check.
			ps = con.prepareStatement(
					"select REPORT_NAME,ifnull(JAVASCRIPT_CODE,' '),ifnull(COL_FREEZE,0), SRB.RETAIL_OUTLET_ID "
							+ ",FILTER_LIST,DATE_FILTER,ifnull(IS_CATEGORY,0),ifnull(PARAM_CHECK_LIST,' '), "
							+ "ifnull(IS_BASE,0),ifnull(PARAM_LIST,' '),ifnull(PROCEDURE_REPORT,''),ifnull(REPORT_DESC,' '), "
							+ "ifnull(IS_IMAGE_REPORT,0) isImageReport,ifnull(IMAGE_URL,'') imageUrl,ifnull(IMAGE_HEADER,'') imgHeader,ifnull(IMAGE_SUB_HEADER,'') imgSubHeader,"
							+ "ifnull(SHOW_FILTER,0) showFilter,DATE_FILTER_NAME from SR_REPORT_BASE SRB LEFT JOIN SR_REPORT_SETTINGS SRS ON "
							+ "( SRB.REPORT_ID = SRS.REPORT_ID AND SRB.RETAIL_OUTLET_ID = "
							+ "SRS.RETAIL_OUTLET_ID AND SRS.LOGIN_ID = ?) "
							+ " where SRB.REPORT_ID=" + reportId + " and SRB.RETAIL_OUTLET_ID =" + productId);
			ps.setString(1, sqlUserId);
			rs = ps.executeQuery();
			jGenerator.writeStartObject();

			// No base row for this report and outlet ends the object with an error status.
			if (!rs.next()) {
				jGenerator.writeStringField("status", "error");
				jGenerator.writeStringField("message", "Report not available");
				jGenerator.writeEndObject();
				return;
			}
			jGenerator.writeFieldName("reportId");
			jGenerator.writeNumber(reportId);
			jGenerator.writeFieldName("reportName");
			jGenerator.writeString(Lang.get(rs.getString(1)));
			jGenerator.writeFieldName("javaScriptCode");
			jGenerator.writeString(rs.getString(2));
			jGenerator.writeFieldName("columnFreeze");
			jGenerator.writeNumber(rs.getInt(3));
			jGenerator.writeFieldName("outletId");
			jGenerator.writeNumber(productId);
			jGenerator.writeBooleanField("isWebreporter", CommonUtil.checkWebReporter());
			LOGGER.log(Level.INFO, "RFWCommonUtil.isTrueBooks()::::::::" + CommonUtil.isTrueBooks());
			// TrueBooks installations also receive the current transaction year as dataContext.
			if (CommonUtil.isTrueBooks()) {
				LOGGER.log(Level.INFO,
						"RFWCommonUtil.getCurrentTranYear()()::::::::" + CommonUtil.getCurrentTranYear());
				jGenerator.writeFieldName("dataContext");
				jGenerator.writeString(CommonUtil.getCurrentTranYear());
			}
			filters = rs.getString(5);

			dateFilter = rs.getString(6);

			isCategoryReport = rs.getInt(7);
			paramCheckList = rs.getString(8);
			isBaseReport = rs.getInt(9);
			parameterList = rs.getString(10);
			if (paramCheckList.trim().length() > 0 || parameterList.trim().length() > 0)
				hasParamCheckListOrParamList = true;
			// Any non-blank PROCEDURE_REPORT marks the report as procedure-based; the flag is sent
			// as the string TRUE or FALSE.
			if (rs.getString(11) != null && rs.getString(11).trim().length() > 0)
				isProcedureReport = "TRUE";
			LOGGER.log(Level.SEVERE, " is procedure report :::: " + isProcedureReport);
			LOGGER.log(Level.INFO, " Has Parameter Check List Or Parameter LIst :::  " + hasParamCheckListOrParamList);
			jGenerator.writeFieldName("hasParamCheckListOrParamList");
			jGenerator.writeBoolean(hasParamCheckListOrParamList);
			jGenerator.writeFieldName("isProcedureReport");
			jGenerator.writeString(isProcedureReport);
			jGenerator.writeStringField("baseProduct", baseProduct);

			jGenerator.writeFieldName("description");
			// Double quotes in the description become single quotes before it is written.
			jGenerator.writeString(rs.getString(12).replace("\"", "'"));

			jGenerator.writeFieldName("isImageReport");
			jGenerator.writeBoolean(rs.getBoolean("isImageReport"));
			jGenerator.writeFieldName("imgUrl");
			jGenerator.writeString(rs.getString("imageUrl"));
			jGenerator.writeFieldName("imgHeader");
			jGenerator.writeString(rs.getString("imgHeader"));
			jGenerator.writeFieldName("imgSubHeader");
			jGenerator.writeString(rs.getString("imgSubHeader"));
			jGenerator.writeFieldName("showFilter");
			jGenerator.writeBoolean(rs.getBoolean("showFilter"));
			jGenerator.writeFieldName("isAdmin");
			jGenerator.writeBoolean(isAdmin);

			// Read before the row is closed; constructReportJColumns may replace it later, and the
			// filter step falls back to Date range when it is blank.
			baseDateFilterName = rs.getString("DATE_FILTER_NAME");
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// isBothBooksEnabled is true only for tablet or mobile sessions whose inventory type
			// is "0".
			if (!isScreen) {
				String inv = CommonUtil.getInventoryType(con, userId);
				if ("0".equalsIgnoreCase(inv)) {
					jGenerator.writeBooleanField("isBothBooksEnabled", true);
				} else {
					jGenerator.writeBooleanField("isBothBooksEnabled", false);
				}
			} else {
				jGenerator.writeBooleanField("isBothBooksEnabled", false);
			}

			jGenerator.writeFieldName("user");
			jGenerator.writeString(userId);
			// processRequest already called getSession(), which creates a session when none
			// exists, so getSession(false) returns that session here.
			jGenerator.writeStringField("sessionId", request.getSession(false).getId());

			jGenerator.writeBooleanField("isUTCEnabled", isUTCEnabled);
			jGenerator.writeFieldName("isScreen");
			jGenerator.writeBoolean(isScreen);

			// serverParam stays open until after the parameter lists below, so the report property
			// and the request or session parameters all land in this one object.
			jGenerator.writeFieldName("serverParam");
			jGenerator.writeStartObject();			
				rs = DatabaseUtil.getResultSet(con,
						" select PROP_VALUE from SR_REPORT_PROPS where REPORT_ID=" + reportId
								+ " and RETAIL_OUTLET_ID =" + productId);
				// Only the first SR_REPORT_PROPS row is read, and its value names the field to
				// write: baseproduct or csenable, each filled from ConnectionUtil. Any other value
				// adds nothing.
				if (rs.next()) {
					String propValue = rs.getString(1);
					if (propValue != null) {
						if ("baseproduct".equalsIgnoreCase(propValue))
							jGenerator.writeStringField(propValue, ConnectionUtil.baseProduct);
						else if ("csenable".equalsIgnoreCase(propValue))
							jGenerator.writeStringField(propValue, ConnectionUtil.csenable);
					}
				}
				rs.close();
				rs = null;

			// sub=yes marks an embedded sub-report. For a top-level load with
			// dontUpdateSrAccountType=false, srAccountType is reset to 1, or to 2 when the user's
			// inventory type is "2".
			boolean isSub = "yes".equalsIgnoreCase(request.getParameter("sub"));
			jGenerator.writeFieldName("sub");
			if (isSub) {
				jGenerator.writeString("yes");
			} else {
				jGenerator.writeString("no");
				if ("false".equalsIgnoreCase(request.getParameter("dontUpdateSrAccountType"))) {
					request.getSession().setAttribute("srAccountType", "1");
					// Change the srAccountType
					if ("2".equalsIgnoreCase(CommonUtil.getInventoryType(con, userId))) {
						request.getSession().setAttribute("srAccountType", "2");
					}
				}
			}
			// A popup is treated like a sub-report from here on: isBaseReport becomes false and
			// the filter list is left empty.
			String popup = request.getParameter("popup");
			jGenerator.writeFieldName("popup");
			if ("true".equalsIgnoreCase(popup)) {
				jGenerator.writeBoolean(true);
				isSub = true;
			} else {
				jGenerator.writeBoolean(false);
			}

			jGenerator.writeFieldName("isBaseReport");
			if (isSub) {
				jGenerator.writeBoolean(false);
			} else {
				jGenerator.writeBoolean(true);
			}
			LOGGER.info("paramListtttttttttttt::::::::::" + parameterList);
			// PARAM_LIST holds groups separated by # and names separated by commas, so
			// fromDate,toDate#outlet gives three names. Each name takes the request parameter,
			// else the session attribute. parmFil stops a name that appears again from being
			// written a second time, which would repeat a JSON field.
			if (parameterList.trim().length() > 0) {
				String param[] = parameterList.split("#");
				int paramSize = param.length;
				for (int i = 0; i < paramSize; i++) {
					if (param[i] != null) {
						String[] paramList = param[i].trim().split(",");
						int paramListSize = paramList.length;
						for (int y = 0; y < paramListSize; y++) {

							String paramVal = request.getParameter(paramList[y]);
							if (paramVal == null)
								paramVal = (String) request.getSession().getAttribute(paramList[y]);

							if (paramVal != null && parmFil.get(paramList[y]) == null) {
								parmFil.put(paramList[y], paramVal);
								jGenerator.writeFieldName(paramList[y]);
								jGenerator.writeString(paramVal);
							}
						}
					}
				}
			}

			// PARAM_CHECK_LIST is parsed the same way and shares parmFil, so a name already
			// written from PARAM_LIST is skipped.
			if (paramCheckList.trim().length() > 0) {
				String param[] = paramCheckList.split("#");
				int paramSize = param.length;
				for (int i = 0; i < paramSize; i++) {
					if (param[i] != null) {
						String[] paramList = param[i].trim().split(",");
						int paramListSize = paramList.length;
						for (int y = 0; y < paramListSize; y++) {

							String paramVal = request.getParameter(paramList[y]);
							if (paramVal == null)
								paramVal = (String) request.getSession().getAttribute(paramList[y]);
							if (paramVal != null && parmFil.get(paramList[y]) == null) {
								parmFil.put(paramList[y], paramVal);
								jGenerator.writeFieldName(paramList[y]);
								jGenerator.writeString(paramVal);
							}
						}
					}
				}
			}
			jGenerator.writeEndObject();
			jGenerator.writeFieldName("wrAccountType");
			// wrAccountType is 1 outside web-reporter mode. In web-reporter mode the session
			// srAccountType is kept when it is 0, 1 or 2 and replaced by 1 otherwise.
			String srAccountType = "1";
			if (CommonUtil.checkWebReporter()) {
				srAccountType = (String) request.getSession().getAttribute("srAccountType");
				if (!"0".equalsIgnoreCase(srAccountType) && !"1".equalsIgnoreCase(srAccountType)
						&& !"2".equalsIgnoreCase(srAccountType)) {

					srAccountType = "1";
				}
			}
			jGenerator.writeString(srAccountType);

			// Category reports refresh their category columns before the column list is built.
			if (isCategoryReport == 1) {
				CommonUtil.insertDeleteCatCols(request, con, reportId, productId, null, null);
			}

			// Writes the columns and related flags, and sets dateColumnFilter and
			// columnDateFilterName, which the date filter step below depends on.
			String grpCol = request.getParameter("groupby");
			constructReportJColumns(con, reportId, jGenerator, userId, productId, isScreen, grpCol,
					includeAllGroupedColumns, request);
			jGenerator.writeFieldName("filters");
			jGenerator.writeStartArray();
			// Filters are written for top-level reports only; sub-reports and popups get an empty
			// array.
			if (!isSub) {
				// i numbers the filters fil0, fil1 and so on across configured, LOV and date
				// filters, so each name is unique within the array.
				int i = 0;
				if (filters != null && filters.trim().length() > 0) {

					// The -1 limit keeps empty trailing entries, so the placeholder count equals
					// the number of bound values: "a,b," gives three entries and ?,?,?.
					String[] filterNames = filters.split(",", -1);
					StringBuilder filts = new StringBuilder();
					for (int f = 0; f < filterNames.length; f++) {
						if (f > 0)
							filts.append(',');
						filts.append('?');
					}
					ps = con.prepareStatement(
							"select lower(SRF_NAME) SRF_NAME ,SRF_FILTER_ID,SRF_CAPTION,SRF_TYPE"
									+ ",SRF_AJAX_ID, SRF_STORED_AJAX_ID,SRF_OPTION,SRF_VALUE,SRF_ISMANDATORY,ifnull(SRF_DEPENDENT_FILTER,' ') SRF_DEPENDENT_FILTER from sr_filter_list where "
									+ "srf_name in (" + filts + ")  " + " order by SRF_SNO asc");
					for (int f = 0; f < filterNames.length; f++) {
						ps.setString(f + 1, filterNames[f]);
					}
					rs = ps.executeQuery();
					while (rs.next()) {
						String filType = rs.getString("SRF_TYPE");
						jGenerator.writeStartObject();
						jGenerator.writeFieldName("zname"); // to differentiate name and id
						jGenerator.writeString(rs.getString("SRF_FILTER_ID"));
						jGenerator.writeFieldName("filtername");
						jGenerator.writeString(rs.getString("SRF_NAME"));
						jGenerator.writeFieldName("show");
						jGenerator.writeBoolean(true);
						jGenerator.writeFieldName("name");
						jGenerator.writeString("fil" + i);
						jGenerator.writeFieldName("title");
						jGenerator.writeString(rs.getString("SRF_CAPTION"));
						jGenerator.writeFieldName("type");
						jGenerator.writeString(filType);
						// Ajax filters load their options later, so both option arrays are written
						// empty.
						if ("AJAX".equalsIgnoreCase(filType) || "MULTIAJAX".equalsIgnoreCase(filType)) {
							jGenerator.writeFieldName("options");
							jGenerator.writeStartArray();
							jGenerator.writeEndArray();

							jGenerator.writeFieldName("defaultValues");
							jGenerator.writeStartArray();
							jGenerator.writeEndArray();
						} else if ("SELECT".equalsIgnoreCase(filType) || "MULTISELECT".equalsIgnoreCase(filType)
								|| "MULTIAJAXSELECT".equalsIgnoreCase(filType)
								|| "AJAXSELECT".equalsIgnoreCase(filType)) {
							// SRF_OPTION holds text:id pairs separated by ';'. Every pair becomes
							// an option, and pairs whose id occurs as a substring of SRF_VALUE
							// also become defaults. With Yes:1;No:0 and value 1, both are options
							// and only Yes is a default.
							String filOpt = rs.getString("SRF_OPTION");
							String filVals = rs.getString("SRF_VALUE");

							jGenerator.writeFieldName("options");
							jGenerator.writeStartArray();
							if (filOpt != null && filOpt.length() > 0) {
								String filOptArry[] = filOpt.split(";");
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
							jGenerator.writeFieldName("defaultValues");
							jGenerator.writeStartArray();
							if (filOpt != null && filOpt.length() > 0) {
								String filOptArry[] = filOpt.split(";");
								for (int x = 0; x < filOptArry.length; x++) {

									String filOptList[] = filOptArry[x].split(":");
									if (filVals == null || filVals.indexOf(filOptList[1]) <= -1)
										continue;
									jGenerator.writeStartObject();
									jGenerator.writeFieldName("id");
									jGenerator.writeString(filOptList[1]);
									jGenerator.writeFieldName("text");
									jGenerator.writeString(filOptList[0]);
									jGenerator.writeEndObject();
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
						jGenerator.writeString(rs.getString("SRF_ISMANDATORY"));

						jGenerator.writeFieldName("dependent");
						jGenerator.writeString(rs.getString("SRF_DEPENDENT_FILTER"));
						jGenerator.writeEndObject();
						i++;
					}
					rs.close();
					rs = null;
					ps.close();
					ps = null;

				}
				// LOV filters cover columns that are included for the user, whose user LOV flag
				// (or base IS_LOV when there is none) is 1, and that name a LOV table, field and
				// key field. Each one starts hidden and points its serverpath back at
				// processajaxlov, with the report, column and product as params.
				String ftype = "MULTIAJAX"; // default lov filter type
				ps = con.prepareStatement(
						"SELECT IFNULL(ARM_EN_VALUE,COL_TITLE) COL_TITLE, COL_DEFAULT_TITLE,"
								+ "IFNULL(LOV_TABNAME,'0') LOV_TABLE_NAME, LOV_CAPTION,  IFNULL(LOV_REL_KEYFIELD,' ') LOV_REL_KEYFIELD, "
								+ " IFNULL(IS_LOV_MANDATORY,0) IS_MANDATORY, AJAX_FILTER_TYPE FILTERTYPE FROM SR_REPORT_FIELD RF "
								+ " LEFT JOIN APPL_RESOURCE_MASTER "
								+ " ON COL_TITLE = ARM_LABEL_KEY LEFT JOIN SR_LOV_CONFIG DC   "
								+ " ON RF.REPORT_ID = DC.SLC_REPORT_ID "
								+ " AND  RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND  RF.COL_DEFAULT_TITLE= DC.SLC_COLUMN "
								+ "AND   SLC_LOGIN_ID=? "
								+ " LEFT JOIN SR_REPORT_DISP_CONFIG RD ON RF.REPORT_ID = RD.REPORT_ID AND "
								+ " RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND "
								+ " lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND "
								+ " LOGIN_ID=? " + " where  rf.REPORT_ID=" + reportId + " and "
								+ " rf.RETAIL_OUTLET_ID = " + productId + " and	"
								+ " IFNULL(SLC_LOV,IFNULL(IS_LOV,0)) = 1  AND "
								+ " IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND "
								+ " IFNULL(LOV_TABNAME,'0') <>'0'  AND "
								+ " IFNULL(LOV_TABNAME,' ') <> ' '  AND "
								+ " IFNULL(LOV_FLDNAME,'0') <>'0'  AND "
								+ " IFNULL(LOV_FLDNAME,' ') <> ' '  AND "
								+ " IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND "
								+ " IFNULL(LOV_KEYFIELD,' ') <> ' '	 ORDER BY RF.COL_POSITION, COL_TITLE DESC");
				ps.setString(1, sqlUserId);
				ps.setString(2, sqlUserId);
				rs = ps.executeQuery();

				while (rs.next()) {
					jGenerator.writeStartObject();

					// LOV_CAPTION is preferred as the title; a blank caption falls back to the
					// column title.
					String lovName = rs.getString(4);
					if (lovName == null || lovName.trim().length() <= 0)
						lovName = rs.getString(1);
					jGenerator.writeStringField("zname", rs.getString(2));
					jGenerator.writeFieldName("filtername");
					// The _DYNCATLOV suffix is removed from filtername only; zname and the
					// column_name param keep the full default title.
					jGenerator.writeString(rs.getString(2).replace("_DYNCATLOV", ""));
					jGenerator.writeBooleanField("show", false);
					jGenerator.writeStringField("name", "fil" + i);
					jGenerator.writeStringField("title", lovName.replaceAll("\"", ""));
					LOGGER.info("Inside Filters list::::::::::::::::" + rs.getString(7));
					LOGGER.info("Inside Filters list::::::::::::::::" + rs.getString("FILTERTYPE"));
					// A blank AJAX_FILTER_TYPE falls back to MULTIAJAX.
					if (rs.getString(7) == null || rs.getString(7).trim().length() == 0) {
						jGenerator.writeStringField("type", ftype);
					} else {
						jGenerator.writeStringField("type", rs.getString(7));
					}
					jGenerator.writeArrayFieldStart("defaultValues");
					jGenerator.writeEndArray();
					jGenerator.writeStringField("qryId", "");
					jGenerator.writeStringField("serverpath", "/reportsApi/" + reportId + "/processajaxlov");
					jGenerator.writeObjectFieldStart("param");
					jGenerator.writeNumberField("repid", reportId);
					jGenerator.writeStringField("column_name", rs.getString(2));
					jGenerator.writeNumberField("productId", productId);
					jGenerator.writeEndObject();
					jGenerator.writeStringField("mandatory", rs.getString(6));

					// lov_dependent is empty when LOV_REL_KEYFIELD is null or contains ##. A value
					// with @ or # is rewritten so its column references use default titles. Any
					// other value is sent unchanged.
					String lovDep = rs.getString("LOV_REL_KEYFIELD");
					if (lovDep == null || lovDep.indexOf("##") > -1)
						lovDep = "";
					else if (lovDep.indexOf('@') >= 0 || lovDep.indexOf('#') >= 0)
						lovDep = replaceSqlColByDefaultTitle(con, reportId, productId, lovDep);
					jGenerator.writeStringField("lov_dependent", lovDep);
					jGenerator.writeEndObject();
					i++;
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;

				// The date filter name comes from the last FILTER_LIST entry that
				// checkDataFilterTypes accepts. If there is none, the report's DATE_FILTER gives
				// "datefilter" with baseDateFilterName as caption. If that is blank too, the date
				// column found by constructReportJColumns is used.
				String filterName = null;
				if (filters != null && filters.trim().length() > 0) {
					String[] filList = filters.split(",");
					for (int filI = 0; filI < filList.length; filI++) {
						if (CommonUtil.checkDataFilterTypes(filList[filI].trim()))
							filterName = filList[filI].trim();
					}
				}
				String filterCaption = null;

				if (filterName == null) {
					if (dateFilter != null && dateFilter.trim().length() > 0) {
						filterName = "datefilter";
						filterCaption = baseDateFilterName;
					} else if (dateColumnFilter != null && dateColumnFilter.trim().length() > 0) {
						filterName = dateColumnFilter;
						filterCaption = columnDateFilterName;
					}
				} else {
					// A filter taken from FILTER_LIST uses the date column's caption, which may be
					// empty and then becomes Date range below.
					filterCaption = columnDateFilterName;
				}

				if (filterCaption == null || filterCaption.trim().length() <= 0)
					filterCaption = "Date range";

				LOGGER.info(" dateFilter :::: " + dateFilter + " filterName ::: " + filterName + " filterCaption "
						+ filterCaption);
				// The date filter is shown, mandatory and typed DATE; its zname is the report's
				// DATE_FILTER value.
				if (filterName != null) {
					jGenerator.writeStartObject();
					jGenerator.writeFieldName("zname"); // to differentiate name and id
					jGenerator.writeString(dateFilter);
					jGenerator.writeFieldName("filtername");
					jGenerator.writeString(filterName);
					jGenerator.writeFieldName("show");
					jGenerator.writeBoolean(true);

					jGenerator.writeFieldName("name");
					jGenerator.writeString("fil" + i);
					jGenerator.writeFieldName("title");
					jGenerator.writeString(filterCaption);
					jGenerator.writeFieldName("type");
					jGenerator.writeString("DATE");
					jGenerator.writeFieldName("mandatory");
					jGenerator.writeString("1");
					jGenerator.writeEndObject();
				}
			}
			jGenerator.writeEndArray();
			// Area filter options are added when FILTER_LIST contains the exact entry areafilter.
			// Entries are not trimmed here, so " areafilter" with a leading space does not match.
			if (filters != null) {
				Set<String> filterSet = new HashSet<String>(Arrays.asList(filters.split(",")));
				if (filterSet.contains("areafilter")) {
					ConstructAreaFilterOptions(con, jGenerator);
				}
			}
			// Email is enabled only when the EMAIL_STATUS property reads ACTIVE in any case; a
			// missing row leaves it at INACTIVE.
			String isMailActive = "INACTIVE";
			LOGGER.log(Level.INFO, "True books Prefix for Email ststua::::", tbDbPrefix);
			rs = DatabaseUtil.getResultSet(con,
					"SELECT ifnull(PROP_VALUE,'INACTIVE') FROM " + tbDbPrefix
							+ "project_properties where PROP_NAME='EMAIL_STATUS'");
			if (rs.next())
				isMailActive = rs.getString(1);
			if ("ACTIVE".equalsIgnoreCase(isMailActive))
				jGenerator.writeBooleanField("enableEmail", true);
			else
				jGenerator.writeBooleanField("enableEmail", false);

			rs.close();
			rs = null;

			// User-level email flags; a user missing from VIEW_SR_USERS gets false for both.
			ps = con.prepareStatement("SELECT EMAILSCHEDULE,SENDMAIL FROM VIEW_SR_USERS WHERE NAME=?");
			ps.setString(1, sqlUserId);
			rs = ps.executeQuery();
			if (rs.next()) {
				jGenerator.writeBooleanField("emailSchedule", rs.getBoolean(1));
				jGenerator.writeBooleanField("mailSend", rs.getBoolean(2));
			} else {
				jGenerator.writeBooleanField("emailSchedule", false);
				jGenerator.writeBooleanField("mailSend", false);
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// Saved filters are written as a field of this object, and hasFilter records whether
			// any exist.
			hasFilter = getSavedFilters(con, reportId, jGenerator, productId);
			// -1 is sent when the MAX_EXPORT_ROWS row is missing or its value is null.
			int rowCount = -1;
			LOGGER.log(Level.INFO, "True books Prefix for MAx export rows::::", tbDbPrefix);
			rs = DatabaseUtil
					.getResultSet(con,
							"select ifnull(PROP_VALUE,'-1') from " + tbDbPrefix
									+ "project_properties where PROP_NAME = 'MAX_EXPORT_ROWS'");
			if (rs.next())
				rowCount = rs.getInt(1);
			rs.close();
			rs = null;
			jGenerator.writeNumberField("maxExportCount", rowCount);

			jGenerator.writeBooleanField("hasFilter", hasFilter);

			jGenerator.writeStringField("status", "success");
			// Buttons are the last field before the object closes.
			constructButtonJson(con, jGenerator, reportId, productId);

			jGenerator.writeEndObject();
		} catch (SmartReportException e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception :: ", e);
			throw new SmartReportException("Exception while construction the reports");
		} finally {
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
				LOGGER.log(Level.INFO, " Unable to close Statement :: ", e);
			}
		}
	}



    /**
     * Writes the "buttons" array. When the access view exists, each enabled top-level button (base
     * id 0) the user may use becomes an object. A grouped button (grpStatus 1) lists its enabled
     * sub-buttons in buttonValues; an ungrouped one lists only itself. Without the view the array
     * is empty, and null names or captions become empty strings.
     */
    private void constructButtonJson(Connection con, JsonGenerator jGenerator, int reportId, int productId)
            throws SmartReportException, SQLException {
        ResultSet rs = null;
        ResultSet rs1 = null;
        PreparedStatement btnStmt = null;
        PreparedStatement subBtnStmt = null;
        try {
            jGenerator.writeArrayFieldStart("buttons");
            if (isSmartReportButtonViewExists(con)) {
                String tempId = userId;
                // Service logins look up button access under the fixed id impengg instead of their
                // own login id.
                if (isServiceUserLogin) {
                    tempId = "impengg";
                }
                String btnQuery = "SELECT SRB_BTN_ID btnId,SRB_BTN_NAME btnName,SRB_BTN_VALUE btnValue,SRB_GRP_BTN_STATUS grpStatus,SRB_BASEGRP_BTN_ID baseBtnId "
                        + "FROM SR_REPORT_BUTTONS a INNER JOIN VIEW_SRBUTTON_ACCESS_CONFIG b on SRB_BTN_ID = BTN_ID AND SRB_REPORT_ID=REPORT_ID AND a.RETAIL_OUTLET_ID = b.RETAIL_OUTLET_ID "
                        + "WHERE SRB_REPORT_ID=? AND a.RETAIL_OUTLET_ID = ? AND USER_ID=? AND SRB_BASEGRP_BTN_ID =0 AND IS_ENABLED=1 ORDER BY SRB_BTN_ID";

                btnStmt = con.prepareStatement(btnQuery);
                btnStmt.setInt(1, reportId);
                btnStmt.setInt(2, productId);
                btnStmt.setString(3, tempId);
                rs = btnStmt.executeQuery();
                while (rs.next()) {
                    jGenerator.writeStartObject();
                    int btnId = rs.getInt("btnId");
                    int grpStatus = rs.getInt("grpStatus");
                    rs.getInt("baseBtnId");
                    jGenerator.writeNumberField("isGrouped", grpStatus);
                    String btnCaption = rs.getString("btnValue");
                    btnCaption = btnCaption == null ? "" : btnCaption;
                    jGenerator.writeStringField("buttonCaption", btnCaption);
                    jGenerator.writeArrayFieldStart("buttonValues");
                    if (grpStatus == 1) {

                        String subBtnQuery = "SELECT SRB_BTN_ID btnId,SRB_BTN_NAME btnName,SRB_BTN_VALUE btnValue "
                                + "FROM SR_REPORT_BUTTONS a INNER JOIN VIEW_SRBUTTON_ACCESS_CONFIG b on SRB_BTN_ID = BTN_ID AND SRB_REPORT_ID=REPORT_ID AND a.RETAIL_OUTLET_ID = b.RETAIL_OUTLET_ID "
                                + "where SRB_REPORT_ID=? AND a.RETAIL_OUTLET_ID = ? AND SRB_BASEGRP_BTN_ID=? AND USER_ID=?  AND IS_ENABLED=1 ORDER BY SRB_BTN_ID";
                        // The sub-button statement is prepared per grouped button and closed
                        // before the next top-level row, so one sub-query is open at a time.
                        subBtnStmt = con.prepareStatement(subBtnQuery);
                        subBtnStmt.setInt(1, reportId);
                        subBtnStmt.setInt(2, productId);
                        subBtnStmt.setInt(3, btnId);
                        subBtnStmt.setString(4, tempId);
                        rs1 = subBtnStmt.executeQuery();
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
                        subBtnStmt.close();
                        subBtnStmt = null;
                    } else {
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
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            // Close failures here are also rethrown as SmartReportException.
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, " Exception :: ", e);
                    throw new SmartReportException(e.getMessage());
                }
            }
            if (rs1 != null) {
                try {
                    rs1.close();
                    rs1 = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, " Exception :: ", e);
                    throw new SmartReportException(e.getMessage());
                }
            }
            if (subBtnStmt != null) {
                try {
                    subBtnStmt.close();
                    subBtnStmt = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, " Exception :: ", e);
                    throw new SmartReportException(e.getMessage());
                }
            }
            if (btnStmt != null) {
                try {
                    btnStmt.close();
                    btnStmt = null;
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, " Exception :: ", e);
                    throw new SmartReportException(e.getMessage());
                }
            }
        }
    }

    /*
     * method to replace dynamic default titles with it corresponding value in the
     * LOV condition
     */
    private String replaceSqlColByDefaultTitle(Connection con, int reportId, int productId, String lovDep) {
        // Rewrites a LOV dependency string of #-separated segments. Segments of the form
        // name@column get their column part replaced by CommonUtil.getDefaultTitle, and other
        // segments are copied; a@col1#b becomes a@T1#b when col1 maps to T1. A segment whose
        // lookup yields null, or whose column part is blank, contributes no text, and an exception
        // makes the whole result a single space.
        StringBuilder lovConditions = new StringBuilder();
        lovConditions.setLength(0);
        try {
            // split lov condition by #
            String[] condition = lovDep.split("#");
            int len = condition.length;
            for (int i = 0; i < len; i++) {
                String tempRow = condition[i];
                if (lovConditions.length() > 0) {
                    lovConditions.append('#');
                }
                if (tempRow.indexOf('@') >= 0) {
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
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            lovConditions.setLength(0);
            lovConditions.append(" ");
        }
        return lovConditions.toString();
    }

    /**
     * Writes the user's saved filters for the report and outlet as a "savedFilters" array field,
     * so the caller must already have an object open. Returns true when at least one row was
     * written.
     */
    private boolean getSavedFilters(Connection con, int reportId, JsonGenerator jGenerator, int productId)
            throws SmartReportException, SQLException {
        ResultSet rs = null;
        PreparedStatement filterStmt = null;
        boolean hasFilter = false;
        try {
            jGenerator.writeArrayFieldStart("savedFilters");
            filterStmt = con.prepareStatement(
                    "select SRF_COLUMN_TITLE,SRF_OPERATOR,SRF_VALUE,SRF_CONNECTOR,SRF_TYPE,SRF_ID from sr_report_filter where srf_report_id = ?"
                            + " and srf_user_id = ? and retail_outlet_id = ?");
            filterStmt.setInt(1, reportId);
            filterStmt.setString(2, userId);
            filterStmt.setInt(3, productId);
            rs = filterStmt.executeQuery();
            while (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeNumberField("id", rs.getInt(6));
                jGenerator.writeStringField("colDefault", rs.getString(1));
                jGenerator.writeStringField("opr", rs.getString(2));
                jGenerator.writeStringField("value", rs.getString(3));
                jGenerator.writeStringField("connector", rs.getString(4));
                jGenerator.writeStringField("type", rs.getString(5));
                jGenerator.writeEndObject();
                hasFilter = true;
            }
            jGenerator.writeEndArray();
            rs.close();
            rs = null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException(e.getMessage());
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (filterStmt != null) {
                filterStmt.close();
                filterStmt = null;
            }
        }
        return hasFilter;
    }

    /**
     * Writes "areaFilters" with one object per area filter type, each holding its filters. For
     * filters Region, Zone and Store the dependent values are empty, Region, and Region,Zone, and
     * the list restarts for each type.
     */
    private void ConstructAreaFilterOptions(Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
        ResultSet rs = null;
        ResultSet rsadd = null;
        try {
            String depValues = "";
            jGenerator.writeFieldName("areaFilters");
            jGenerator.writeStartArray();

            rs = DatabaseUtil.getResultSet(con,
                    "SELECT FILTER_TYPE_ID ,FILTER_TYPE_NAME FROM VIEW_AREA_FILTER_TYPE ORDER BY FILTER_TYPE_ID");
            while (rs.next()) {
                jGenerator.writeStartObject();
                int filterTypeId = 0;
                filterTypeId = rs.getInt(1);
                jGenerator.writeFieldName("filterTypeName");
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeFieldName("filters");
                jGenerator.writeStartArray();
                rsadd = DatabaseUtil.getResultSet(con,
                        "SELECT FILTER_TYPE_ID ,FILTER_ID ,FILTER_NAME ,SELECTION_TYPE ,AJAX_ID ,SERVLET_PATH,SERVER_PARAM FROM VIEW_AREA_FILTER WHERE FILTER_TYPE_ID="
                                + filterTypeId + " ORDER BY FILTER_ID");

                while (rsadd.next()) {
                    jGenerator.writeStartObject();
                    jGenerator.writeFieldName("param");
                    // server params are stored as comma separated name:value pairs
                    String[] param = rsadd.getString(7).split(",");
                    // A value of two double-quote characters is sent as an empty string rather
                    // than as the quotes themselves.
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
                    jGenerator.writeFieldName("filtername");
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName("zname");
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName("title");
                    jGenerator.writeString(rsadd.getString(3));
                    jGenerator.writeFieldName("type");
                    jGenerator.writeString(rsadd.getString(4));
                    jGenerator.writeFieldName("qryId");
                    jGenerator.writeString("");
                    jGenerator.writeArrayFieldStart("defaultValues");
                    jGenerator.writeEndArray();
                    jGenerator.writeFieldName("serverpath");
                    jGenerator.writeString(rsadd.getString(6));
                    jGenerator.writeFieldName("dependent");
                    jGenerator.writeString(depValues);

                    // each filter depends on the filters listed before it in the same type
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
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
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
     * Writes the column definitions for the report grid and returns the number of non-filter
     * columns written, which is also sent as colCount. Rows come from getColumnQuery, which orders
     * grouped columns first. Along the way it collects formula columns, group columns and total
     * flags, and sets the date-column fields used by getMetaData's filter step.
     */
    public int constructReportJColumns(Connection con, int reportId, JsonGenerator jGenerator, String userId, int productId, boolean isScr, String grpCol,
            boolean includeAllGroupedColumns, HttpServletRequest request) throws SmartReportException {
        ResultSet rs = null;
        try {
            String isHavingComplexHeader = "FALSE";
            boolean isReportHavingHourlySchedule = false;
            int firstLoop = 0, firstLoop1 = 0;
            boolean isReportGrouped = false;
            boolean isFilter = false;
            int groupCount = 0;
            String needTotal = "FALSE";
            StringBuilder groupCols = new StringBuilder();
            String taxType = null;

            // get report grouped
            isReportGrouped = CommonUtil.checkIsGroupedReport(con, userId, reportId, productId);
            if (request != null)
                taxType = (String) request.getSession().getAttribute("taxType");
            LOGGER.log(Level.INFO, " Tax type constructReportJColumns :: " + taxType);

            // The column query chooses screen or tablet visibility from isScr and, for grouped
            // reports, sorts total-enabled numeric columns ahead of the others.
            rs = DatabaseUtil.getResultSet(con, getColumnQuery(userId, reportId, productId, isScr, isReportGrouped, con, taxType));
            jGenerator.writeFieldName("columns");
            jGenerator.writeStartArray();

            boolean addCols = false;
            StringBuilder columnListToBeSentInMeta = new StringBuilder();
            List<String> columnList = null;
            List<String> columnsInFormula = new ArrayList<>();
            while (rs.next()) {
                boolean addCurrentRow = false;

                isFilter = rs.getBoolean("filter");
                boolean isGrouped = rs.getBoolean("groupby");
                boolean isTotal = false;
                String defaultTitle = rs.getString("deftitle");
                String type = rs.getString("type");
                String formula_condition = rs.getString("FORMULACONDITION");
                // Formula columns are gathered per row and added to the meta list once each, in
                // first-seen order.
                columnList = new ArrayList<>();

                // fetch columns used in formula condition
                if (formula_condition != null && formula_condition.trim().length() > 0) {
                    RFWSQLUtil.getTotalFormulaColumns(columnList, formula_condition);
                }

                for (int i1 = 0; i1 < columnList.size(); i1++) {

                    // do not add same column twice
                    if (!columnsInFormula.contains(columnList.get(i1))) {
                        columnListToBeSentInMeta.append(columnList.get(i1));
                        columnListToBeSentInMeta.append(',');
                        columnsInFormula.add(columnList.get(i1));
                    }

                }

                // needTotal is set from any row with a total flag, including rows that are not
                // written below.
                if (rs.getInt("total") == 1 && CommonUtil.isHavingTotal(type)) {
                    needTotal = "TRUE";
                    isTotal = true;
                }

                // Every D or M row with a non-blank filter condition that is not a filter column
                // sets the date fields, so the last such row in query order wins, whether or not
                // it is written.
                if (("D".equalsIgnoreCase(type) || "M".equalsIgnoreCase(type)) && rs.getString("filCont").trim().length() > 0 && !isFilter) {
                    dateColumnFilter = rs.getString("filCont").toLowerCase();
                    columnDateFilterName = rs.getString("title").replaceAll("\"", "");
                }

                // A non-grouped report writes every row. In a grouped report with a groupby
                // parameter and includeAllGroupedColumns false, only grouped or total columns
                // qualify, and writing starts at the column whose default title matches groupby,
                // since addCols stays true once set. For groupby=region and rows country(g),
                // region(g), amount(total), name: country is skipped, region and amount are
                // written, name is skipped.
                if (!isReportGrouped) {
                    addCols = true;
                    addCurrentRow = true;
                } else {
                    if ((grpCol != null && grpCol.trim().length() != 0) || isGrouped) {
                        if (!includeAllGroupedColumns) {
                            if (isGrouped || isTotal) {
                                addCurrentRow = true;
                                if (grpCol != null && grpCol.trim().equalsIgnoreCase(defaultTitle)) {
                                    addCols = true;
                                }
                            } else {
                                addCurrentRow = false;
                            }
                        } else {
                            addCols = true;
                            addCurrentRow = true;
                        }
                    } else {
                        addCols = true;
                        addCurrentRow = true;
                    }
                }

                // groupCols and groupCount include every grouped column, written or not.
                if (isGrouped) {
                    groupCols.append(defaultTitle).append(',');
                    groupCount++;
                }
                if (addCols && addCurrentRow) {
                    jGenerator.writeStartObject();

                    jGenerator.writeFieldName("title");
                    jGenerator.writeString(rs.getString("title").replaceAll("\"", ""));

                    // Column 2 of the query is VISIBLE; filter columns are sent as invisible
                    // whatever that value is.
                    boolean isVisible = rs.getBoolean(2);

                    if (isVisible && !isFilter) {
                        jGenerator.writeBooleanField("visible", true);
                    } else {
                        jGenerator.writeBooleanField("visible", false);
                    }

                    // Widths below 5 are raised to 5 and then multiplied by 7: 3 becomes 35, and
                    // 20 becomes 140.
                    int width = rs.getInt("width");
                    if (width < 5) {
                        width = 5;
                    }
                    jGenerator.writeNumberField("width", width * 7);
                    // Numeric types are sent upper-cased, D and M as themselves, and anything else
                    // as T.
                    if (CommonUtil.isNumericColumns(type.toUpperCase())) {
                        jGenerator.writeStringField("type", type.toUpperCase());
                    } else if ("D".equalsIgnoreCase(type)) {
                        jGenerator.writeStringField("type", "D");
                        if (rs.getString("filCont").trim().length() > 0 && !isFilter) {
                            dateColumnFilter = rs.getString("filCont").toLowerCase();
                            LOGGER.log(Level.SEVERE, " RFW ^^^^^^^^^^^ type :: D,  filtername ::  " + dateColumnFilter);
                            columnDateFilterName = rs.getString("title").replaceAll("\"", "");
                        }
                    } else if ("M".equalsIgnoreCase(type)) {
                        jGenerator.writeStringField("type", "M");
                        if (rs.getString("filCont").trim().length() > 0 && !isFilter) {
                            dateColumnFilter = rs.getString("filCont").toLowerCase();
                            LOGGER.log(Level.SEVERE, " RFW ^^^^^^^^^^^ type :: M,  filtername :: " + dateColumnFilter);
                            columnDateFilterName = rs.getString("title").replaceAll("\"", "");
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
                    // Filter columns get position -1. The others are numbered from 0 in write
                    // order, and that count is the return value.
                    if (isFilter) {
                        jGenerator.writeStringField("position", "-1");
                    } else {
                        jGenerator.writeStringField("position", firstLoop + "");
                        firstLoop++;
                    }

                    // LINK and ELINK default to a space in the query, so they are non-null. Double
                    // quotes become ~ and line breaks are removed so each link fits in one JSON
                    // string.
                    jGenerator.writeStringField("link", rs.getString("link").replaceAll("\"", "~").replaceAll("[\n\r]", ""));
                    jGenerator.writeStringField("xlink", rs.getString("elink").replaceAll("\"", "~").replaceAll("[\n\r]", ""));
                    if (rs.getString("elink").trim().length() > 0 || rs.getString("link").trim().length() > 0)
                        jGenerator.writeStringField("isLink", "Y");
                    else
                        jGenerator.writeStringField("isLink", "N");
                    jGenerator.writeBooleanField("isHide", rs.getBoolean("hide"));
                    // SQL_COLUMN is non-null here because the query's NOT LIKE condition excludes
                    // null values.
                    String temp = rs.getString("columnsql").replaceAll("[\n\r]", "");
                    jGenerator.writeStringField("zColName", temp);

                    // When this column's SQL equals the report's DATE_FILTER, its title becomes
                    // the caption of the report-level date filter.
                    if (temp.trim().equalsIgnoreCase(dateFilter))
                        baseDateFilterName = rs.getString("title").replaceAll("\"", "");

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
            jGenerator.writeEndArray();

            jGenerator.writeBooleanField("isReportGrouped", isReportGrouped);
            jGenerator.writeNumberField("groupCount", groupCount);
            // The trailing comma added after each group column is dropped: country,region, becomes
            // country,region.
            if (groupCols.length() > 0) {
                jGenerator.writeStringField("groupCols", groupCols.substring(0, groupCols.length() - 1));
            } else {
                jGenerator.writeStringField("groupCols", "");
            }
            rs.close();
            rs = null;

            // ColumnsUsedInformula is written only when formula columns were found, again without
            // the trailing comma.
            if (columnListToBeSentInMeta != null && columnListToBeSentInMeta.toString().trim().length() > 0) {
                jGenerator.writeStringField("ColumnsUsedInformula",
                        columnListToBeSentInMeta.substring(0, columnListToBeSentInMeta.length() - 1));
            }

            // for time based reports
            rs = DatabaseUtil.getResultSet(con, "SELECT * FROM SR_REPORT_BASE SRB WHERE TIME_FILTER=1 AND FILTER_LIST LIKE '%DATETIME%' AND REPORT_ID= " + reportId
                    + "  AND RETAIL_OUTLET_ID= " + productId);
            // A base row with TIME_FILTER=1 and DATETIME in FILTER_LIST marks the report as having
            // hourly scheduling.
            if (rs.next()) {
                isReportHavingHourlySchedule = true;
            }
            rs.close();
            rs = null;
            jGenerator.writeBooleanField("isReportHavingHourlySchedule", isReportHavingHourlySchedule);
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




    /**
     * Runs a list query and writes {"data":[{reportId,reportName,url},...],"status":"success"}.
     * For related lists each entry also carries isAdmin and createdUser, so those queries must
     * return a createdBy column.
     */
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

    /**
     * Adds reportId from the body to the user's favourites for the outlet. It writes INVALID_PARA
     * when reportId is missing, NOT_BASE_REPORT on database type 2 when the report is not on the
     * user's menus, RECORD_EXISTS when it is already a favourite, and a success message after the
     * insert. A non-numeric id fails with the message report Id should be numeric.
     */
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
                    "select count(*) from SR_USER_FAVRPTS where LOGIN_ID='" + escapeLiteral(userId) + "' " + "and REPORT_ID=" + repId
                            + " and retail_outlet_id = " + productId);
            if (rs.next()) {
                count = rs.getInt(1);
                // The count cursor is closed before the insert helper runs and nulled so the later
                // close steps skip it.
                if (count == 0) {
                    rs.close();
                    rs = null;
                    CommonUtil.addFavoritReport(repId, productId, userId, con);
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

    /**
     * True when the user's role menus (for ROLE users) or user menus contain the report, judged by
     * a non-zero row count; no row or a count of 0 gives false.
     */
    private boolean checkBaseReport(int repId, String userType, Connection con) throws SmartReportException {
        ResultSet rs = null;
        Boolean isBaseRpt = false;
        try {
            String query;
            if (userType != null && "ROLE".equalsIgnoreCase(userType)) {
                query = "select count(*) from wr_role_menus wr inner join view_sr_users rem"
                        + " on wr.UserID=rem.roleId where Reportid= '" + repId + "' and rem.name= '" + escapeLiteral(userId) + "'";

            } else {
                query = "select count(*) from wr_user_menus wr inner join view_sr_users rem"
                        + " on wr.UserID=rem.id where Reportid= '" + repId + "' and rem.name= '" + escapeLiteral(userId) + "'";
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

    /**
     * Links the reports in the body's data list to reportId through CommonUtil; a missing list
     * writes INVALID_PARA.
     */
    private void addRelatedReport(int reportId, Connection con, HttpServletResponse response, Map requestBody)
            throws SmartReportException {
        try {

            List relreports = (ArrayList) requestBody.get("data");
            if (relreports != null) {
                CommonUtil.addRelatedReport(reportId, con, response, relreports);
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

    /**
     * Builds an INSERT ... SELECT that creates SR_LOV_CONFIG rows, copying IS_LOV (0 when null),
     * for each LOV-capable column of the report and outlet that has no row for this user yet
     * (DC1.SLC_COLUMN IS NULL). Category-code columns are excluded; with ESCAPE '|' the pattern
     * %MCD|_CAT% matches a literal MCD_CAT rather than MCD followed by any character and CAT.
     */
    private String getSettingLovInserQry(String userId, int reportId, int reatailId) {
        String lovInsert = "INSERT INTO SR_LOV_CONFIG("
                + " SLC_REPORT_ID, SLC_LOGIN_ID, SLC_COLUMN, SLC_LOV, RETAIL_OUTLET_ID ) "
                + " SELECT  " + reportId + ",'" + escapeLiteral(userId) + "',COL_DEFAULT_TITLE,"
                + "IFNULL(IS_LOV,0)," + reatailId + " FROM SR_REPORT_FIELD RF " + " LEFT JOIN SR_REPORT_DISP_CONFIG DC  "
                + " ON RF.REPORT_ID = DC.REPORT_ID AND RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND  "
                + "lower(RF.COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND  "
                + " LOGIN_ID='" + escapeLiteral(userId) + "'" + " LEFT JOIN SR_LOV_CONFIG DC1 "
                + " ON RF.REPORT_ID = DC1.SLC_REPORT_ID AND RF.RETAIL_OUTLET_ID = DC1.RETAIL_OUTLET_ID AND RF.REPORT_ID="
                + reportId + " " + " AND RF.COL_DEFAULT_TITLE= DC1.SLC_COLUMN AND "
                + "RF.RETAIL_OUTLET_ID= " + reatailId
                + " AND  SLC_LOGIN_ID='" + escapeLiteral(userId) + "' "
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

    /**
     * Builds an INSERT ... SELECT that creates the user's SR_REPORT_DISP_CONFIG rows from base
     * field defaults for columns lacking one. Hide flags become show flags: IS_SCREEN_HIDE = 1
     * stores COL_SCREEN_VISIBLE 0 and any other value 1, and IS_REMOVED = 1 stores COL_ADD 0.
     * Hidden, filter, unselected and category columns are left out, except default titles
     * containing GRP_CAT.
     */
    private String getSettingsInsertQry(String userId, int reportId, int reatailId) {
        String qry = "insert into sr_report_disp_config( "
                + "REPORT_ID, LOGIN_ID, COL_NAME, COL_POSITION, COL_ADD, COL_SCREEN_VISIBLE, "
                + "COL_TABLET_VISIBLE, COL_MOBILE_VISIBLE, COL_ORDERBY_ENABLED, COL_ORDERBY_TYPE,  "
                + "COL_GROUPBY_ENABLED, COL_WIDTH, COL_EXPORT_ENABLED, RETAIL_OUTLET_ID)  "
                + " SELECT  RF.REPORT_ID, '"
                + escapeLiteral(userId) + "'," + " COL_DEFAULT_TITLE,"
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
                + " DC.LOGIN_ID='" + escapeLiteral(userId) + "'  WHERE "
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

    /**
     * Builds the grid column query. VISIBLE is 0 for hidden columns and 1 for grouped columns;
     * otherwise it is the user's screen or tablet setting, falling back to the base hide flag,
     * with isScr choosing screen or tablet. Rows are ordered grouped first, then by user or base
     * position and title, which is lower-cased on database type 1.
     */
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
                + " AND lower(RF.COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND LOGIN_ID='" + escapeLiteral(userId) + "'"
                + " WHERE RF.REPORT_ID=" + reportId + " "
                + " AND " + CommonUtil.getTaxQuery(taxType) + "COL_SELECTED = 1 "
                + " AND RF.IS_COL_NEED = 1 AND RF.RETAIL_OUTLET_ID = " + retailId
                + " AND IFNULL(COL_ADD,CASE WHEN IFNULL(IS_REMOVED,0)=0 THEN 1 ELSE 0 END)  <> 0 "
                + " AND SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%'";
        // RFWSQLUtil appends a condition that removes category-code columns; it receives the query
        // built so far.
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

    /**
     * Builds the settings-screen column query: each flag takes the user's SR_REPORT_DISP_CONFIG
     * value when present and otherwise the inverted base hide flag. Columns whose SQL contains
     * DUMMY are reported as not exportable and print-hidden, and names ending in MCD_CAT_NAME are
     * not editable. TITLETORESET is the English label of the default title, or the default title
     * itself.
     */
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
                + " lower(COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND DC.LOGIN_ID='" + escapeLiteral(userId) + "'"
                + " WHERE 1=1 AND " + CommonUtil.getTaxQuery(taxType) + " RF.REPORT_ID= " + reportId + " AND "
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


    /**
     * Lists the report's LOV-capable columns with caption (resource label first), default title,
     * SQL column and selected flag, where the user's SLC_LOV overrides IS_LOV; ordered like the
     * display settings.
     */
    private String getLOVQuery(String userId,int reportId,int retailId, String taxType){
        String query=" SELECT  IFNULL(ARM_EN_VALUE,LOV_CAPTION), COL_DEFAULT_TITLE,SQL_COLUMN, IFNULL(SLC_LOV,IFNULL(IS_LOV,0))  FROM SR_REPORT_FIELD RF   LEFT JOIN "+
            baseDb+"APPL_RESOURCE_MASTER "+" ON COL_TITLE = ARM_LABEL_KEY  "+ //NOI18N
            " LEFT JOIN SR_REPORT_DISP_CONFIG RD ON RF.REPORT_ID = RD.REPORT_ID AND "+ //NOI18N
            " RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND "+ //NOI18N
            " lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND " + //NOI18N
            " LOGIN_ID='"+escapeLiteral(userId)+"' "+ //NOI18N
            " LEFT JOIN SR_LOV_CONFIG DC   "+ //NOI18N
            " ON RF.REPORT_ID = DC.SLC_REPORT_ID AND "+ //NOI18N
            " RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND "+ //NOI18N
            " RF.REPORT_ID="+reportId+" AND " + //NOI18N
            " RF.COL_DEFAULT_TITLE= DC.SLC_COLUMN AND RF.IS_COL_NEED = 1 AND  "+ //NOI18N
            " RF.RETAIL_OUTLET_ID= "+ retailId+" AND " + //NOI18N
            " SLC_LOGIN_ID='"+escapeLiteral(userId)+"'  "+ //NOI18N
            " WHERE  RF.REPORT_ID="+reportId+" AND "+ // NOI18N
            CommonUtil.getTaxQuery(taxType)+
            " IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND " + // NOI18N
            " IFNULL(LOV_TABNAME,'0') <>'0' AND "+ //NOI18N
            " IFNULL(LOV_TABNAME,' ') <> ' '  AND " + //NOI18N
            " (SQL_COLUMN NOT LIKE '%MID_CAT%' AND SQL_COLUMN NOT LIKE '%MCD|_CAT%' ESCAPE '|')  AND " + //NOI18N
            " IFNULL(IS_PROCEDURE_DELETE,0) <> 1 ORDER BY IFNULL(RD.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE DESC"; //NOI18N
        return query;
    }

    /**
     * Stores the frozen column position for the user. getHeaderInsert first creates the user's
     * settings row when it is missing, so the UPDATE has a row to change. Both run in one
     * transaction, which is committed after the success text is written. A non-numeric position
     * rolls back and rethrows NumberFormatException, which responsePutRequest rewraps with the
     * generic message.
     */
    private void addRemoveFreeze( int reportId, Connection con, HttpServletResponse response, Map requestBody,int productId) throws SmartReportException {
        try{
            String str = (String) requestBody.get("position");
            if(str == null){
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                return;
            }
            con.setAutoCommit(false);
            int position = Integer.parseInt(str);
            String query = getHeaderInsert(reportId,productId );
            DatabaseUtil.executeQuery(con, query);
            String update = "update sr_report_settings set COL_FREEZE="+position+" where REPORT_ID= "+reportId+" and login_id = '"+String.valueOf(userId).replace("'", "''")+"' and retail_outlet_id = "+productId;
            DatabaseUtil.executeQuery(con, update);
            response.getWriter().write(getResponseMsg("column freeze saved successfully")); //NOI18N
            con.commit();
        }catch(NumberFormatException e){
            rollBackOpr(con);
            errorMessage = " position should be numeric "; //NOI18N
            throw e;
        }catch(Exception e){
            rollBackOpr(con);
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while add / remove freeze");
        }
    }
    /**
     * A templateId above 0 edits that template, using the tenant taken from the request; 0 or
     * below inserts a new template. A missing templateId writes INVALID_PARA.
     */
    private void saveTemplate(Connection con,HttpServletRequest request,HttpServletResponse response,Map requestBody) throws SmartReportException {
        try{
            if(requestBody != null){
                String str = (String) requestBody.get("templateId");
                if(str == null){
                     response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                     return;
                }
                int templateId = Integer.parseInt(str);
                if(templateId > 0 ){
                    String tenant = CommonUtil.getTenantInfo(request);
                    CommonUtil.editMailScheduleTemplete(con, response, requestBody,tenant);
                }else{
                    CommonUtil.insertMailScheduleTemplete(con ,response ,response,requestBody);
                }
            }else{
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while saving the template");
        }
    }

    /**
     * Sends the report by email, telling the mail helper whether the report is grouped for this
     * user.
     */
    private void sendemail( Connection con, HttpServletRequest request, HttpServletResponse response, Map requestBody,int reportId,int productId) throws SmartReportException{
        try{
            boolean isGrouped = CommonUtil.checkIsGroupedReport(con,userId,reportId,productId);
            CommonUtil.sendEmailReports(con, request, response, requestBody, isGrouped,productId);
        }catch(Exception e){
           LOGGER.log(Level.SEVERE, " Exception :: ", e);
           throw new SmartReportException(e.getMessage()) ;
        }
    }

    /**
     * Resolves the tenant for the schedule. In multi-tenant mode it is the Host header with :8080
     * and :7171 removed, so tenant1:8080 becomes tenant1. Otherwise it is the dsname session
     * attribute in web-reporter mode, or an empty string.
     */
    private void updateMailSchedule(Connection con,HttpServletRequest request,HttpServletResponse response,Map requestBody) throws SmartReportException {
        try{
            String tenant="";
            if(SetupConfig.IS_MULTI_TENANT_ENABLED){
                HttpServletRequest hreq = request;
                tenant = hreq.getHeader("host"); //NOI18N
                tenant = tenant.replaceAll(":8080", ""); //NOI18N
                tenant = tenant.replaceAll(":7171", ""); //NOI18N
            }else if(CommonUtil.checkWebReporter()){
                tenant =(String) request.getSession().getAttribute("dsname");
            }
            CommonUtil.updateMailSchedule(con, response, requestBody,tenant);
        }catch(SmartReportException e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw e;
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while saving the template");
        }
    }

    /**
     * Removes the favourite named by the reportId query parameter; the id is passed on as
     * received, and a missing parameter writes INVALID_PARA.
     */
    private void deleteFavReport(Connection con,HttpServletRequest request,HttpServletResponse response,int productId) throws SmartReportException{
    try{
            String repId = request.getParameter("reportId");
            if(repId != null){
                CommonUtil.deleteFavoritReport(con,repId,productId,userId);
                response.getWriter().write(getResponseMsg( "Favorite Report removed successfully")); //NOI18N
            }else{
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        }catch(SmartReportException e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw e;
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while deleting Favorite report"); //NOI18N
        }
    }

    /**
     * Unlinks the related report named by the repId parameter from reportId; a missing parameter
     * writes INVALID_PARA.
     */
    private void deleterelreport(int reportId, Connection con, HttpServletRequest request, HttpServletResponse response) throws SmartReportException{
    try{
            String relatedReportId = request.getParameter("repId");
            if(relatedReportId == null){
                 response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                 return;
            }
            CommonUtil.deleteRelatedReport(con,response,reportId,relatedReportId);
        }catch(SmartReportException e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw e;
        }catch(Exception e){
              LOGGER.log(Level.SEVERE, " Exception :: ", e);
              throw new SmartReportException("Exception while deleting related report "); //NOI18N
        }
    }

    /**
     * Writes {"repId":n} with the sequence id of the user's pivot of that name for the report and
     * outlet. It writes 0 when no pivot matches, and a null sequence id is also returned as 0.
     */
    private void checkPivotExist(int reportId, int prodId,String checkPivName,Connection con, JsonGenerator jGenerator) throws SmartReportException {
        ResultSet rs =null;
        try{
            rs = DatabaseUtil.getResultSet(con, "select ifnull(MPR_SEQ_ID,0) from med_pivot_reports  where MPR_BASE_REPORT_ID="+reportId+" and RETAIL_OUTLET_ID="+prodId+" and MPR_USER_ID='"+escapeLiteral(userId)+"' and MPR_REPORT_NAME='"+escapeLiteral(checkPivName)+"'"); //NOI18N
            jGenerator.writeStartObject();
            if(rs.next()) {
                jGenerator.writeNumberField("repId", rs.getInt(1));
            }else{
                jGenerator.writeNumberField("repId", 0);
            }
            jGenerator.writeEndObject();
            rs.close();
            rs=null;
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while pivot search");

        } finally {
            try {
                if(rs!=null){rs.close(); rs = null;}
            } catch(SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
    }

    /**
     * Lists the report and outlet's pivots that the user owns or that have MPR_ACCESS 2 and whose
     * name contains the search text, as [id,name,owner] rows. limit -1 means no limit; with limit
     * 3 the check i++ < 3 passes for i = 0, 1 and 2, so three rows are written. A non-numeric
     * limit fails with limit should be numeric.
     */
    private void processPivotList(int reportId, int prodId,HttpServletRequest request,Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
        ResultSet rs =null;
        PreparedStatement ps = null;
        try{
            int limit=-1;
            if(request.getParameter("limit")!=null) {  //NOI18N
                limit = Integer.parseInt(request.getParameter("limit")); //NOI18N
            }
            String srcStr = request.getParameter("search"); //NOI18N
            if(srcStr==null )    srcStr = ""; //NOI18N
            String query = "select MPR_SEQ_ID,MPR_REPORT_NAME,MPR_USER_ID from med_pivot_reports where MPR_BASE_REPORT_ID=? and RETAIL_OUTLET_ID=? and (MPR_USER_ID=? or MPR_ACCESS=2) and MPR_REPORT_NAME like ? ORDER BY MPR_REPORT_NAME"; //NOI18N
            ps = con.prepareStatement(query);
            ps.setInt(1, reportId);
            ps.setInt(2, prodId);
            ps.setString(3, userId);
            ps.setString(4, "%"+srcStr.trim()+"%");
            rs = ps.executeQuery();
            int i=0;
            jGenerator.writeStartObject();
            jGenerator.writeArrayFieldStart("data"); //NOI18N
            while(rs.next() && (limit==-1 || i++<limit)) {
                jGenerator.writeStartArray();
                jGenerator.writeNumber(rs.getInt(1));
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeString(rs.getString(3));
                jGenerator.writeEndArray();
            }
            jGenerator.writeEndArray();
            jGenerator.writeEndObject();
            rs.close();
            rs=null;
        }catch(NumberFormatException e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("limit should be numeric"); //NOI18N
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while processing the ajax request");
        } finally {
            if(rs!=null){rs.close(); rs = null;}
            if(ps!=null){ps.close(); ps = null;}
        }
    }
    /**
     * Deletes the user's saved filters for the report and outlet: the one named by id, else those
     * in the comma list ids, else all of them. For ids=4, 7 the statement gets in (?,?) and the
     * values 4 and 7 after trimming.
     */
    private void deleteSavedFilters( int reportId, Connection con, HttpServletRequest request, HttpServletResponse response,int productId) throws SmartReportException{
        PreparedStatement ps = null;
        try{
            String id =request.getParameter("id");
            String ids =  request.getParameter("ids");
            String filterId = " ";
            String[] filterValues = new String[0];
            if(id!= null){
                filterId = " and  srf_id = ?";
                filterValues = new String[] { id };
            }else if(ids != null){
                // one placeholder per comma separated id
                filterValues = ids.split(",");
                StringBuilder marks = new StringBuilder();
                for(int i = 0; i < filterValues.length; i++){
                    marks.append(i == 0 ? "?" : ",?");
                }
                filterId = " and  srf_id in  (  " + marks+ " ) ";
            }
            ps = con.prepareStatement("delete from sr_report_filter where srf_report_id = ? and retail_outlet_id = ? and srf_user_id = ? "+filterId);
            ps.setInt(1, reportId);
            ps.setInt(2, productId);
            ps.setString(3, userId);
            for(int i = 0; i < filterValues.length; i++){
                ps.setString(4 + i, filterValues[i].trim());
            }
            ps.executeUpdate();
            response.getWriter().write(getResponseMsg("Filters deleted successfully"));
        }catch(Exception e){
              LOGGER.log(Level.SEVERE, " Exception :: ", e);
              throw new SmartReportException(" Exception while deleting filters ");
        }finally {
            try {
                if(ps!=null){
                    ps.close();
                    ps = null;
                }
            } catch(SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close statement :: ", e);
            }
        }
    }

    /**
     * Deletes one pivot by seqid for the user. The productId parameter is read again here with its
     * own default of 5, and repname is used only in the success message.
     */
    private void deletePivotReport( int reportId, Connection con,HttpServletRequest request,HttpServletResponse response) throws SmartReportException {
        try{
            String pivName = request.getParameter("repname");
            String str = request.getParameter("seqid");
            int prodId = request.getParameter("productId") == null ? 5 : Integer.parseInt(request.getParameter("productId")); //NOI18N
            if(pivName == null || str == null){
                 response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
                 return;
            }
            int seqId = Integer.parseInt(str);
            CommonUtil.deletePivot( con, reportId,prodId, seqId,userId);
            response.getWriter().write(getResponseMsg( "Pivot "+pivName+" deleted successfully")); //NOI18N
        }catch(SmartReportException e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw e;
        }catch(NumberFormatException e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while removing the pivot report");
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while removing the pivot report");

        }

    }

    /**
     * Lists schedule templates whose name contains the search parameter as [id,name] rows,
     * honouring limit the same way as processPivotList.
     */
    private void getTemplateList(HttpServletRequest request,Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try{
            int limit=-1;
            if(request.getParameter("limit")!=null)
                limit = Integer.parseInt(request.getParameter("limit"));
            String search = request.getParameter("search");
            ps = con.prepareStatement("select sst_schedule_id,sst_templete_name from sr_schedule_templete where sst_templete_name like ?  order by sst_templete_name");
            ps.setString(1, "%"+search.trim()+"%");
            rs = ps.executeQuery();
            jGenerator.writeStartObject();
            jGenerator.writeArrayFieldStart("data"); //NOI18N
            int i=0;
            while(rs.next() && (limit==-1 || i++<limit)) {
                jGenerator.writeStartArray();
                jGenerator.writeNumber(rs.getInt(1));
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeEndArray();
            }
            jGenerator.writeEndArray();
            jGenerator.writeEndObject();
        }catch(NumberFormatException e){
             errorMessage = " limit should be numeric "; //NOI18N
             throw e;
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while processing the template list");
        }finally {
                if(rs!=null){
                    rs.close();
                    rs = null;
                }
                if(ps!=null){
                    ps.close();
                    ps = null;
                }
        }
    }

    /**
     * Delegates to CommonUtil, which writes the query JSON through the generator itself.
     */
    private void getReportQuery(HttpServletRequest resquest,JsonGenerator jGenerator)  throws SmartReportException {
        try{
            CommonUtil.getReportQuery(resquest, jGenerator);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Exception while generating Query");
        }
    }
    /**
     * Writes roles as [name,id,0] rows and active users (isActive A or ACTIVE) as
     * [fullname,email,id,0] rows; users whose email is null or blank are left out of the users
     * array.
     */
    private void getReportUserList(Connection con,JsonGenerator jGenerator) throws SmartReportException {
    ResultSet rs = null;
        try{
            jGenerator.writeStartObject();
            rs = DatabaseUtil.getResultSet(con,"select NAME,ID,0 selected from view_sr_roles order by ID "); //NOI18N
            jGenerator.writeArrayFieldStart("roles"); //NOI18N
            while(rs.next()){
                jGenerator.writeStartArray();
                jGenerator.writeString(rs.getString(1));
                jGenerator.writeString(rs.getString(2));
                jGenerator.writeString(rs.getString(3));
                jGenerator.writeEndArray();
            }
            jGenerator.writeEndArray();
            rs.close();rs = null;
            rs = DatabaseUtil.getResultSet(con,"select fullname,email,id,0 selected from view_sr_users where ( isActive = 'A' or isActive = 'ACTIVE' ) order by id"); //NOI18N
            jGenerator.writeArrayFieldStart("users"); //NOI18N
            while(rs.next()){
                String email = rs.getString(2);
                if(email !=null ) {
                    if(email.trim().length() >0 ){
                        jGenerator.writeStartArray();
                        jGenerator.writeString(rs.getString(1));
                        jGenerator.writeString(email);
                        jGenerator.writeString(rs.getString(3));
                        jGenerator.writeString(rs.getString(4));
                        jGenerator.writeEndArray();
                    }
                }
            }
            jGenerator.writeEndArray();
            rs.close();rs = null;
            jGenerator.writeEndObject();
        }catch(Exception e){
             LOGGER.log(Level.SEVERE, " Exception :: ", e);
             throw new SmartReportException("Exception while generating role,user list");
        }finally {
            try {
                if(rs!=null){
                    rs.close(); 
                    rs = null;
                }
            } catch(SQLException e) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
    }
    private void checkMailTemplate(HttpServletResponse response, String templateName, Connection con,JsonGenerator jGenerator) throws SmartReportException {
        ResultSet rs=null;
        try{
            if(templateName != null && templateName.trim().length() > 0){
                rs= DatabaseUtil.getResultSet(con, "select count(*) from sr_schedule_templete where SST_TEMPLETE_NAME='"+templateName+"'");
                jGenerator.writeStartObject();
                jGenerator.writeStringField("templateName", templateName);
                if(rs.next()) {
                    jGenerator.writeNumberField("count", rs.getInt(1));
                }else{
                    jGenerator.writeNumberField("count", 0);
                }
                jGenerator.writeEndObject();
            }else{
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,errorMessage +" ::  " , e);
            throw new SmartReportException("Exception while searching Mail template");
        } finally {
            try {
                if(rs!=null){
                    rs.close();
                    rs = null;
                }
            } catch(SQLException e) {
                 LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", e);
            }
        }
    }


	/* API to get short cut keys */
	private void getShorcutList(Connection con, JsonGenerator jGenerator, String userId ) throws SmartReportException, SQLException {
		// Writes keyboard shortcuts grouped as {type,values} objects. Groups are built from
		// consecutive rows, relying on ORDER BY SRFK_GROUP_NAME to keep each group together. Users
		// whose inventory type is not "0" do not see the Accounts group. When the user has no
		// VIEW_SR_USERS row, the keyboard array is written empty.
		ResultSet rs = null, rs1 = null;
		try {
			jGenerator.writeStartObject();
			jGenerator.writeArrayFieldStart("keyboard");

			String shortcutQuery = "select SRFK_MAP,SRFK_KEY,SRFK_DESCRIPTION,SRFK_GROUP_NAME,CASE WHEN SRFK_IS_DEFAULT = 1 THEN 0 ELSE 1 END "
         			 + "from sr_report_function_keys  ";
         	
         	if(!("0".equalsIgnoreCase(CommonUtil.getInventoryType(con,userId)))){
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
					// A default key (SRFK_IS_DEFAULT = 1) is sent as not editable; any other key
					// is editable.
					boolean isEditable   =rs.getBoolean(5);

					// Settings, mail, schedule and Downloads keys are shown only when the matching
					// permission column reads 1. xls maps to EXCEL, mail to SENDMAIL and schedule
					// to EMAILSCHEDULE; other keys such as pdf map to the column of the same name.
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

						// A new group name closes the previous group's array and object, if one is
						// open, and opens the next.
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
		// Builds the pivot spreadsheet from the body through SmartReportExport; any failure
		// becomes a SmartReportException.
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
		// Builds the grouped-report spreadsheet through SmartReportExport with the caller's
		// connection and product; any failure becomes a SmartReportException.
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
		// Replaces the user's saved filters for the report and outlet. Every row is checked and
		// batched first; only then are the old rows deleted and the batch run, and both are
		// committed together. A row with a missing field therefore writes INVALID_FILTERS before
		// anything is deleted. A missing or empty list also writes INVALID_FILTERS.
		PreparedStatement ps = null;
		try {
			String query = " insert into sr_report_filter(srf_report_id,srf_column_title,srf_operator,srf_value,srf_connector,retail_outlet_id,srf_type,srf_user_id) values (?,?,?,?,?,?,?,?)";
			ps = con.prepareStatement(query);
			List filters = (ArrayList)requestBody.get("savefilters");
			if (filters != null && !filters.isEmpty()) {
				// Autocommit goes off before the loop, so the delete and the batch form one
				// transaction.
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

	/**
	 * True when all five fields are non-null; empty strings pass.
	 */
	private boolean checkFilterParams(String title, String connector, String operator, String value, String type) {
		boolean flg = true;
		if (title == null) {
			flg = false;
		} else if (connector == null) {
			flg = false;
		} else if (operator == null) {
			flg = false;
		} else if (value == null) {
			flg = false;
		} else if (type == null) {
			flg = false;
		}
		return flg;
	}

	/* API to roll back db oprn */
	private void rollBackOpr(Connection con){
		// Null-safe rollback used on failure paths. A rollback error is logged, not thrown, so the
		// exception the caller rethrows is still the one that caused the failure.
		try {
			if (con != null) {
				con.rollback();
			}
		} catch(SQLException e){
			LOGGER.
			log(Level.INFO, " Unable to rollback :: ", e);
		}
	}

	/**
	 * Builds an INSERT ... SELECT that adds a settings row with col_freeze 0 for the user when the
	 * report base row exists and the user has none yet (srs.report_id is null). When a row is
	 * already present it inserts nothing.
	 */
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

	/**
	 * Runs one LOV query and writes each row as an array of column 1 and column 2. When there are
	 * more than two columns, a third string joins the rest with commas, so a row a, b, c, d
	 * becomes [a, b, "c,d"]. Writing stops once the running count reaches 10, and the new count is
	 * returned.
	 */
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
					// i starts at 2 and column numbers are 1-based, so i + 1 reads columns 3
					// through colCount.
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

	/**
	 * Sets MRB_SMART_ENABLED to 2 for the report and outlet. The success text is written after the
	 * try, so a failed update skips it.
	 */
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

	/**
	 * Writes version and date from the BUILD_VERSION and BUILD_DATE_TIME properties; a missing
	 * property leaves its field out.
	 */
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

	/**
	 * Writes the user's profile and export or mail permissions, where each permission column above
	 * 0 becomes true. isActive is true for ACTIVE or A in any case. A missing user row gives an
	 * empty object unless this is a service login.
	 */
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
	
	/**
	 * Checks the database catalogue for VIEW_SRBUTTON_ACCESS_CONFIG with the query for the
	 * configured database type; the type 5 query uses the lower-case name and the current schema.
	 * Any other type throws, and a query failure is logged and rethrown.
	 */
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
