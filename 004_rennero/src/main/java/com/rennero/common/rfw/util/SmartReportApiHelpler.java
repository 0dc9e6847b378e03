package com.rennero.common.rfw.util;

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

/**
 * APIHelper class implement SmartReport Functionalaties to frontend
 * It handles Get, Post, Put, Delete request
 */
@SuppressWarnings("unchecked")
public class SmartReportApiHelpler implements ApiHelperInterface {

  private static final Logger LOGGER = Logger.getLogger("SmartReportsApiHelpler.class");
  String userId = null;
  String roleId = null;
  String baseProduct = "";
  String langPre = null;
  String baseDb = "";
  String dateColumnFilter = null;
  String columnDateFilterName = null;
  String baseDateFilterName = "Date";
  String dateFilter = null;
  boolean isAdmin = false;
  boolean isScreen = true;
  boolean hasAdminRights = false;
  public boolean isServiceUserLogin = false;

  String errorMessage = "Internal server Error";


  private static final Integer POST = 1;
  private static final Integer READ = 2;
  private static final Integer PUT = 3;
  private static final Integer DELETE = 4;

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



  @Override
  public void processRequest(HttpServletRequest request, HttpServletResponse response) {}
  
  private String getResponseMsg(String msg) {
    return "{\"status\":\"success\",\"message\":\"" + msg + "\"}";
  }


  @Override
  public void processRequest(int reportId, HttpServletRequest request,
      HttpServletResponse response, int type, String oprType) {

    JsonGenerator jGenerator = null;
    Connection con = null;
    ResultSet rs = null;
    PrintWriter outjack = null;
    Map columnsMap = null;

    try {
      isScreen = true;
      userId = (String) request.getSession().getAttribute("LOGIN_ID");
      con = RFWCommonUtil.getConnection(request);
      LOGGER.log(Level.INFO, "  RFWCommonUtil.getConnection(request) )()()()()", con);
      String taxType = (String) request.getSession().getAttribute("taxType");
      if (taxType == null) {
        taxType = RFWCommonUtil.getDefaultTaxType();
        request.getSession().setAttribute("taxType", taxType);
      }
      if (SetupConfig.PRODUCT_NAME != null) {
        baseProduct = SetupConfig.PRODUCT_NAME.trim().toUpperCase();
      }

      LOGGER.log(Level.INFO, "User Id :: ", userId);
      hasAdminRights = false;
      hasAdminRights = RFWCommonUtil.validateUserPermission(con, userId, "SETTINGS");;
      String userRole = (String) request.getSession().getAttribute("USER_ROLE");
      if ("admin".equalsIgnoreCase(userRole)
          || "hq_admin".equalsIgnoreCase(userRole)) {

        isAdmin = true;
      } else {
        isAdmin = false;
      }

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

      if (type == POST || type == PUT) {
        columnsMap = readRequestBody(request, jGenerator);
        if (columnsMap == null) {
          return;
        }
      }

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
    Map columnsMap = null;
    try {
      StringBuilder jsonBuilder = new StringBuilder();
      jsonBuilder.setLength(0);
      String dataStr = null;
      InputStream body = request.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(body, "utf-8"));
      while ((dataStr = br.readLine()) != null) {
        jsonBuilder.append(dataStr);
      }
      if (jsonBuilder.length() > 0) {
        JSONObject colData = new JSONObject(jsonBuilder.toString());
        columnsMap = JSONUtil.getHashMap(colData);
      }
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
    try {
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
    try {
      if (oprType != null) {
        String userType = (String) request.getSession().getAttribute("USER_TYPE");
        if ("meta".equalsIgnoreCase(oprType)) {
          getMetaData(reportId, request, con, jGenerator, productId, true);
        } else if ("settings".equalsIgnoreCase(oprType)) {
          getReportSettings(reportId, request, con, jGenerator, productId);
        } else if ("relatedReports".equalsIgnoreCase(oprType)) {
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
          String checkPivName = request.getParameter("check");
          int prodId = Integer.parseInt(request.getParameter("productId"));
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
        } else if ("version".equalsIgnoreCase(oprType)) {
          getBuildVersions(request, con, jGenerator);
        } else if ("gengroupxls".equalsIgnoreCase(oprType)) {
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

}
