/*
 * Serves the smart-report API. processRequest copies per-request values (login id, role, device
 * flags, language, product id, schema prefix) into fields, opens a connection, and dispatches on
 * the type code (1 POST, 2 READ, 3 PUT, 4 DELETE) and an operation name to handler methods. POST
 * and PUT bodies are first parsed from JSON into a Map. READ handlers stream JSON through a
 * Jackson JsonGenerator bound to the response writer, while most write handlers print short status
 * strings. Handlers depend on the fields set at dispatch, several of them static and so shared by
 * all instances and the static helpers. Failures end as a 500 with an error header, and the
 * finally block closes the generator and connection.
 */
package com.rennero.common.rfw.version2.helper;

import com.rennero.common.rfw.util.APIErrorCodes.Errors;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.util.SmartReportExport;
import com.rennero.common.rfw.util.SmartReportScheduleHelper;
import com.rennero.common.rfw.util.SmartReportUpdate;
import com.rennero.common.rfw.version2.common.SessionDefaults;
import com.rennero.common.rfw.version2.core.favourite.Favourite;
import com.rennero.common.rfw.version2.core.meta.Meta;
import com.rennero.common.rfw.version2.core.relatedReport.RelatedReport;
import com.rennero.common.rfw.version2.core.relatedReport.RelatedReportSearch;
import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.JSONUtil;
import com.rennero.raymedi.common.util.Lang;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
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

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.json.JSONObject;

/**
 *This Class is used for Smart Report API Controller
 *impliments ApiHelperInterface
 */
public class SmartReportApiHelper implements ApiHelperInterface {

  /**
   * The logger is looked up by a literal string rather than the class object, so every message
   * from this class is filed under that exact name.
   */
  private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");
  /**
   * Static, so the value is shared by all instances and by static helpers such as checkBaseReport.
   * It holds the LOGIN_ID of the most recent processRequest call and is escaped or bound into most
   * of the SQL below.
   */
  public static String       userId                      = null;

  /**
   * Reset to false on every request, then set true when USER_ROLE equals admin or hq_admin,
   * ignoring case.
   */
  public static boolean isAdmin       = false;
  /**
   * Schema prefix placed in front of APPL_RESOURCE_MASTER in getAdminQuery and getLOVQuery. It is
   * "raymedi_webpos." for a multi-tenant TRUEPOS setup and empty otherwise, so the table then
   * resolves in the connection's own schema.
   */
  public static String baseDb         = "";
  /**
   * Per-thread flag that is true only while a request from the ImpEngg role is being handled. It
   * is cleared at the start and in the finally block, so a reused container thread never starts
   * with the previous request's value. getUserPermission reads it to grant full rights when the
   * user has no VIEW_SR_USERS row.
   */
  public static final ThreadLocal<Boolean> isServiceUserLogin = ThreadLocal.withInitial(() -> false);
  /**
   * The three device flags are copied from SessionDefaults on each request and can be replaced by
   * the testMode request parameters. READ uses them to pick queryCond.
   */
  public static boolean isScreen       = false;   //if user at large screen
  public static boolean isTab          = false;   //if user at tab screen
  public static boolean isMobile       = false;   //if user at mobile screen
  /**
   * Holds the trimmed USER_ROLE, or an empty string when the role is missing or blank, so it is
   * never null after processRequest has run.
   */
  String roleId                        = null;
  /**
   * Upper-cased, trimmed product name. It keeps its earlier value when SetupConfig.PRODUCT_NAME is
   * null, and it is compared with TRUEPOS to choose baseDb.
   */
  public static String baseProduct    = "";
  /**
   * Session language preference; processRequest replaces a missing value with a single space.
   */
  public static String langPre        = null;
  String dateColumnFilter             = null;
  /**
   * Instance field, set from the SETTINGS permission check and forced true for the ImpEngg role.
   * It gates the column-name reset, the shortcut update and the admin-only sections of
   * updateReportSettings.
   */
  boolean hasAdminRights              = false;
  /**
   * Sent as the error header only when a plain exception, not a SmartReportException, reaches
   * processRequest. Handlers also assign it, but exceptions that pass through the response*
   * dispatchers arrive wrapped as SmartReportException, and that exception's own message is sent
   * instead.
   */
  String errorMessage                 = "Internal server Error";


  /**
   * Codes for the type argument of processRequest. Comparing them with the int parameter unboxes
   * the Integer constants, so the test is a plain numeric one.
   */
  private static final Integer POST         = 1;
  private static final Integer READ         = 2;
  private static final Integer PUT          = 3;
  private static final Integer DELETE       = 4;

  /**
   * Prefix for SEVERE and INFO log entries that carry a caught exception.
   */
  private static final String EXCEPTION                   = " Exception :: ";
  private static final String LABEL_LIMIT                 = "limit";
  private static final String LABEL_WIDTH                 = "width";
  private static final String LABEL_DEFAULT_VALUE         = "defaultValues";
  private static final String LABEL_TITLE                 = "title";
  private static final String LABEL_FILNAME               = "filtername";
  private static final String LABEL_SUCCESS               = "success";
  private static final String LABEL_REPORTID              = "reportId";
  private static final String LABEL_REPORTNAME            = "reportName";
  private static final String LABEL_RS_EXCEPTION          = " Unable to close ResultSet :: ";
  private static final String LABEL_COL_NAME              = "colName";
  private static final String LABEL_INTERNAL_ERROR        = "Internal Server Error";
  /**
   * Field name of the status flag in JSON replies built by getResponseMsg, readRequestBody and the
   * GET handlers.
   */
  private static final String LABEL_STATUS                = "status";
  /**
   * Used both as the JSON status value "error" and as the name of the HTTP header set in the catch
   * blocks of processRequest.
   */
  private static final String LABEL_ERROR                 = "error";

  /**
   * Receives the lower-cased column title of each saved filter read by getSavedFilters. This class
   * only appends to it, so repeated calls on one instance accumulate entries.
   */
  public List<String> savedFiltersList = new ArrayList<>();

  String DEVICE_TYPE                  ="isMobile";
  /**
   * Static visibility condition, set only for READ requests. It checks mobile first, then tab,
   * then falls back to screen; for other request types it keeps whatever the last READ left.
   */
  public static String queryCond       ;
  /**
   * Built fresh in each processRequest call and handed to Meta, Favourite and the settings
   * readers. getLOVQuery reads its device flags directly, so the testMode overrides do not reach
   * the LOV filter.
   */
  public SessionDefaults sessionDefault;


  /**
   * This overload has no body, so a call that omits the report id and type writes nothing to the
   * response.
   */
  @Override
  public void processRequest(HttpServletRequest request, HttpServletResponse response) {

  }

  /**
   * This methods is used to identify the request.
   * @param reportId
   * @param request
   * @param response
   * @param type
   * @param oprType
   */

  @Override
  public synchronized void processRequest(int reportId, HttpServletRequest request, HttpServletResponse response, int type, String oprType) {
    // Resources are declared outside the try so the finally block can close them. rs is never
    // assigned in this method, so only the generator and the connection are actually closed.
    JsonGenerator jGenerator    = null;
    Connection con              = null;
    ResultSet rs                = null;
    int productId = 5;

    // Created before the try, from the request, so handlers can read device and default settings
    // from the sessionDefault field.
    sessionDefault          = new SessionDefaults(request);
    try {
      // Cleared first so a true left behind on a reused thread cannot mark this request as a
      // service login.
      isServiceUserLogin.set(false);
      // May be null when the session has no LOGIN_ID; the value is then passed as is into the
      // queries and comparisons below.
      userId                = (String) request.getSession().getAttribute("LOGIN_ID");
      // Connection obtained for this request; the finally block closes it whatever path the
      // request takes.
      con                   = CommonUtil.getConnection(request);
      String taxType = (String) request.getSession().getAttribute("taxType");
      // A missing tax type is filled with the default and stored back in the session, because
      // updateReportSettings, getReportSettings and getColumnPosition read it from the session,
      // not from this local.
      if(taxType == null) {
        taxType = CommonUtil.getDefaultTaxType();
        request.getSession().setAttribute("taxType", taxType);
      }
      // baseProduct changes only when PRODUCT_NAME is set, so otherwise the value from an earlier
      // request (or the empty initial value) is used.
      if(SetupConfig.PRODUCT_NAME != null) {
        baseProduct = SetupConfig.PRODUCT_NAME.trim().toUpperCase();
      }

      LOGGER.log(Level.INFO, "User Id :: " + userId);
      // Cleared before the check so that, if validateUserPermission throws, a true left by an
      // earlier request on this instance does not survive.
      hasAdminRights = false;
      hasAdminRights = CommonUtil.validateUserPermission(con, userId, "SETTINGS");
      String userRole =(String) request.getSession().getAttribute("USER_ROLE");
      // Reset first so a previous admin request on a shared static field does not leave the flag
      // set for this user.
      isAdmin = false;
      if ("admin".equalsIgnoreCase(userRole)||"hq_admin".equalsIgnoreCase(userRole)) {
        isAdmin =true;
      }
      //Setting the User's Device Id
      isScreen              = sessionDefault.getIsScreen();
      // Device flags come from the session defaults before any test override is applied.
      isMobile              = sessionDefault.getIsMobile();
      isTab                 = sessionDefault.getIsTab();

      // With testMode=true each flag comes from its parameter, and a missing parameter parses as
      // false. Example: testMode=true&isTab=true gives isTab true, isMobile false, isScreen false.
      if ("true".equalsIgnoreCase(request.getParameter("testMode"))) {
        isTab = Boolean.parseBoolean(request.getParameter("isTab"));
        isMobile = Boolean.parseBoolean(request.getParameter("isMobile"));
        isScreen = Boolean.parseBoolean(request.getParameter("isScreen"));
      }

      langPre = (String) request.getSession().getAttribute("LANG_PREFERENCE");
      String tempRoleId = (String) request.getSession().getAttribute("USER_ROLE");
      // The role must match ImpEngg exactly apart from case; the comparison uses the untrimmed
      // value, so surrounding spaces prevent a match. A match grants admin rights and marks the
      // thread as a service login.
      if ( (tempRoleId != null) && (tempRoleId.trim().length() > 0) && (tempRoleId.equalsIgnoreCase("ImpEngg"))) {
          hasAdminRights = true;
          isServiceUserLogin.set(true);
      }
      // roleId is stored trimmed, or as an empty string when the role is null or blank.
      if ( (tempRoleId != null) && (tempRoleId.trim().length() > 0)) {
          roleId = tempRoleId.trim();
      } else {
          roleId = "";
      }
      String prodId = request.getParameter("productId");
       productId       = 5;
      // A non-blank productId must be an integer. Example: "12" gives 12, "" or a missing value
      // keeps 5, and "x" throws NumberFormatException, which ends in the generic catch with a 500.
      if ((prodId != null) && (prodId.trim().length() > 0)) {
        productId = Integer.parseInt(prodId);
      }
      // A missing language preference becomes a single space rather than null for later consumers.
      if(langPre == null) {
        langPre = " ";
      }

      // The prefix is applied only when multi-tenancy is enabled and the product is TRUEPOS; every
      // other combination clears it to empty.
      if (SetupConfig.IS_MULTI_TENANT_ENABLED && "TRUEPOS".equalsIgnoreCase(baseProduct)) {
        baseDb = "raymedi_webpos.";
      } else {
        baseDb = "";
      }

      Map columnsMap = null;

      /*to read request body for post, put*/
      if (type == POST || type == PUT) {
        // For POST and PUT the generator exists so readRequestBody can write its error object. The
        // write handlers then write to response.getWriter() directly, and closing the generator in
        // finally flushes anything it holds.
        jGenerator = new JsonFactory().createJsonGenerator(response.getWriter());
        columnsMap = readRequestBody(request, jGenerator);
        // Null means the body could not be parsed and the error JSON has already been written, so
        // no handler runs. An empty body arrives as an empty map instead and is dispatched
        // normally.
        if (columnsMap == null) {
        } else if (type == PUT) {
          responsePutRequest(reportId, request, response, con, oprType, columnsMap, productId);
        } else {
          responsePostRequest(reportId, request, response, con, oprType, columnsMap, productId);
        }
      } else if (type == READ) {
        // READ creates its own generator over the response writer; every GET handler writes
        // through it, and the finally block flushes it.
        JsonFactory jfactory = new JsonFactory();
        PrintWriter outjack = response.getWriter();
        jGenerator = jfactory.createJsonGenerator(outjack);
        // Mobile wins over tab, and tab over screen, when more than one flag is true.
        if(isMobile) {
          queryCond = "is_mobile_visible=1";
        } else if(isTab) {
          queryCond = "is_tab_visible=1";
        } else {
          queryCond = "is_screen_visible=1";
        }
        responseGetRequest(reportId, request, response, con, jGenerator, oprType, productId);
      } else if (type == DELETE) {
        // DELETE handlers get no generator and write plain strings. A type value matching none of
        // the four codes falls through every branch and leaves the response body empty.
        responseDeleteRequest(reportId, request, response, con, oprType, productId);
      }
    } catch (SmartReportException ex) {
      // A SmartReportException puts its message in the "error" header and sends 500. If the
      // response is already committed, sendError fails, and that failure is only logged.
      LOGGER.log(Level.SEVERE, " Exception :: ", ex);
      try {
          response.setHeader(LABEL_ERROR, ex.getMessage());
          response.sendError(response.SC_INTERNAL_SERVER_ERROR);
      } catch (Exception e1) {
          LOGGER.log(Level.SEVERE, " Response not available :: ", e1);
      }
    } catch (Exception e) {
      // Any other exception sends the current errorMessage text as the header, together with a
      // 500.
      LOGGER.log(Level.SEVERE, " Exception :: ", e);
      try {
        response.setHeader(LABEL_ERROR, errorMessage);
        response.sendError(response.SC_INTERNAL_SERVER_ERROR);
      } catch (Exception e1) {
        LOGGER.log(Level.SEVERE, " Response not available :: ", e1);
      }
    } finally {
      // Cleared again on every exit so the service-login mark cannot outlive this request on the
      // thread.
      isServiceUserLogin.set(false);
      try {
        // Closing the generator flushes the JSON the handlers wrote into the response writer. The
        // nulling afterwards only marks each resource as released.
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
   * The Method is used for to readRequestBody
   * @param request
   * @param jGenerator
   * @return
   * @throws JsonGenerationException
   * @throws IOException
   */

  private Map readRequestBody(HttpServletRequest request, JsonGenerator jGenerator)
      throws JsonGenerationException, IOException {
    // Returns the parsed body as a map, an empty map for an empty body, or null after writing an
    // error object when reading or parsing fails.
    Map columnsMap = null;
    try {
      StringBuilder jsonBuilder = new StringBuilder();
      jsonBuilder.setLength(0);
      String dataStr     = null;
      BufferedReader br  = request.getReader();
      // Lines are joined without their terminators, which is harmless for JSON, since raw newlines
      // may appear only as whitespace between tokens.
      while ((dataStr = br.readLine()) != null) {
        jsonBuilder.append(dataStr);
      }
      // JSONObject requires an object at the top level. An array or malformed body throws and is
      // handled by the catch below.
      if (jsonBuilder.length() > 0) {
        JSONObject colData = new JSONObject(jsonBuilder.toString());
        columnsMap = JSONUtil.getHashMap(colData);
      }
      // Keeps the empty-body case distinct from failure: callers get a non-null empty map and
      // still dispatch.
      if(columnsMap == null) {
        columnsMap = new HashMap<>();
      }
      return columnsMap;
    } catch (Exception e) {
      // Writes {"status":"error","message":...} and returns null so processRequest skips dispatch.
      // The HTTP status stays at its default, since nothing calls sendError here.
      LOGGER.log(Level.SEVERE, " Exception while reading request body :: ", e);
      jGenerator.writeStartObject();
      jGenerator.writeStringField(LABEL_STATUS, LABEL_ERROR);
      jGenerator.writeStringField("message", "Exception while reading request body");
      jGenerator.writeEndObject();
      return null;
    }
  }

  /**
   * This Method is used for response POST Request
   * @param reportId
   * @param request
   * @param response
   * @param con
   * @param oprType
   * @param requestBody
   * @throws SmartReportException
   */

  private void responsePostRequest(int reportId, HttpServletRequest request, HttpServletResponse response, Connection con, String oprType, Map requestBody, int productId)
      throws SmartReportException {
    try {
      // The session USER_TYPE is passed only to Favourite.addFavReport.
      String userType = (String) request.getSession().getAttribute("USER_TYPE");
      // Operation names match ignoring case, for example "Filters" selects saveReportFilters. A
      // null or unknown name writes the INVALID_PARA error text as the body.
      if (oprType != null) {
        if ("favoriteReports".equalsIgnoreCase(oprType)) {
          new Favourite().addFavReport(con, response, requestBody, userType);
        } else if ("relatedReports".equalsIgnoreCase(oprType)) {
          new RelatedReport().addRelatedReport(reportId, con, response, requestBody);
        } else if ("templates".equalsIgnoreCase(oprType)) {
          saveTemplate(con, request, response, requestBody);
        } else if ("mailschedule".equalsIgnoreCase(oprType)) {
          updateMailSchedule(con, request, response, requestBody);
        } else if ("genpivotxls".equalsIgnoreCase(oprType)) {
          generatePivotXls(request, response, requestBody);
        } else if ("filters".equalsIgnoreCase(oprType)) {
          saveReportFilters(reportId, con, response, requestBody, productId);
        } else if ("schedule".equalsIgnoreCase(oprType)) {
            // The schedule operation is delegated to SmartReportScheduleHelper with the parsed
            // body and product id.
            SmartReportScheduleHelper.createEmailSchedule(reportId, con, request, response, requestBody, productId);
        } else {
          response.getWriter().write(Errors.INVALID_PARA.toString());
        }
      } else {
        response.getWriter().write(Errors.INVALID_PARA.toString());
      }
    } catch (SmartReportException e) {
      // A SmartReportException is rethrown unchanged so its message reaches the error header.
      // Anything else is replaced by a generic Internal Server Error exception.
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * The Method is used to response PUT Request
   * @param reportId
   * @param request
   * @param response
   * @param con
   * @param oprType
   * @param requestBody
   * @throws SmartReportException
   */

  private void responsePutRequest(int reportId, HttpServletRequest request,
      HttpServletResponse response, Connection con, String oprType, Map requestBody, int productId) throws SmartReportException {
    try {
      // Same dispatch rules as POST: case-insensitive names, and INVALID_PARA for a null or
      // unknown operation. The resetColName and updateReportsDef operations ignore the body.
      if (oprType != null) {
          if ("freeze".equalsIgnoreCase(oprType)) {
            addRemoveFreeze(reportId, con, response, requestBody, productId);
          } else if ("sendemail".equalsIgnoreCase(oprType)) {
            sendemail(con, request, response, requestBody, reportId, productId);
          } else if ("settings".equalsIgnoreCase(oprType)) {
            LOGGER.log(Level.INFO, " updateReportSettings calling  :: ");
            updateReportSettings(reportId, con, response, requestBody, productId, request);
          } else if ("resetColName".equalsIgnoreCase(oprType)) {
            resetReportColName(reportId, con, response, productId);
          } else if ("shortcut".equalsIgnoreCase(oprType)) {
            updateReportShortcut(reportId, con, response, requestBody, productId);
          } else if ("schedule".equalsIgnoreCase(oprType)) {
            SmartReportScheduleHelper.updateEmailSchedule(reportId, con, request, response, requestBody, productId);
          } else if ("updateReportsDef".equalsIgnoreCase(oprType)) {
            updateReportDefaultView(reportId, con, response, productId);
          } else {
            response.getWriter().write(Errors.INVALID_PARA.toString());
          }
      } else {
        response.getWriter().write(Errors.INVALID_PARA.toString());
      }
    } catch (SmartReportException e) {    
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /** The Method is used to response the DELETE Request
   * @param reportId
   * @param request
   * @param response
   * @param con
   * @param oprType
   * @throws SmartReportException
   */

  private void responseDeleteRequest(int reportId, HttpServletRequest request,
      HttpServletResponse response, Connection con, String oprType, int productId) throws SmartReportException {
    // Dispatches deletions. The operation name is matched ignoring case, and the parameters come
    // from the query string because DELETE bodies are never read.
    try {
      if (oprType != null) {
        if ("favoriteReports".equalsIgnoreCase(oprType)) {
          new Favourite().deleteFavReport(con, request, response, productId);
        } else if ("relatedReports".equalsIgnoreCase(oprType)) {
          new RelatedReport().deleterelreport(reportId, con, request, response);
        } else if ("pivot".equalsIgnoreCase(oprType)) {
          deletePivotReport(reportId, con, request, response);
        } else if ("filters".equalsIgnoreCase(oprType)) {
          deleteSavedFilters(reportId, con, request, response, productId);
        } else if ("schedule".equalsIgnoreCase(oprType)) {
          // A userId parameter that differs, ignoring case, from the logged-in user deletes that
          // user's schedule instead. Example: logged in as alice with userId=bob calls
          // deleteUserEmailSchedule for bob; a blank value or alice deletes alice's own schedule.
          String usrId = request.getParameter("userId");
          if (usrId != null && usrId.trim().length() > 0 && !usrId.equalsIgnoreCase(userId)) {
            SmartReportScheduleHelper.deleteUserEmailSchedule(reportId, request,response, con, productId, usrId);
          } else {
            SmartReportScheduleHelper.deleteEmailSchedule(reportId, request,response, con, productId);
          }
        } else if ("schedules".equalsIgnoreCase(oprType)) {
            // The plural operation removes every schedule through the helper, with no report id
            // passed.
            SmartReportScheduleHelper.deleteAllUserSchedules(request, response, con);
        } else {
          response.getWriter().write(Errors.INVALID_PARA.toString());
        }
      } else {
        response.getWriter().write(Errors.INVALID_PARA.toString());
      }
    } catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * The Method is used to response the GET Request
   * @param reportId
   * @param request
   * @param response
   * @param con
   * @param jGenerator
   * @param oprType
   * @throws SmartReportException
   */

  private void responseGetRequest(int reportId, HttpServletRequest request, HttpServletResponse response, Connection con, JsonGenerator jGenerator, String oprType, int productId) throws SmartReportException  {
    try {
      if (oprType != null) {
        // userType is read once here and passed to the related-report lookups.
        String userType = (String) request.getSession().getAttribute("USER_TYPE");
        if ("meta".equalsIgnoreCase(oprType)) {
          new Meta().getMetaData(reportId, request, con, jGenerator, productId, true, sessionDefault);
        } else if ("settings".equalsIgnoreCase(oprType)) {
          getReportSettings(reportId, request, con, jGenerator, productId, sessionDefault);
        } else if ("relatedReports".equalsIgnoreCase(oprType)) {
          // The mere presence of a search parameter, even an empty one, switches to the search
          // variant of the related-report list.
          String srcStr = request.getParameter("search");
          if (srcStr != null) {
            new RelatedReportSearch().getRelatedSearchList(reportId, con, jGenerator, userType, srcStr);
          } else {
            new RelatedReport().getRelatedReportList(reportId, con, jGenerator, userType);
          }
        } else if ("favoriteReports".equalsIgnoreCase(oprType)) {
          new Favourite().getFavoriteReportList(con, jGenerator, sessionDefault);
        } else if ("processajaxlov".equalsIgnoreCase(oprType)) {
          processAjaxLov(reportId, request, con, jGenerator, productId);
        } else if ("pivot".equalsIgnoreCase(oprType)) {
           // A check parameter asks whether a pivot with that name exists; without it the pivot
           // list is returned.
           String checkPivName = request.getParameter("check");
           int prodId = productId;
          if (checkPivName != null) {
            checkPivotExist(reportId, prodId, checkPivName, con,jGenerator);
          } else {
            processPivotList(reportId, prodId, request, con, jGenerator);
          }
        } else if ("shortcut".equalsIgnoreCase(oprType)) {
          // Shortcut permissions are resolved for the static userId set by processRequest.
          getShorcutList(con, jGenerator, userId);
        } else if ("srUserList".equalsIgnoreCase(oprType)) {
          getReportUserList(con, jGenerator);
        } else if ("reportQuery".equalsIgnoreCase(oprType)) {
          getReportQuery(request, jGenerator);
        } else if ("filters".equalsIgnoreCase(oprType)) {
          // The enclosing object is opened and closed here because getSavedFilters writes only the
          // savedFilters array field.
          jGenerator.writeStartObject();
          getSavedFilters(con,reportId, jGenerator, productId);
          jGenerator.writeEndObject();
        } else if ("position".equalsIgnoreCase(oprType)) {
            getColumnPosition(reportId, request, con, jGenerator, productId, sessionDefault);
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
          // A GET request has no parsed body, so the group export receives a null map.
          Map columnsMap = null;
          generateGroupXls(con, request, response, columnsMap, productId);
        } else {
            response.getWriter().write(Errors.INVALID_PARA.toString());
        }
      } else {
        response.getWriter().write(Errors.INVALID_PARA.toString());
      }
    } catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * The Method is used for RestReportColumnName
   * @param reportId
   * @param con
   * @param response
   * @throws SmartReportException
   */

  private void resetReportColName(int reportId, Connection con, HttpServletResponse response, int productId)
      throws SmartReportException {
    try {
        // Non-admins get the NO_ADMIN_RIGHTS text and a normal return, not an exception, so the
        // HTTP status stays unchanged.
        if (!hasAdminRights) {
          response.getWriter().write(Errors.NO_ADMIN_RIGHTS.toString());
          return;
        }
        // Restores each needed column's title to its default for this report and product. Titles
        // containing DYNAMIC_COLUMN are left as they are.
        DatabaseUtil.executeUpdate(con," update SR_REPORT_FIELD set COL_TITLE = COL_DEFAULT_TITLE where REPORT_ID = " + reportId + " and retail_outlet_id = "+productId+" AND IS_COL_NEED = 1 and COL_TITLE not like '%DYNAMIC_COLUMN%' ");
        response.getWriter().write(getResponseMsg("Column names reset completed"));
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * The Method is used for updateReportSettings
   * @param reportId
   * @param con
   * @param response
   * @param requestBody
   * @param productId
   * @param request
   * @throws SmartReportException
   */

  private void updateReportSettings(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId, HttpServletRequest request)
      throws SmartReportException {
    // Applies every settings section present in the body inside one transaction. Each updater's
    // boolean result is ANDed into valid, and the work is committed and a success message written
    // only if all of them return true; otherwise it is rolled back with no body written.
    try {
      LOGGER.log(Level.INFO, "UPDATE REPORT SETTINGS colMobileDisplay :::::::::::::::::::::: " );
      String taxType = (String) request.getSession().getAttribute("taxType");
      List columns;
      boolean valid = true;
      // Auto-commit is turned off so the section updates, and the seed inserts below, commit or
      // roll back together.
      con.setAutoCommit(false);
      // The five admin-only sections are checked before any update runs, and hasAdminRights cannot
      // change during the call. A non-admin request containing any of those keys therefore returns
      // at the first one, with nothing changed yet.
      if (requestBody.get("colTotal")!=null) {
        if (!hasAdminRights) {
          response.getWriter().write(Errors.NO_ADMIN_RIGHTS.toString());
          return;
        }
        // Section values are cast to ArrayList as produced by JSONUtil. A value of another type
        // throws ClassCastException and ends in a rollback with Internal Server Error.
        columns = (ArrayList) requestBody.get("colTotal");
        // The non-short-circuit &= still runs the later sections after a failure. Example: true &
        // false leaves valid false, the remaining updates execute, and the final step rolls them
        // all back.
        valid &= SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_TOTAL", taxType);
      }
      if (requestBody.get("colContrPer")!=null) {
        if (!hasAdminRights) {
          response.getWriter().write(Errors.NO_ADMIN_RIGHTS.toString());
          return;
        }
        columns = (ArrayList) requestBody.get("colContrPer");
        valid &= SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_CONTRIBUTION",taxType);
      }
      if (requestBody.get("colAvg")!=null) {
        if (!hasAdminRights) {
          response.getWriter().write(Errors.NO_ADMIN_RIGHTS.toString());
          return;
        }
        columns = (ArrayList) requestBody.get("colAvg");
        valid &= SmartReportUpdate.updateCommonCols(con, reportId, columns, userId, productId, "IS_AVERAGE",taxType);
      }
      if (requestBody.get(LABEL_COL_NAME)!=null) {
        if (!hasAdminRights) {
          response.getWriter().write(Errors.NO_ADMIN_RIGHTS.toString());
          return;
        }
        columns = (ArrayList) requestBody.get(LABEL_COL_NAME);
        valid &= SmartReportUpdate.updateCommonTitles(con, reportId, columns, userId, productId);
      }
      if (requestBody.get("colImage")!=null) {
        if (!hasAdminRights) {
          response.getWriter().write(Errors.NO_ADMIN_RIGHTS.toString());
          return;
        }
        // The image section is a map, not a list, and goes to CommonUtil.updateImgFields together
        // with the response.
        Map columns1 = (HashMap) requestBody.get("colImage");
        valid &= CommonUtil.updateImgFields(reportId, con, userId, response, columns1, productId);
      }
      // Filter settings are not admin-gated. The insert first seeds SR_LOV_CONFIG rows for
      // LOV-capable columns this user has no row for, then the submitted list is applied.
      if (requestBody.get("colFilters")!=null) {
        String insertLov = getSettingLovInserQry(userId, reportId, productId);
        DatabaseUtil.executeQuery(con, insertLov);
        columns = (ArrayList) requestBody.get("colFilters");
        valid &= SmartReportUpdate.updateLOVCols(con, reportId, columns, userId, productId, taxType);
      }
      // Seeds the user's display-config rows for columns that have none. It runs on every settings
      // call, before the display, position, group, width and order sections below.
      String qry = getSettingsInsertQry(userId, reportId, productId);
      LOGGER.log(Level.INFO, "getSettingsInsertQry :::::::::::::::::::::: " + qry);

      DatabaseUtil.executeQuery(con, qry);
      if (requestBody.get("colDisplay")!=null) {
        columns = (ArrayList) requestBody.get("colDisplay");
        // Empty lists are skipped for the display, position and width sections, but colGroup and
        // colOrder are passed on even when empty.
        if (!columns.isEmpty()) {
          valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_ADD", taxType);
        }
      }
      if (requestBody.get("colScreenDisplay")!=null) {
        columns = (ArrayList) requestBody.get("colScreenDisplay");
        if (!columns.isEmpty()) {
          valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_SCREEN_VISIBLE", taxType);
        }
      }
      if (requestBody.get("colTabDisplay")!=null) {
        columns = (ArrayList) requestBody.get("colTabDisplay");
        if (!columns.isEmpty()) {
          valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_TABLET_VISIBLE", taxType);
        }
      }
      if (requestBody.get("colMobileDisplay")!=null) {
        LOGGER.log(Level.INFO, "colMobileDisplay :::::::::::::::::::::: " );
        columns = (ArrayList) requestBody.get("colMobileDisplay");
        if (!columns.isEmpty()) {
          valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_MOBILE_VISIBLE", taxType);
        }
      }
      if (requestBody.get("colExportDisplay")!=null) {
        columns = (ArrayList) requestBody.get("colExportDisplay");
        if (!columns.isEmpty()) {
          valid &= SmartReportUpdate.updateRepSettingCol(con, reportId, columns, userId, productId, "COL_EXPORT_ENABLED", taxType);
        }
      }
      if (requestBody.get("colPositions")!=null) {
        columns = (ArrayList) requestBody.get("colPositions");
        if (!columns.isEmpty()) {
          valid &= SmartReportUpdate.updateColPostion(con, reportId, columns, userId, productId, taxType);
        }
      }
      if (requestBody.get("colGroup")!=null) {
        columns = (ArrayList) requestBody.get("colGroup");
        valid &= SmartReportUpdate.updateRepGroupCol(con, reportId, columns, userId, productId, "COL_GROUPBY_ENABLED", taxType);
      }
      if (requestBody.get("colWidth")!=null) {
        columns = (ArrayList) requestBody.get("colWidth");
        if (!columns.isEmpty()) {
          valid &= SmartReportUpdate.updateRepColWidth(con, reportId, columns, userId, productId);
        }
      }
      if (requestBody.get("colOrder")!=null) {
        columns = (ArrayList) requestBody.get("colOrder");
        valid &= SmartReportUpdate.updateRepColOrder(con, reportId, columns, userId, productId, taxType);
      }
      // Commit and the success text happen together; on rollback nothing is written, so the client
      // receives an empty body.
      if (valid) {
        con.commit();
        response.getWriter().write(getResponseMsg("Settings saved successfully"));
      } else {
        con.rollback();
      }
    } catch (SmartReportException e) {
      // Each failure path rolls back before rethrowing, so partial section updates are discarded.
      rollBackOpr(con);
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      rollBackOpr(con);
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * The Method is used for get Response Message
   * @param msg
   * @return
   */

  public static String getResponseMsg(String msg) {
    // Builds the success reply by concatenation. Example: "Done" gives
    // {"status":"success","message":"Done"}. The text is inserted as is, so it must hold no double
    // quote or backslash for the result to be valid JSON.
    return "{\""+LABEL_STATUS+"\":\""+LABEL_SUCCESS+"\",\"message\":\""+msg+"\"}";
  }

  /**
   * The Method is used For update Report Settings
   * @param reportId
   * @param con
   * @param response
   * @param requestBody
   * @param productId
   * @throws SmartReportException
   */

  private void updateReportSettings1(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId)
      throws SmartReportException {
    try {
        // valid is overwritten by each section, so the reply reflects only the last section that
        // ran. Example: coltotal returning false and then repKey returning true still writes the
        // success message.
        String coltotal = (String) requestBody.get("coltotal");
        boolean valid = false;
        if ((coltotal != null)) {
          errorMessage = "Exception while saving the column total";
          // Single quotes are doubled, commas become quote-comma-quote separators and tildes
          // become double quotes. Example: "a,b'c" becomes "a','b''c".
          coltotal = coltotal.replaceAll("'", "''");
          coltotal = coltotal.replaceAll(",", "','").replaceAll("~", "\"");
          valid = CommonUtil.updateColumnTotal(con, reportId, productId , coltotal);
        }
        if (requestBody.get("repKey")!=null) {
          errorMessage = "Exception while saving the reports shortcuts";
          valid = CommonUtil.updateRepKeys(reportId , con, userId, response, requestBody, productId);
        }
        if (requestBody.get("colImg")!=null) {
          errorMessage = "Exception while saving the Image settings";
          valid = CommonUtil.updateImgFields(reportId, con, userId, response, requestBody, productId);
        }
        // When no section ran or the last one failed, nothing is written to the response.
        if(valid) {
          response.getWriter().write(getResponseMsg("settings saved successfully"));
        }
    } catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * The Method is used for update Report Short cut
   * @param reportId
   * @param con
   * @param response
   * @param requestBody
   * @param productId
   * @throws SmartReportException
   */

  private void updateReportShortcut(int reportId, Connection con, HttpServletResponse response,
      Map requestBody, int productId) throws SmartReportException {
    try {
      boolean valid = false;
      // Admin rights are checked first, and a non-admin gets NO_ADMIN_RIGHTS without any update.
      if (!hasAdminRights) {
        response.getWriter().write(Errors.NO_ADMIN_RIGHTS.toString());
        return;
      }
      // Without a keyboard key valid stays false, so the reply is INVALID_PARA; the same text is
      // sent when updateRepKeys returns false.
      if (requestBody.get("keyboard")!=null) {
        errorMessage = "Exception while saving the reports shortcuts";
        valid = CommonUtil.updateRepKeys(reportId, con, userId, response, requestBody, productId);
      }
      if (valid) {
        response.getWriter().write(getResponseMsg("settings saved successfully"));
      } else {
        response.getWriter().write(Errors.INVALID_PARA.toString());
      }
    } catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    }
  }

  /**
   * The Method is used For Process Ajax Lov
   * @param reportId
   * @param request
   * @param con
   * @param jGenerator
   * @param productId
   * @throws SmartReportException
   */

  private void processAjaxLov(int reportId, HttpServletRequest request, Connection con,JsonGenerator jGenerator, int productId)
      throws SmartReportException {
    // Streams list-of-values options for one column as
    // {"data":[[value,label,(extra)],...],"hasDec":...}, reading from the report's own data source
    // rather than the main connection.
    ResultSet rs = null;
    Connection dataCon = null;
    String ajxQry = null;
    new SessionDefaults(request);
    try {
      String columnName = request.getParameter("column_name");
      String srcStr = request.getParameter("srcStr");
      int colCount = 0;
      boolean hasDec = false;
      // The data-source name is resolved through the main connection for this report and product,
      // then a separate connection is opened on it.
      String dbResource = CommonUtil.getDsName(con, request,reportId, productId);


      dataCon = ConnectionUtil.getConnection(dbResource);

      // The object and array are opened before any query runs, so both calls to constructAjxData
      // append rows to the same data array.
      jGenerator.writeStartObject();
      jGenerator.writeFieldName("data");
      jGenerator.writeStartArray();

      ajxQry = CommonUtil.getLovQuery(request, con, reportId, productId, columnName, false);
      String idSelected = request.getParameter("ids");
      // Counts the comma-separated ids in "ids", and each one raises the row cap. Example: "3,7"
      // gives 2, so up to 12 rows are written.
      int idCount = idSelected != null && idSelected.trim().length()>0?idSelected.split(",").length:0;
      // Despite the variable name, constructAjxData returns the running row count, which the
      // second call continues from.
      colCount = constructAjxData(dataCon, jGenerator, ajxQry, colCount, idCount);
      // The fallback query runs only when the first gave fewer than 8 rows and a non-blank search
      // string was sent. Example: 5 rows plus srcStr "ab" adds rows until the count reaches 10 +
      // idCount.
      if (colCount < 8 && (srcStr != null && srcStr.trim().length() > 0)) {
          ajxQry = CommonUtil.getLovQuery(request, con, reportId, productId, columnName, true);
          colCount = constructAjxData(dataCon, jGenerator, ajxQry, colCount, idCount);
      }
      // Closed and nulled on success so the finally block does not close it a second time.
      dataCon.close();
      dataCon = null;
      jGenerator.writeEndArray();
      // This hasDec is the local declared above; a third element in each row shows whether extra
      // columns were joined.
      jGenerator.writeBooleanField("hasDec",hasDec);
      jGenerator.writeEndObject();
    } catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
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
        LOGGER.log(Level.INFO," Unable to close resource :: ", e);
      }
    }
  }

  /**
   * This Method is used For getReportSetting
   * @param reportId
   * @param request
   * @param con
   * @param jGenerator
   * @param productId
   * @param sessionDefault
   * @throws SmartReportException
   */

  private void getReportSettings(int reportId, HttpServletRequest request, Connection con, JsonGenerator jGenerator, int productId, SessionDefaults sessionDefault)
      throws SmartReportException {
    // Writes the report name, id, user id, web-reporter flag, a columns array of per-column
    // settings and an lov array. An unknown report id yields status error with "Invalid report
    // id", still as a normal JSON reply.
    ResultSet rs = null;
    try {
      String rfOutletFilter = "";
      String retailOutletId = (String)request.getAttribute("low_version_outlet");
      if((retailOutletId!=null)&&(retailOutletId.trim().length()>0)){
        rfOutletFilter = " and rf.RETAIL_OUTLET_ID = " + retailOutletId;
      }
      // Looks up the report name for this product; with no row the else branch reports an invalid
      // id.
      rs = DatabaseUtil.getResultSet(con, "select REPORT_NAME from SR_REPORT_BASE where REPORT_ID="+ reportId + " and RETAIL_OUTLET_ID = " + productId);
      jGenerator.writeStartObject();
      if (rs.next()) {
        jGenerator.writeStringField(LABEL_REPORTNAME, Lang.get(rs.getString(1)));
        jGenerator.writeNumberField(LABEL_REPORTID, reportId);
        jGenerator.writeStringField("userId", userId);
        jGenerator.writeBooleanField("isWebreporter" , CommonUtil.checkWebReporter());
        rs.close();
        rs = null;
        String taxType = (String) request.getSession().getAttribute("taxType");
        // Columns are read by the aliases defined in getAdminQuery, so renaming an alias there
        // requires the matching change here.
        rs = DatabaseUtil.getResultSet(con, getAdminQuery(userId, reportId, productId, sessionDefault,taxType));
        jGenerator.writeFieldName("columns");
        jGenerator.writeStartArray();
        while(rs.next()) {
          jGenerator.writeStartObject();
          jGenerator.writeFieldName("columnTitle");
          jGenerator.writeString(CommonUtil.getTitleForDisplay(rs.getString("TITLE")));
          jGenerator.writeFieldName("colType");
          jGenerator.writeString(rs.getString("TYPE"));
          jGenerator.writeFieldName("colAdd");
          jGenerator.writeBoolean(rs.getBoolean("COLADD"));
          jGenerator.writeFieldName("screen");
          jGenerator.writeBoolean(rs.getBoolean("SCREEN"));
          jGenerator.writeFieldName("mobile");
          jGenerator.writeBoolean(rs.getBoolean("MOBILE"));
          jGenerator.writeFieldName("tab");
          jGenerator.writeBoolean(rs.getBoolean("TAB"));
          jGenerator.writeFieldName("export");
          jGenerator.writeBoolean(rs.getBoolean("EXPORT"));
          jGenerator.writeFieldName("colPosition");
          jGenerator.writeNumber(rs.getInt("POS"));
          jGenerator.writeFieldName("colTotal");
          jGenerator.writeBoolean(rs.getBoolean("TOTAL"));
          jGenerator.writeFieldName("average");
          jGenerator.writeBoolean(rs.getBoolean("AVERAGE"));
          jGenerator.writeFieldName("contribution");
          jGenerator.writeBoolean(rs.getBoolean("CONTRIBUTION"));
          jGenerator.writeFieldName("defaultTitle");
          jGenerator.writeString(rs.getString("TITLEDEFAULT"));
          jGenerator.writeFieldName("orderBy");
          jGenerator.writeNumber(rs.getInt("ORDERBY"));
          jGenerator.writeFieldName("orderByType");
          jGenerator.writeString(rs.getString("ORDERBY_TYPE"));
          jGenerator.writeFieldName("groupBy");
          jGenerator.writeNumber(rs.getInt("GROUPBY"));
          jGenerator.writeFieldName("isNameEditable");
          jGenerator.writeBoolean(rs.getBoolean("NAMEEDIT"));
          jGenerator.writeFieldName("isPrintHide");
          jGenerator.writeBoolean(rs.getBoolean("PRINTHIDE"));
          jGenerator.writeFieldName("titleToReset");
          jGenerator.writeString(rs.getString("TITLETORESET"));
          jGenerator.writeFieldName("mobileAccessPermission");
          jGenerator.writeBoolean(rs.getBoolean("MOBILEACCESSPERMISSION"));
          jGenerator.writeEndObject();
        }
        jGenerator.writeEndArray();
        rs.close();
        rs = null;
        // LOV rows are read by position: 1 caption, 2 default title, 3 SQL column (sent as
        // filterName), 4 selected flag.
        rs = DatabaseUtil.getResultSet(con, getLOVQuery(userId, reportId, productId, sessionDefault, taxType));
        jGenerator.writeFieldName("lov");
        jGenerator.writeStartArray();
        while(rs.next()) {
          jGenerator.writeStartObject();
          jGenerator.writeStringField(LABEL_COL_NAME, rs.getString(1));
          jGenerator.writeStringField("colDefault", rs.getString(2));
          jGenerator.writeStringField("filterName", rs.getString(3));
          jGenerator.writeBooleanField("isSelected", rs.getBoolean(4));
          jGenerator.writeEndObject();
        }
        jGenerator.writeEndArray();
        rs.close();
        rs = null;
        jGenerator.writeStringField(LABEL_STATUS, LABEL_SUCCESS);
        jGenerator.writeEndObject();
      } else {
        // The result set is closed here as well, so the finally block finds it null on both paths.
        rs.close();
        rs = null;
        jGenerator.writeStringField(LABEL_STATUS, LABEL_ERROR);
        jGenerator.writeStringField("message", "Invalid report id");
        jGenerator.writeEndObject();
      }
    } catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while retriving the reports settings");
    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
      } catch (SQLException e) {
        LOGGER.log(Level.INFO, LABEL_RS_EXCEPTION , e);
      }
    }
  }

  /**
   * This Method is used for get Column Position
   * @param reportId
   * @param request
   * @param con
   * @param jGenerator
   * @param productId
   * @param sessionDefault
   * @throws SmartReportException
   */
  private void getColumnPosition(int reportId, HttpServletRequest request, Connection con, JsonGenerator jGenerator,
      int productId, SessionDefaults sessionDefault) throws SmartReportException {
    // Reuses the admin query but emits only each column's default title. The array therefore
    // follows that query's order: grouped columns first, then position, then title.
    ResultSet rs = null;
    try {
      String rfOutletFilter = "";
      String retailOutletId = (String) request.getAttribute("low_version_outlet");
      if (retailOutletId != null && retailOutletId.trim().length() > 0) {
        rfOutletFilter = " and rf.RETAIL_OUTLET_ID = " + retailOutletId;
      }
      jGenerator.writeStartObject();
      String taxType = (String) request.getSession().getAttribute("taxType");
      rs = DatabaseUtil.getResultSet(con,
          getAdminQuery(userId, reportId, productId, sessionDefault, taxType));
      jGenerator.writeFieldName("colPositions");
      jGenerator.writeStartArray();
      while (rs.next()) {
        jGenerator.writeString(rs.getString("TITLEDEFAULT"));
      }
      jGenerator.writeEndArray();
      rs.close();
      rs = null;
      jGenerator.writeStringField(LABEL_STATUS, LABEL_SUCCESS);
      jGenerator.writeEndObject();
    } catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while retriving the reports column positions");
    } finally {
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
   * Returns the live list, so callers see later additions and can change its contents.
   */
  public List<String> getSavedFiltersList() {
    return savedFiltersList;
  }

  /**
   * THis Method is used For getSavedFilter
   * @param con
   * @param reportId
   * @param jGenerator
   * @param productId
   * @return
   * @throws SmartReportException
   * @throws SQLException
   */

  public boolean getSavedFilters(Connection con, int reportId, JsonGenerator jGenerator, int productId) throws SmartReportException , SQLException{
    // Writes only the savedFilters array field, so the caller must already have an object open.
    // The return value tells whether at least one filter row exists.
    ResultSet rs = null;
    boolean hasFilter = false;
    try {
      jGenerator.writeArrayFieldStart("savedFilters");
      // Filters belong to this report, product and login; the user id is escaped before it is
      // concatenated into the SQL.
      rs = DatabaseUtil.getResultSet(con, "select SRF_COLUMN_TITLE,SRF_OPERATOR,SRF_VALUE,SRF_CONNECTOR,SRF_TYPE,SRF_ID from sr_report_filter where srf_report_id ="+ reportId + " and srf_user_id = '" + ConnectionUtil.getEscapeString(userId) + "' and retail_outlet_id = "+ productId);
      while(rs.next()) {
        jGenerator.writeStartObject();
        savedFiltersList.add(rs.getString(1).toLowerCase());
        String filterType = rs.getString(5);
        String colDefault = rs.getString(1);
        String values = rs.getString(3);
        jGenerator.writeNumberField("id", rs.getInt(6));
        jGenerator.writeStringField("colDefault", rs.getString(1));
        jGenerator.writeStringField("opr", rs.getString(2));
        jGenerator.writeStringField("connector", rs.getString(4));
        jGenerator.writeStringField("type", filterType);
        LOGGER.log(Level.INFO, filterType);
        boolean isareaFilter = false;
        // The test is case-sensitive: a type containing "area" is an area filter, while "Area" is
        // not.
        isareaFilter = filterType.indexOf("area") > -1;
        // Area filters, and main filters whose value contains ':' on a column other than DATE, are
        // stored as ';'-separated "value:label[:hrefPath]" items. Example: "1:North:/a;2:South:/b"
        // becomes two objects with value, label and hrefPath.
        if (isareaFilter || (filterType.equalsIgnoreCase("main") && values.contains(":") && !(colDefault.equalsIgnoreCase("DATE")))) {
          String[] filterValues = values.split(";");
          jGenerator.writeFieldName("value");
          jGenerator.writeStartArray();
          for (String filterValue : filterValues) {
            // Each item needs at least two ':' parts, or three for area filters. Fewer parts throw
            // ArrayIndexOutOfBoundsException, which becomes a SmartReportException.
            String[] keyValue = filterValue.split(":");
            jGenerator.writeStartObject();
            jGenerator.writeStringField("value", keyValue[0]);
            jGenerator.writeStringField("label", keyValue[1]);
            if (isareaFilter) {
              jGenerator.writeStringField("hrefPath", keyValue[2]);
            }
            jGenerator.writeEndObject();
          }
          jGenerator.writeEndArray();
        } else {
          jGenerator.writeStringField("value", rs.getString(3));
        }
        jGenerator.writeEndObject();
        hasFilter = true;
      }
      jGenerator.writeEndArray();
      rs.close();
      rs = null;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(e.getMessage());
    } finally {
      if (rs != null) {
                rs.close();
                rs = null;
            }
    }
    return hasFilter;
  }

  /**
   * The Method is used For CheckBaseReport
   * @param repId
   * @param userType
   * @param con
   * @return
   * @throws SmartReportException
   */

  public static boolean checkBaseReport(int repId, String userType, Connection con) throws SmartReportException {
    // Returns true when the current static userId has at least one menu entry for the report.
    // userType ROLE checks role menus joined on roleId; any other value checks user menus joined
    // on the user id.
    ResultSet rs = null;
    Boolean isBaseRpt = false;
    try {
      String query;
      if ((userType != null) && ("ROLE".equalsIgnoreCase(userType))) {
        query = "select count(*) from wr_role_menus wr inner join view_sr_users rem on wr.UserID=rem.roleId where Reportid= '"+repId+"' and rem.name= '"+ConnectionUtil.getEscapeString(userId)+ "'";
      } else {
        query = "select count(*) from wr_user_menus wr inner join view_sr_users rem on wr.UserID=rem.id where Reportid= '"+repId+"' and rem.name= '"+ConnectionUtil.getEscapeString(userId)+ "'";
      }

      rs = DatabaseUtil.getResultSet(con,query);
      // count(*) always yields one row, so isBaseRpt is true only when the count is non-zero.
      if (rs.next()) {
         if (rs.getInt(1) != 0) {
           isBaseRpt=true;
         }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while adding Favourite Reports");
    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
      } catch (SQLException e) {
        LOGGER.log(Level.INFO, LABEL_RS_EXCEPTION, e);
      }
    }
    return isBaseRpt;
  }

  /**
   * This Method is used For getSettingLovInserQry
   * @param userId
   * @param reportId
   * @param reatailId
   * @return
   */

  private String getSettingLovInserQry(String userId, int reportId, int reatailId) {
    // Builds an INSERT…SELECT that adds one SR_LOV_CONFIG row per LOV-capable column lacking a row
    // for this user, taking the LOV flag from IS_LOV or 0. The DC1.SLC_COLUMN IS NULL test keeps
    // already configured columns from being inserted again.
    String lovInsert = new StringBuilder()
    .append("INSERT INTO SR_LOV_CONFIG( SLC_REPORT_ID, SLC_LOGIN_ID, SLC_COLUMN, SLC_LOV, RETAIL_OUTLET_ID )  SELECT  ").append(reportId)
    .append(",'").append(ConnectionUtil.getEscapeString(userId)).append("',COL_DEFAULT_TITLE,IFNULL(IS_LOV,0),").append(reatailId)
    .append(" FROM SR_REPORT_FIELD RF ").append(" LEFT JOIN SR_REPORT_DISP_CONFIG DC  ")
    .append(" ON RF.REPORT_ID = DC.REPORT_ID AND RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND  lower(RF.COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND  ")
    .append(" LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("'")
    .append(" LEFT JOIN SR_LOV_CONFIG DC1 ")
    .append(" ON RF.REPORT_ID = DC1.SLC_REPORT_ID AND RF.RETAIL_OUTLET_ID = DC1.RETAIL_OUTLET_ID AND RF.REPORT_ID=").append(reportId).append(" ")
    .append(" AND RF.COL_DEFAULT_TITLE= DC1.SLC_COLUMN AND RF.RETAIL_OUTLET_ID= ").append(reatailId)
    .append(" AND  SLC_LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("' WHERE  RF.REPORT_ID=").append(reportId).append(" ")
    .append(" AND RF.RETAIL_OUTLET_ID= ").append(reatailId).append(" AND DC1.SLC_COLUMN IS NULL AND IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND  IFNULL(LOV_TABNAME,'0') <>'0' AND RF.IS_COL_NEED = 1 AND  IFNULL(LOV_TABNAME,' ') <> ' ' ")
    .append(" AND  (SQL_COLUMN NOT LIKE '%MID_CAT%' AND SQL_COLUMN NOT LIKE '%MCD|_CAT%' ESCAPE '|') AND  IFNULL(IS_PROCEDURE_DELETE,0) <> 1 ")
    .append(" ORDER BY IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE DESC").toString();
    return lovInsert;
  }

  /**
   * This Method is used for getSettingQuery Method
   * @param userId
   * @param reportId
   * @param reatailId
   * @return
   */
  private String getSettingsInsertQry(String userId, int reportId, int reatailId) {
    // Builds an INSERT…SELECT that copies field defaults into sr_report_disp_config for each
    // selected, needed, non-hidden, non-filter column this user has no row for, matching names
    // ignoring case. Hide flags are inverted. Example: IS_TAB_HIDE=1 gives COL_TABLET_VISIBLE 0,
    // and a null IS_REMOVED gives COL_ADD 1.
    String qry = new StringBuilder()
    .append("insert into sr_report_disp_config( REPORT_ID, LOGIN_ID, COL_NAME, COL_POSITION, COL_ADD, COL_SCREEN_VISIBLE, COL_TABLET_VISIBLE, COL_MOBILE_VISIBLE, COL_ORDERBY_ENABLED, COL_ORDERBY_TYPE,  COL_GROUPBY_ENABLED, COL_WIDTH, COL_EXPORT_ENABLED, RETAIL_OUTLET_ID)   SELECT  RF.REPORT_ID, '").append(ConnectionUtil.getEscapeString(userId)).append("',")
    .append(" COL_DEFAULT_TITLE,")
    .append(" RF.COL_POSITION,")
    .append(" CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END," )
    .append(" CASE WHEN IS_SCREEN_HIDE=1 THEN 0 ELSE 1 END VISIBLE,")
    .append(" CASE WHEN IS_TAB_HIDE=1 THEN 0 ELSE 1 END TAB,")
    .append(" CASE WHEN IS_MOBILE_HIDE=1 THEN 0 ELSE 1 END MOBILE,")
    .append(" COL_ORDERBY,")
    .append(" IFNULL(ORDERBY_TYPE,'ASC'),")
    .append(" IFNULL(IS_GROUPED,0),")
    .append(" RF.COL_WIDTH,")
    .append(" CASE WHEN IS_EXPORT_HIDE = 1 THEN 0 ELSE 1 END,")
    .append(" RF.RETAIL_OUTLET_ID ")
    .append(" FROM SR_REPORT_FIELD RF ").append(" LEFT JOIN SR_REPORT_DISP_CONFIG DC  ")
    .append(" ON RF.REPORT_ID = DC.REPORT_ID AND  ")
    .append(" RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND  ")
    .append(" lower(COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND  ")
    .append(" DC.LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("'  WHERE ")
    .append(" RF.RETAIL_OUTLET_ID= ").append(reatailId).append(" AND RF.IS_COL_NEED = 1 AND  ")
    .append(" RF.REPORT_ID= ").append(reportId).append(" AND  ")
    .append(" DC.COL_NAME IS NULL AND ")
    .append(" IFNULL(IS_HIDE,0) <> 1 AND  ")
    .append(" COL_SELECTED = 1 AND  ")
    .append(" IFNULL(IS_FILTER,0) <> 1 AND  ")
    .append(" (SQL_COLUMN NOT LIKE '%MIH_CAT%' AND SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' AND  SQL_COLUMN NOT LIKE '%MID_CAT%')  ")
    .append(" ORDER BY ")
    .append(" IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE").toString();
    return qry;
  }

  /**
   * This Method is used for get Admin Query
   * @param userId
   * @param reportId
   * @param retailId
   * @param sessionDefault
   * @param taxType
   * @return
   */
  private String getAdminQuery(String userId, int reportId, int retailId, SessionDefaults sessionDefault, String taxType) {

    // Reads each column's settings, with the user's display config overriding field defaults
    // through IFNULL. Example: with no DC row and IS_SCREEN_HIDE=1, SCREEN is 0; with
    // DC.COL_SCREEN_VISIBLE=1 it is 1. Columns whose SQL contains DUMMY always get EXPORT 0 and
    // PRINTHIDE 1.
    String query = new StringBuilder()
        .append(" SELECT  IFNULL(ARM_EN_VALUE,COL_TITLE) TITLE, IFNULL(COL_TYPE,'T') as TYPE, IFNULL(DC.COL_ADD,CASE WHEN IS_REMOVED = 1 THEN 0 ELSE 1 END) COLADD, IFNULL(DC.COL_SCREEN_VISIBLE,CASE WHEN IS_SCREEN_HIDE =1 THEN 0 ELSE 1 END) SCREEN, IFNULL(DC.COL_TABLET_VISIBLE,CASE WHEN IS_TAB_HIDE = 1 THEN 0 ELSE 1 END) TAB, IFNULL(DC.COL_MOBILE_VISIBLE,CASE WHEN IS_MOBILE_HIDE = 1 THEN 0 ELSE 1 END) MOBILE, CASE WHEN SQL_COLUMN LIKE '%DUMMY%' THEN 0 ELSE IFNULL(DC.COL_EXPORT_ENABLED,CASE WHEN IS_EXPORT_HIDE = 1 THEN 0 ELSE 1 END) END EXPORT, CASE WHEN IS_MOBILE_HIDE = 1 THEN 0 ELSE 1 END MOBILEACCESSPERMISSION, IFNULL(DC.COL_POSITION,ifnull(RF.COL_POSITION,0)) POS, IFNULL(IS_TOTAL,0) TOTAL, IFNULL(IS_AVERAGE,0) AVERAGE, IFNULL(IS_CONTRIBUTION,0) CONTRIBUTION, COL_DEFAULT_TITLE TITLEDEFAULT, IFNULL(DC.COL_ORDERBY_ENABLED,COL_ORDERBY) ORDERBY, IFNULL(DC.COL_ORDERBY_TYPE,IFNULL(ORDERBY_TYPE,'ASC')) ORDERBY_TYPE, IFNULL(DC.COL_GROUPBY_ENABLED,IS_GROUPED) GROUPBY,  CASE WHEN SQL_COLUMN LIKE '%MCD_CAT_NAME' THEN 0 ELSE 1 END NAMEEDIT, CASE WHEN SQL_COLUMN LIKE '%DUMMY%' THEN 1 ELSE 0 END PRINTHIDE, IFNULL((SELECT ARM_EN_VALUE FROM APPL_RESOURCE_MASTER WHERE ARM_LABEL_KEY=COL_DEFAULT_TITLE), COL_DEFAULT_TITLE) TITLETORESET FROM  SR_REPORT_FIELD RF  LEFT JOIN  ").append(baseDb).append("APPL_RESOURCE_MASTER ")
        .append(" ON COL_TITLE =  IFNULL(ARM_LABEL_KEY,COL_TITLE)")
        .append(" LEFT JOIN SR_REPORT_DISP_CONFIG DC ")
        .append(" ON RF.REPORT_ID = DC.REPORT_ID AND ")
        .append(" RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND ")
        .append(" lower(COL_DEFAULT_TITLE) = lower(DC.COL_NAME) AND DC.LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("'")
        .append(" WHERE 1=1 AND ").append(" RF.REPORT_ID= ").append(reportId).append(" AND ")
        .append(CommonUtil.getTaxQuery(taxType))
        .append(" RF.RETAIL_OUTLET_ID= ").append(retailId).append(" AND RF.IS_COL_NEED = 1 AND ")
        .append(" IFNULL(IS_HIDE,0) <> 1 AND ").append(" COL_SELECTED = 1 AND ")
        .append(" IFNULL(IS_FILTER,0) <> 1 AND ")
        .append(" (SQL_COLUMN NOT LIKE '%MIH_CAT%' AND SQL_COLUMN NOT LIKE '#VARIANT_DYNAMIC_COLUMN%' AND  SQL_COLUMN NOT LIKE '%MID_CAT%') ")

        .append(" ORDER BY ").append(" IFNULL(DC.COL_GROUPBY_ENABLED,IFNULL(IS_GROUPED,0)) DESC,")
        .append(" IFNULL(DC.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE").toString();
    // The full query is logged at INFO each time settings or positions are read.
    LOGGER.log(Level.INFO,"get Settings Query ========================== " + query);
    return query;
  }

  /**
   * This Method is used to get LOV query
   * @param userId
   * @param reportId
   * @param retailId
   * @param sessionDefault
   * @param taxType
   * @return
   */

  private String getLOVQuery(String userId, int reportId, int retailId, SessionDefaults sessionDefault, String taxType) {
    // The device condition comes from sessionDefault and ends in AND so it chains into the WHERE
    // clause. Example: a mobile session with no RD row and IS_MOBILE_HIDE=0 passes the test.
    String whereCondt = "";
    if (sessionDefault.getIsMobile()) {
      whereCondt = "IFNULL(RD.COL_MOBILE_VISIBLE,CASE WHEN RF.IS_MOBILE_HIDE=0 THEN 1 ELSE 0 END) = 1 AND";
    } else if (sessionDefault.getIsTab()) {
      whereCondt = "IFNULL(RD.COL_TABLET_VISIBLE,CASE WHEN RF.IS_TAB_HIDE=0 THEN 1 ELSE 0 END) = 1 AND";
    } else {
      whereCondt = "IFNULL(RD.COL_SCREEN_VISIBLE,CASE WHEN RF.IS_SCREEN_HIDE=0 THEN 1 ELSE 0 END) = 1 AND";
    }
    // The user-specific LOV config is matched in the ON clause, so columns without a row for the
    // user still appear. Their selected flag then falls back to IS_LOV, or 0.
    String query = new StringBuilder()
    .append(" SELECT  IFNULL(ARM_EN_VALUE,LOV_CAPTION), COL_DEFAULT_TITLE,SQL_COLUMN, IFNULL(SLC_LOV,IFNULL(IS_LOV,0))  FROM SR_REPORT_FIELD RF   LEFT JOIN ").append(baseDb).append("APPL_RESOURCE_MASTER ")
    .append(" ON COL_TITLE = ARM_LABEL_KEY  ")
    .append(" LEFT JOIN SR_REPORT_DISP_CONFIG RD ON RF.REPORT_ID = RD.REPORT_ID AND ")
    .append(" RF.RETAIL_OUTLET_ID = RD.RETAIL_OUTLET_ID AND ")
    .append(" lower(RF.COL_DEFAULT_TITLE) = lower(RD.COL_NAME) AND ")
    .append(" LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("' ")
    .append(" LEFT JOIN SR_LOV_CONFIG DC   ")
    .append(" ON RF.REPORT_ID = DC.SLC_REPORT_ID AND ")
    .append(" RF.RETAIL_OUTLET_ID = DC.RETAIL_OUTLET_ID AND ").append(" RF.REPORT_ID=").append(reportId).append(" AND ")
    .append(" RF.COL_DEFAULT_TITLE= DC.SLC_COLUMN AND RF.IS_COL_NEED = 1 AND  ")
    .append(" RF.RETAIL_OUTLET_ID= ").append(retailId).append(" AND ")
    .append(" SLC_LOGIN_ID='").append(ConnectionUtil.getEscapeString(userId)).append("'  ")
    .append(" WHERE  RF.REPORT_ID=").append(reportId).append(" AND ")
    .append(CommonUtil.getTaxQuery(taxType))
    .append("").append(whereCondt)
    .append(" IFNULL(COL_ADD,CASE WHEN IS_REMOVED = 0 THEN 1 ELSE 0 END) = 1 AND ")
    .append(" IFNULL(LOV_TABNAME,'0') <>'0' AND ").append(" IFNULL(LOV_TABNAME,' ') <> ' '  AND ")
    .append(" (SQL_COLUMN NOT LIKE '%MID_CAT%' AND SQL_COLUMN NOT LIKE '%MCD|_CAT%' ESCAPE '|')  AND ")
    .append(" IFNULL(IS_PROCEDURE_DELETE,0) <> 1 ORDER BY IFNULL(RD.COL_POSITION,IFNULL(RF.COL_POSITION,0)), COL_TITLE DESC").toString();
    LOGGER.log(Level.INFO,"Settings Lov Query :::::"+query);
    return query;
  }

  /**
   * The Method is used for addRemoveFreeze
   * @param reportId
   * @param con
   * @param response
   * @param requestBody
   * @param productId
   * @throws SmartReportException
   */

  private void addRemoveFreeze(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId)
      throws SmartReportException {
    try {
      // The position value is required; a missing one writes INVALID_PARA and returns before any
      // transaction starts.
      String str = (String) requestBody.get("position");
      if (str == null) {
        response.getWriter().write(Errors.INVALID_PARA.toString());
        return;
      }
      // The seed insert and the update run in one transaction, committed together after both
      // succeed.
      con.setAutoCommit(false);
      int position     = Integer.parseInt(str);
      // Inserts a settings row with freeze 0 only when none exists for this user, so the update
      // below always has a row to change. Example: position "2" then sets COL_FREEZE to 2.
      String query     = getHeaderInsert(reportId, productId);

      DatabaseUtil.executeQuery(con, query);
      String update = "update sr_report_settings set COL_FREEZE="+ position + " where REPORT_ID= " + reportId + " and login_id = '"+ ConnectionUtil.getEscapeString(userId) + "' and retail_outlet_id = " + productId;
      DatabaseUtil.executeQuery(con, update);
      response.getWriter().write(getResponseMsg("column freeze saved successfully"));
      con.commit();
    } catch (NumberFormatException e) {
      rollBackOpr(con);
      errorMessage = " position should be numeric ";
      throw e;
    } catch (Exception e) {
      rollBackOpr(con);
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while add / remove freeze");
    }
  }

  /**
   * The Method is used to save Template
   * @param con
   * @param request
   * @param response
   * @param requestBody
   * @throws SmartReportException
   */

  private void saveTemplate(Connection con, HttpServletRequest request, HttpServletResponse response, Map requestBody)
      throws SmartReportException {
    try {
      if(requestBody != null) {
        String str  = (String) requestBody.get("templateId");
        if (str == null) {
          response.getWriter().write(Errors.INVALID_PARA.toString());
          return;
        }
        // A positive templateId edits that template, passing tenant information; 0 or a negative
        // id inserts a new one. Example: "14" edits, "0" inserts, and "x" throws and is reported
        // as a template save error.
        int templateId = Integer.parseInt(str);
        if (templateId > 0) {
          String tenant = CommonUtil.getTenantInfo(request);
          CommonUtil.editMailScheduleTemplete(con, response, requestBody, tenant);
        } else {
          CommonUtil.insertMailScheduleTemplete(con, response, response, requestBody );
        }
      } else {
        response.getWriter().write(Errors.INVALID_PARA.toString());
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while saving the template");
    }
  }

  /**
   * The Method is use to sendemail
   * @param con
   * @param request
   * @param response
   * @param requestBody
   * @param reportId
   * @param productId
   * @throws SmartReportException
   */

  private void sendemail(Connection con, HttpServletRequest request, HttpServletResponse response, Map requestBody, int reportId, int productId) throws SmartReportException {
    try {
      // The grouped flag is looked up first and passed to the mail sender. Any failure is rethrown
      // with its original message.
      boolean isGrouped = CommonUtil.checkIsGroupedReport(con,userId, reportId, productId);
      CommonUtil.sendEmailReports(con, request, response, requestBody, isGrouped, productId);
    } catch (Exception e) {
        LOGGER.log(Level.SEVERE, EXCEPTION, e);
        throw new SmartReportException(e.getMessage());
    }
  }

  /**
   * The Method is used for updation of Mail Schedule
   * @param con
   * @param request
   * @param response
   * @param requestBody
   * @throws SmartReportException
   */

  private void updateMailSchedule(Connection con, HttpServletRequest request, HttpServletResponse response,
      Map requestBody) throws SmartReportException {
    try {
    // Tenant resolution: in multi-tenant mode it is the Host header with :8080 and :7171 removed
    // (example: "tenant1:8080" becomes "tenant1"); for the web reporter it is the session dsname;
    // otherwise it is empty.
    String tenant = "";
    if (SetupConfig.IS_MULTI_TENANT_ENABLED) {
      HttpServletRequest hreq = request;
      tenant = hreq.getHeader("host");
      tenant = tenant.replaceAll(":8080", "");
      tenant = tenant.replaceAll(":7171", "");
    } else if (CommonUtil.checkWebReporter()) {
      tenant = (String) request.getSession().getAttribute("dsname");
    }
      CommonUtil.updateMailSchedule(con, response, requestBody, tenant);
    } catch (SmartReportException e) {      
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while saving the template");
    }
  }

  /**
   * The Method is used for check Pivot Exist
   * @param reportId
   * @param prodId
   * @param checkPivName
   * @param con
   * @param jGenerator
   * @throws SmartReportException
   */

  private void checkPivotExist(int reportId, int prodId, String checkPivName, Connection con, JsonGenerator jGenerator) throws SmartReportException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      // All four values are bound as parameters. The reply is {"repId":id}, where 0 means no pivot
      // with that name exists for this user, report and product.
      ps = con.prepareStatement("select ifnull(MPR_SEQ_ID,0) from med_pivot_reports  where "
          + "MPR_BASE_REPORT_ID=? and RETAIL_OUTLET_ID=? and MPR_USER_ID=? and MPR_REPORT_NAME=?");
      ps.setInt(1, reportId);
      ps.setInt(2, prodId);
      ps.setString(3, userId);
      ps.setString(4, checkPivName);
      rs = ps.executeQuery();
      jGenerator.writeStartObject();
      if (rs.next()) {
        jGenerator.writeNumberField("repId", rs.getInt(1));
      } else {
        jGenerator.writeNumberField("repId", 0);
      }
      jGenerator.writeEndObject();
      rs.close();
      rs = null;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while pivot search");
    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (ps != null) {
          ps.close();
          ps = null;
        }
      } catch (SQLException e) {
        LOGGER.log(Level.INFO, LABEL_RS_EXCEPTION, e);
      }
    }
  }

  /**
   * The Method is used for Process Pivot list
   * @param reportId
   * @param prodId
   * @param request
   * @param con
   * @param jGenerator
   * @throws SmartReportException
   * @throws SQLException
   */

  private void processPivotList(int reportId, int prodId, HttpServletRequest request,
      Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      // A limit of -1 means no cap. A non-numeric limit is reported as "limit should be numeric".
      int limit = -1;
      if (request.getParameter(LABEL_LIMIT) != null) {
          limit = Integer.parseInt(request.getParameter(LABEL_LIMIT));
      }
      String srcStr = request.getParameter("search");
      if (srcStr == null) {
          srcStr = "";
      }
      // Lists pivots for the base report that the user owns or that have MPR_ACCESS 2. The search
      // text is matched as a trimmed substring with LIKE.
      String query = "select MPR_SEQ_ID,MPR_REPORT_NAME,MPR_USER_ID from med_pivot_reports where MPR_BASE_REPORT_ID=?"
          + " and RETAIL_OUTLET_ID=?"
          + " and (MPR_USER_ID=?"
          + " or MPR_ACCESS=2) and MPR_REPORT_NAME like ? ORDER BY MPR_REPORT_NAME";
      ps = con.prepareStatement(query);
      ps.setInt(1, reportId);
      ps.setInt(2, prodId);
      ps.setString(3, userId);
      ps.setString(4, "%" + srcStr.trim() + "%");
      rs = ps.executeQuery();
      int i = 0;
      jGenerator.writeStartObject();
      jGenerator.writeArrayFieldStart("data");
      // rs.next() is evaluated before the limit test. Example: limit=2 over five rows writes two
      // [id, name, owner] arrays, and limit=0 writes none.
      while (rs.next() && (limit == -1 || i < limit)) {
          jGenerator.writeStartArray();
          jGenerator.writeNumber(rs.getInt(1));
          jGenerator.writeString(rs.getString(2));
          jGenerator.writeString(rs.getString(3));
          jGenerator.writeEndArray();
          i++;
      }
      jGenerator.writeEndArray();
      jGenerator.writeEndObject();
      rs.close();
      rs=null;
    } catch (NumberFormatException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("limit should be numeric");
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while processing the ajax request");
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (ps != null) {
        ps.close();
        ps = null;
      }
    }
  }

  /**
   * The Method is used for deleting the saved filter
   * @param reportId
   * @param con
   * @param request
   * @param response
   * @param productId
   * @throws SmartReportException
   */

  private void deleteSavedFilters(int reportId, Connection con, HttpServletRequest request, HttpServletResponse response, int productId)
      throws SmartReportException {
    try {
      // A single id takes precedence over the ids list. With neither parameter, filterId stays a
      // blank and every filter the user saved for this report and product is deleted.
      String id = request.getParameter("id");
      String ids = request.getParameter("ids");
      String filterId =" ";
      if (id != null) {
        filterId =" and  srf_id = " + Integer.parseInt(id.trim());
      } else if (ids != null){
        // only numeric ids are accepted in the list
        StringBuilder idList = new StringBuilder();
        for (String part : ids.split(",")) {
          if (idList.length() > 0) {
            idList.append(",");
          }
          idList.append(Integer.parseInt(part.trim()));
        }
        // Example: ids="4, 9" gives " and srf_id in ( 4,9 ) ". Any part that is not an integer
        // throws, and nothing is deleted.
        filterId = " and  srf_id in  (  "+ idList + " ) ";
      }
      DatabaseUtil.executeQuery(con, "delete from sr_report_filter where srf_report_id = "+ reportId + " and retail_outlet_id = "+productId+" and srf_user_id = '" + ConnectionUtil.getEscapeString(userId) + "' " + filterId );
      response.getWriter().write(getResponseMsg("Filters deleted successfully"));
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(" Exception while deleting filters ");
    }
  }

  /**
   * The Method is used for delete the pivot report
   * @param reportId
   * @param con
   * @param request
   * @param response
   * @throws SmartReportException
   */

  private void deletePivotReport(int reportId, Connection con, HttpServletRequest request, HttpServletResponse response)
      throws SmartReportException {
    try {
        String pivName = request.getParameter("repname");
        String str = request.getParameter("seqid");
        // Unlike processRequest, a blank productId here is parsed and throws
        // NumberFormatException; only a missing parameter falls back to 5.
        int prodId = request.getParameter("productId") == null ? 5 : Integer.parseInt(request.getParameter("productId"));
        // Both repname and seqid are required. repname appears only in the reply text, while the
        // delete itself uses seqId, report, product and user.
        if ((pivName == null) || (str == null)) {
          response.getWriter().write(Errors.INVALID_PARA.toString());
          return;
        }
        int seqId = Integer.parseInt(str);
        CommonUtil.deletePivot(con, reportId, prodId, seqId, userId);
        response.getWriter().write(getResponseMsg("Pivot " + pivName + " deleted successfully"));
    } catch (SmartReportException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw e;
    } catch (NumberFormatException e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while removing the pivot report");
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while removing the pivot report");
    }
  }

  /**
   * The Method is used for getTemplateList
   * @param request
   * @param con
   * @param jGenerator
   * @throws SmartReportException
   * @throws SQLException
   */

  private void getTemplateList(HttpServletRequest request, Connection con, JsonGenerator jGenerator)
      throws SmartReportException , SQLException {
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      int limit = -1;
      // Same limit rule as the pivot list, except that here the NumberFormatException is rethrown
      // after errorMessage is set.
      if (request.getParameter(LABEL_LIMIT)!=null) {
          limit = Integer.parseInt(request.getParameter(LABEL_LIMIT));
      }
      // The search parameter must be present, because a missing value fails at trim and is
      // reported as the template list error. Rows are written as [id, name].
      String search =  request.getParameter("search");
      ps = con.prepareStatement("select sst_schedule_id,sst_templete_name from sr_schedule_templete where sst_templete_name like ?  order by sst_templete_name");
      ps.setString(1, "%" + search.trim() + "%");
      rs = ps.executeQuery();
      jGenerator.writeStartObject();
      jGenerator.writeArrayFieldStart("data");
      int i = 0;
      while (rs.next() && (limit == -1 || i < limit)) {
          jGenerator.writeStartArray();
          jGenerator.writeNumber(rs.getInt(1));
          jGenerator.writeString(rs.getString(2));
          jGenerator.writeEndArray();
          i++;
      }
      jGenerator.writeEndArray();
      jGenerator.writeEndObject();
    } catch (NumberFormatException e) {
      errorMessage = " limit should be numeric ";
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while processing the template list");
    } finally {
        if (rs != null) {
            rs.close();
            rs = null;
        }
        if (ps != null) {
            ps.close();
            ps = null;
        }
    }
  }

  /**
   * The Method is used for getReport Query
   * @param resquest
   * @param jGenerator
   * @throws SmartReportException
   */

  private void getReportQuery(HttpServletRequest resquest, JsonGenerator jGenerator)
      throws SmartReportException {
    try {
      // Query generation, including what is written to the generator, is left entirely to
      // CommonUtil.getReportQuery.
      CommonUtil.getReportQuery(resquest, jGenerator);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while generating Query");
    }
  }

  /**
   * The Method is used for getting ReportUserList
   * @param con
   * @param jGenerator
   * @throws SmartReportException
   */

  private void getReportUserList(Connection con, JsonGenerator jGenerator) throws SmartReportException {
    ResultSet rs = null;
    try {
      jGenerator.writeStartObject();
      // Roles are written as [name, id, "0"]; the constant selected column is read back as the
      // string "0".
      rs = DatabaseUtil.getResultSet(con, "select NAME,ID,0 selected from view_sr_roles order by ID ");
      jGenerator.writeArrayFieldStart("roles");
      while (rs.next()) {
          jGenerator.writeStartArray();
          jGenerator.writeString(rs.getString(1));
          jGenerator.writeString(rs.getString(2));
          jGenerator.writeString(rs.getString(3));
          jGenerator.writeEndArray();
      }
      jGenerator.writeEndArray();
      rs.close();
      rs = null;
      // Only users whose isActive is A or ACTIVE and whose email is non-blank are listed, as
      // [fullname, email, id, "0"].
      rs = DatabaseUtil.getResultSet(con, "select fullname,email,id,0 selected from view_sr_users where ( isActive = 'A' or isActive = 'ACTIVE' ) order by id");
      jGenerator.writeArrayFieldStart("users");
      while (rs.next()) {
          String email = rs.getString(2);
          if ((email != null) && (email.trim().length() > 0)) {
              jGenerator.writeStartArray();
              jGenerator.writeString(rs.getString(1));
              jGenerator.writeString(email);
              jGenerator.writeString(rs.getString(3));
              jGenerator.writeString(rs.getString(4));
              jGenerator.writeEndArray();
          }
      }
      jGenerator.writeEndArray();
      rs.close();
      rs = null;
      jGenerator.writeEndObject();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while generating role,user list");
    } finally {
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
   * The Method is used for checkMailTemplate
   * @param response
   * @param templateName
   * @param con
   * @param jGenerator
   * @throws SmartReportException
   */

  private void checkMailTemplate(HttpServletResponse response, String templateName, Connection con, JsonGenerator jGenerator)
      throws SmartReportException {
    ResultSet rs = null;
    try {
      // A blank or null name writes INVALID_PARA. Otherwise the reply is {"templateName":...,
      // "count":n}, counting exact name matches.
      if ((templateName != null) && (templateName.trim().length() > 0)) {
        rs = DatabaseUtil.getResultSet(con ,"select count(*) from sr_schedule_templete where SST_TEMPLETE_NAME='"+templateName+"'");
        jGenerator.writeStartObject();
        jGenerator.writeStringField("templateName", templateName);
        if (rs.next()) {
          jGenerator.writeNumberField("count", rs.getInt(1));
        } else {
          jGenerator.writeNumberField("count", 0);
        }
        jGenerator.writeEndObject();
      } else {
        response.getWriter().write(Errors.INVALID_PARA.toString());
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, errorMessage+" ::  ", e);
      throw new SmartReportException("Exception while searching Mail template");
    } finally {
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
   * The Method is used for getShorcutList
   * @param con
   * @param jGenerator
   * @param userId
   * @throws SmartReportException
   * @throws SQLException
   */

  private void getShorcutList(Connection con, JsonGenerator jGenerator, String userId)
      throws SmartReportException, SQLException {
    ResultSet rs = null;
    ResultSet rs1 = null;
    try {
      jGenerator.writeStartObject();
      jGenerator.writeArrayFieldStart("keyboard");
      String shortcutQuery  = "select SRFK_MAP,SRFK_KEY,SRFK_DESCRIPTION,SRFK_GROUP_NAME,CASE WHEN SRFK_IS_DEFAULT = 1 THEN 0 ELSE 1 END from sr_report_function_keys  ";
      // The Accounts group is excluded unless the user's inventory type is "0".
      if (!("0".equalsIgnoreCase(CommonUtil.getInventoryType(con, userId)))) {
        shortcutQuery = shortcutQuery + " where SRFK_GROUP_NAME <> 'Accounts' ";
      }
      shortcutQuery = shortcutQuery + "order by SRFK_GROUP_NAME";

      rs = DatabaseUtil.getResultSet(con,shortcutQuery);
      rs1 = DatabaseUtil.getResultSet(con, "SELECT PDF,EXCEL,ODS,CSV,SETTINGS,EMAILSCHEDULE,SENDMAIL FROM VIEW_SR_USERS WHERE NAME='" +ConnectionUtil.getEscapeString(userId) +"'");

      String group = null;
      Boolean isallowed = true;
      boolean flg = false;
      String duplicateKeyMap = null;

      // If the user has no VIEW_SR_USERS row, flg stays false and the keyboard array is written
      // empty.
      if (rs1.next()) {
          flg = true;
      }

      while (rs.next()) {
          if (flg) {
              String keyMap = rs.getString(1);
              String key = rs.getString(2);
              String desc = rs.getString(3);
              String  keyGroup = rs.getString(4);
              boolean isEditable = rs.getBoolean(5);

              // Keys settings, mail and schedule, and every key in the Downloads group, need a
              // permission column equal to "1". Each Downloads key must name a column of rs1 once
              // xls, mail and schedule are mapped, or the lookup throws and the whole list fails.
              if (keyMap.equalsIgnoreCase("settings") || keyMap.equalsIgnoreCase("mail") || keyMap.equalsIgnoreCase("schedule") || keyGroup.equalsIgnoreCase("Downloads")) {
                  if(keyMap.equalsIgnoreCase("xls")) {
                    duplicateKeyMap="excel";
                  } else if(keyMap.equalsIgnoreCase("mail")) {
                    duplicateKeyMap="sendmail";
                  } else if(keyMap.equalsIgnoreCase("schedule")) {
                    duplicateKeyMap="emailschedule";
                  } else {
                    duplicateKeyMap=keyMap;
                  }
                   if(rs1.getString(duplicateKeyMap).equalsIgnoreCase("1")) {
                      isallowed =true;
                   } else {
                      isallowed =false;
                   }
              } else {
               isallowed =true;
              }

              if(isallowed) {
                // Rows come sorted by group name, so each group object is opened once and closed
                // when the group changes. Example: two Downloads rows followed by one General row
                // give [{type:Downloads, values:[2]}, {type:General, values:[1]}].
                if (!(keyGroup.equalsIgnoreCase(group))) {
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
              }
          }
      }
      // Closes the last open group; with no allowed rows no group was opened, so only the outer
      // array is ended.
      if (group != null) {
        jGenerator.writeEndArray();
        jGenerator.writeEndObject();
      }
      jGenerator.writeEndArray();
      jGenerator.writeStringField(LABEL_STATUS, LABEL_SUCCESS);
      jGenerator.writeEndObject();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while processing the shortcut list");
    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
      } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Exception occured while closing the resultset:"+e);
      }
      try {
        if (rs1 != null) {
              rs1.close();
              rs1 = null;
        }
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "Exception while closing the result Set:-  ", e);
      }
    }
  }

  /**
   * The Method is used for getTemplateData
   * @param templateId
   * @param con
   * @param jGenerator
   * @throws SmartReportException
   */

  private void getTemplateData(String templateId, Connection con, JsonGenerator jGenerator)
      throws SmartReportException {
    ResultSet rs = null;
    try {
        // Joins the template with its schedule and writes at most one inner array holding the 16
        // columns as strings in select order. An unknown id gives an empty data array.
        String str = "select SST_SCHEDULE_ID,SST_TEMPLETE_NAME,SST_REPEAT_TYPE,SST_REPEAT_DAYS,SST_REPEAT_YEAR_MONTH,SST_END,  SST_END_DATE,SST_TIME,SST_ATTACH_TYPE, SST_SENDTO,SST_SENDTO_ID,SST_SENDTO_LIST,SST_MESSAGE,SST_REPEAT_DURATION,  MRS_NEXT_DATE,MRS_FROM_TIME from sr_schedule_templete left join med_report_schedule on (MRS_TEMPLATE_ID=SST_SCHEDULE_ID)  where SST_SCHEDULE_ID="+ templateId;
        rs = DatabaseUtil.getResultSet(con, str);
        jGenerator.writeStartObject();
        jGenerator.writeArrayFieldStart("data");
        if (rs.next()) {
          jGenerator.writeStartArray();
            jGenerator.writeString(rs.getString(1));
            jGenerator.writeString(rs.getString(2));
            jGenerator.writeString(rs.getString(3));
            jGenerator.writeString(rs.getString(4));
            jGenerator.writeString(rs.getString(5));
            jGenerator.writeString(rs.getString(6));
            jGenerator.writeString(rs.getString(7));
            jGenerator.writeString(rs.getString(8));
            jGenerator.writeString(rs.getString(9));
            jGenerator.writeString(rs.getString(10));
            jGenerator.writeString(rs.getString(11));
            jGenerator.writeString(rs.getString(12));
            jGenerator.writeString(rs.getString(13));
            jGenerator.writeString(rs.getString(14));
            jGenerator.writeString(rs.getString(15));
            jGenerator.writeString(rs.getString(16));
            jGenerator.writeEndArray();
        }
        jGenerator.writeEndArray();
        jGenerator.writeEndObject();
        rs.close();
        rs = null;
    } catch (Exception e) {
      errorMessage = "Exception while processing the template";
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException(errorMessage);
    } finally {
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
   * The Method is used for generating Pivot Xls
   * @param request
   * @param response
   * @param requestBody
   * @throws SmartReportException
   */

  private void generatePivotXls(HttpServletRequest request, HttpServletResponse response , Map requestBody)
      throws SmartReportException {
    try {
      // Export generation and writing the file to the response are done by SmartReportExport; any
      // failure becomes a pivot-report SmartReportException.
      SmartReportExport genXls = new SmartReportExport();
      genXls.generatePivotXls(request, response, requestBody);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while generating Pivot reports");
    }
  }

  /**
   * The method is used for generating Group Xls
   * @param con
   * @param request
   * @param response
   * @param requestBody
   * @param productId
   * @throws SmartReportException
   */

  private void generateGroupXls(Connection con, HttpServletRequest request, HttpServletResponse response, Map requestBody, int productId)
      throws SmartReportException {
    try {
      // Same delegation for grouped exports, with the connection and product id passed through.
      SmartReportExport genXls = new SmartReportExport();
      genXls.generateGroupXls(con, request, response, requestBody, productId);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, EXCEPTION, e);
      throw new SmartReportException("Exception while generating Grouped reports");
    }
  }

  /**
   * THe Method is used for save Report Filter
   * @param reportId
   * @param con
   * @param response
   * @param requestBody
   * @param productId
   * @throws SmartReportException
   * @throws SQLException
   */

  private void saveReportFilters(int reportId, Connection con, HttpServletResponse response, Map requestBody, int productId)
      throws SmartReportException , SQLException {
    PreparedStatement ps = null;
    try {
        String query = " insert into sr_report_filter(srf_report_id,srf_column_title,srf_operator,srf_value,srf_connector,retail_outlet_id,srf_type,srf_user_id) values (?,?,?,?,?,?,?,?)";
        ps = con.prepareStatement(query);
        // The rows replace all of the user's saved filters for this report and product. A missing
        // or empty list writes INVALID_FILTERS and leaves existing filters untouched.
        List filters = (ArrayList) requestBody.get("savefilters");
        if(filters!=null && !filters.isEmpty()) {
            con.setAutoCommit(false);
            int size = filters.size();
            for (int i = 0;i< size;i++) {
                Map row = (HashMap) filters.get(i);
                String title     = (String) row.get("colDefault");
                String connector = (String) row.get("connector");
                String operator  = (String) row.get("opr");
                String value     = (String) row.get("value");
                String type      = (String) row.get("type");
                // Validation happens while the batch is built, so a single invalid row returns
                // before the delete runs and the stored filters survive.
                if (!checkFilterParams(title, connector, operator, value, type)) {
                    response.getWriter().write(Errors.INVALID_FILTERS.toString());
                    return;
                }
                ps.setInt(1, reportId);
                ps.setString(2, title);
                ps.setString(3, operator);
                ps.setString(4, value);
                ps.setString(5, connector);
                ps.setInt(6,productId);
                ps.setString(7, type);
                ps.setString(8, userId);
                ps.addBatch();
            }

            // The delete runs only after every row has passed validation, and the delete and batch
            // insert commit together because auto-commit is off.
            DatabaseUtil.executeQuery(con, "delete from sr_report_filter where srf_report_id = "+ reportId + " and retail_outlet_id = "+productId+" and srf_user_id = '" + ConnectionUtil.getEscapeString(userId) + "'" );
            ps.executeBatch();
            con.commit();
            response.getWriter().write(getResponseMsg("Report filters saved successfully"));
        } else {
            response.getWriter().write(Errors.INVALID_FILTERS.toString());
        }
    } catch (Exception e) {
      rollBackOpr(con);
      LOGGER.log(Level.INFO, EXCEPTION, e);
      throw new SmartReportException("Exception while saving the filters");
    } finally {
        if (ps != null) {
            ps.close();
            ps = null;
        }
    }
  }

  /**
   * The Method is used for checking the filter params
   * @param title
   * @param connector
   * @param operator
   * @param value
   * @param type
   * @return
   */

  private boolean checkFilterParams(String title, String connector, String operator,  String value, String type) {
    // Fails at the first null field; empty strings pass. Example: value "" with all other fields
    // set returns true.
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

  /**
   * THe Method is used for rollback
   * @param con
   */
  private void rollBackOpr(Connection con) {
    // Accepts a null connection and only logs a rollback failure, so callers can use it inside
    // their catch blocks without a nested try.
    try {
      if (con != null) {
        con.rollback();
      }
    } catch (SQLException e) {
      LOGGER.log(Level.INFO," Unable to rollback :: ", e);
    }
  }
  /**
   * The Method is used for get Header Insert
   * @param reportId
   * @param productId
   * @return
   */

  private String getHeaderInsert(int reportId, int productId) {
    // Inserts a settings row with col_freeze 0 only when the report exists for the product and the
    // user has no row yet. A first freeze call inserts and then updates; later calls insert
    // nothing.
    String query = new StringBuilder()
    .append(" insert into sr_report_settings( report_id, retail_outlet_id, login_id,col_freeze )  select  srb.report_id,  srb.retail_outlet_id, '").append(ConnectionUtil.getEscapeString(userId)).append("' usr,")
    .append(" 0 position ").append(" from sr_report_base srb ")
    .append(" left join sr_report_settings srs ")
    .append(" on (").append(" srb.report_id = srs.report_id and ")
    .append(" srb.retail_outlet_id = srs.retail_outlet_id and ")
    .append(" srs.login_id = '").append(ConnectionUtil.getEscapeString(userId)).append("') ")
    .append(" where  srb.report_id = ").append(reportId)
    .append(" and ").append(" srb.retail_outlet_id = ")
    .append(productId).append("  and srs.report_id is null ").toString();
    return query;
  }

  /**
   * The Method is used for construct Ajx Data
   * @param dataCon
   * @param jGenerator
   * @param ajxQry
   * @param count
   * @param idCount
   * @return
   * @throws SmartReportException
   * @throws SQLException
   */

  private int constructAjxData(Connection dataCon,JsonGenerator jGenerator, String ajxQry, int count, int idCount) throws SmartReportException , SQLException {
    // Writes rows while the running count is below 10 + idCount, starting from count so a second
    // call continues the same cap. Returns the new running count.
    ResultSet rs = null;
    int colCount =0;
    int rowCount =count;
    try {
      boolean hasDec = false;
      rs = DatabaseUtil.getResultSet(dataCon, ajxQry);
      ResultSetMetaData rsmd = rs.getMetaData();
      colCount = rsmd.getColumnCount();

      if(colCount>2) {
          hasDec = true;
      }
      // The first two columns become value and label. With more than two columns, columns 3 onward
      // are joined with commas. Example: (7, Tea, Hot, Cup) becomes ["7","Tea","Hot,Cup"].
      while(rs.next() && (rowCount < (10+idCount))) {
          jGenerator.writeStartArray();
          jGenerator.writeString(rs.getString(1));
          jGenerator.writeString(rs.getString(2));
          if(hasDec) {
              StringBuilder resData = new StringBuilder();
              resData.setLength(0);
              // i runs from 2 to colCount-1, and i+1 turns it into the 1-based JDBC column index,
              // so the loop reads columns 3 through colCount.
              for(int i=2;i<colCount;i++) {
                  if(i>2) {
                      resData.append(",");
                  }
                  resData.append(rs.getString(i+1));
              }
              jGenerator.writeString(resData.toString());
          }
          jGenerator.writeEndArray();
          rowCount++;
      }
      rs.close();
      rs= null;
    } catch (Exception e) {
      LOGGER.log(Level.INFO, EXCEPTION, e);
      throw new SmartReportException(LABEL_INTERNAL_ERROR);
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
    }
    return rowCount;
  }

   /**
     * The method is used for updating report default view
     * @param reportId report id for which configuration has to update
     * @param productId product id for report
     * @param con connection Object
     * @param response
     */
    private void updateReportDefaultView(int reportId,Connection con, HttpServletResponse response, int productId) throws IOException,SmartReportException {
        try {
            // Sets MRB_SMART_ENABLED to 2 for this report and product; the success reply is
            // written after the try, so only when the update did not throw.
            DatabaseUtil.executeUpdate(con," UPDATE MED_REPORT_BASE SET MRB_SMART_ENABLED = 2 WHERE MRB_ID = "+reportId+" AND RETAIL_OUTLET_ID = "+productId);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(LABEL_INTERNAL_ERROR);
        }
        response.getWriter().write(getResponseMsg("Default report updated successfully"));

    }

    /**
     * Replies with {"version":...,"date":...} from sr_properties; a field is omitted when its
     * property row is absent.
     */
    private void getBuildVersions(HttpServletRequest request,
            Connection con, JsonGenerator jGenerator) throws SmartReportException , SQLException {
        ResultSet rs = null;
        try {
            jGenerator.writeStartObject();
            rs = DatabaseUtil.getResultSet(con,"select PROP_VALUE from sr_properties where PROP_NAME = 'BUILD_VERSION'");
            if(rs.next()) {
                jGenerator.writeStringField("version", rs.getString(1));
            }

            rs.close();
            rs= null;
            rs = DatabaseUtil.getResultSet(con,"select PROP_VALUE from sr_properties where PROP_NAME = 'BUILD_DATE_TIME'");
            if(rs.next()) {
                jGenerator.writeStringField("date", rs.getString(1));
            }
            rs.close();
            rs= null;
            jGenerator.writeEndObject();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, EXCEPTION, e);
            throw new SmartReportException(LABEL_INTERNAL_ERROR);
        } finally {
            if (rs!= null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Reports the current user's id, role, email, active state and one boolean per permission
     * column, each true when the column is above 0.
     */
    private void getUserPermission(HttpServletRequest request,
        Connection con, JsonGenerator jGenerator) throws SmartReportException, SQLException {
      ResultSet rs = null;
      try {
        jGenerator.writeStartObject();
        rs = DatabaseUtil.getResultSet(con,"SELECT ID,NAME,ROLEID,EMAIL,ISACTIVE,ROLENAME,PDF,EXCEL,ODS,CSV,SETTINGS,EMAILSCHEDULE,SENDMAIL  FROM VIEW_SR_USERS WHERE NAME = '"+ConnectionUtil.getEscapeString(userId)+"'");
        if (rs.next()) {
          jGenerator.writeNumberField("id", rs.getInt("ID"));
          jGenerator.writeStringField("name", rs.getString("NAME"));
          // getSession(false) returns the session that processRequest's earlier getSession() calls
          // created or found, so it is present here.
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
          // The export tab flag is true when any of the four export columns reads true through
          // getBoolean.
          jGenerator.writeBooleanField("isExportTabEnabled",rs.getBoolean("PDF") || rs.getBoolean("EXCEL") || rs.getBoolean("ODS") || rs.getBoolean("CSV"));


        } else {
          // With no user row, an ImpEngg service login receives every permission and roleId 0; any
          // other user gets an empty object.
          if(isServiceUserLogin.get()) {
            jGenerator.writeStringField("emailId", userId);
            jGenerator.writeBooleanField("isActive", true);
            jGenerator.writeBooleanField("pdf", true);
            jGenerator.writeBooleanField("excel", true);
            jGenerator.writeBooleanField("ods", true);
            jGenerator.writeBooleanField("csv", true);
            jGenerator.writeBooleanField("settings", true);
            jGenerator.writeBooleanField("emailSchedule", true);
            jGenerator.writeBooleanField("sendMail", true);
            jGenerator.writeBooleanField("isExportTabEnabled",true);
            jGenerator.writeNumberField("roleId", 0);
          }
        }
        jGenerator.writeEndObject();
      } catch (Exception e) {
        LOGGER.log(Level.INFO, EXCEPTION, e);
        throw new SmartReportException(LABEL_INTERNAL_ERROR);
      } finally {
        if (rs != null) {
          rs.close();
          rs = null;
      }
      }
    }

    /**
     * This method is used to check button access permission view
     *
     * @param con
     * @return
     * @throws Exception
     */
    public static boolean isSmartReportButtonViewExists(Connection con) throws Exception {
      // Each supported ConnectionUtil.databaseType value selects its own catalogue query for the
      // view; any other value throws before a query is run.
      String viewCheckQuery = null;
      if (ConnectionUtil.databaseType == 2) {
        viewCheckQuery = "SELECT count(*) FROM sys.views WHERE name = 'VIEW_SRBUTTON_ACCESS_CONFIG'";
      } else if (ConnectionUtil.databaseType == 1) {
        viewCheckQuery = "SELECT count(*) FROM user_views WHERE view_name ='VIEW_SRBUTTON_ACCESS_CONFIG'";
      } else if (ConnectionUtil.databaseType == 0) {
        viewCheckQuery = "SELECT count(*) FROM INFORMATION_SCHEMA.VIEWS WHERE table_name = 'VIEW_SRBUTTON_ACCESS_CONFIG'";
      } else if (ConnectionUtil.databaseType == 5) {
        viewCheckQuery = "select count(*) from information_Schema.views where table_schema=current_schema and table_name='view_srbutton_access_config'";
      } else {
        throw new Exception("Unsupported databseType");
      }
      ResultSet rs = null;
      try {
        rs = DatabaseUtil.getResultSet(con, viewCheckQuery);
        // True only when the catalogue count is above zero. Query failures are logged with the
        // query text and rethrown to the caller.
        if (rs.next() && rs.getInt(1) > 0) {
          return true;
        } else {
          return false;
        }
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
