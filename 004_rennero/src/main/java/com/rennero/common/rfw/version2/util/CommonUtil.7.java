package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.APIErrorCodes;
import com.rennero.common.rfw.util.ReportExporterUtil;
import com.rennero.common.rfw.util.SmartReportDesigner;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.util.SmartReportExport;
import com.rennero.raymedi.common.util.SendMailAuthenticationUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.commonweb.util.SendReportUtil;
import com.rennero.raymedi.commonweb.util.SendScheduledEMail;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Function of RFWCommonUtil is to update logo in report and send report via
 * email with given details
 */
public final class CommonUtil {
  private static final Logger LOGGER = Logger.getLogger("RFWCommonUtil.class");
  private static SmartReportDesigner reportDesigner = null;

  public static void exportReport(final HttpServletRequest request, final String query, final String subtitle,
      final Hashtable jasperProp, final String repName, final String reportId, final String dsName) {

    reportDesigner = new SmartReportDesigner(reportId);
    StringBuilder companyInfo = new StringBuilder(0);
    if ((String) request.getSession(false).getAttribute("COMPANY_NAME") != null) {
      companyInfo.append((String) request.getSession(false).getAttribute(
          "COMPANY_NAME"));
      if ((String) request.getSession(false).getAttribute("ADDRESS") != null) {
        companyInfo.append(", ");
        companyInfo.append((String) request.getSession(false).getAttribute(
            "ADDRESS"));
      }
      reportDesigner.setAddressOne(companyInfo.toString());
    }

    final String hasDuplicateName = (String) jasperProp
        .get("HAS_DUPLICATE_NAMES");

    if (hasDuplicateName != null && "1".equalsIgnoreCase(hasDuplicateName)) {
      reportDesigner.setQuery("select * from (" + query
          + ") sr_temp_table");
    } else {
      reportDesigner.setQuery(query);
    }

    reportDesigner.setPrintSummaryValues(null);
    reportDesigner.setTitlePosition("LEFT");
    reportDesigner.setPrintTitleOnEachPage(true);

    if (query.toLowerCase().indexOf("rollup") > -1) {
      final String exportWithGroup = (String) jasperProp.get("EXPORT_GROUP");
      if ("TRUE".equalsIgnoreCase(exportWithGroup)) {
        reportDesigner.setGroupEnabled(true);
        reportDesigner.setTotalBRF(true);
        reportDesigner.setDisplayOpeningBalance(true);
        reportDesigner.setExportGroup(true);
      } else {
        reportDesigner.setGroupEnabled(false);
        reportDesigner.setTotalBRF(false);
        reportDesigner.setDisplayOpeningBalance(false);
        reportDesigner.setExportGroup(false);
      }
    }
    reportDesigner.setTitle(repName);
    if (request != null) {
      final String userId = (String) request.getSession().getAttribute(
          "LOGIN_ID");
      final String sessionId = request.getSession().getId();
      if (userId != null && userId.trim().length() > 0) {
        reportDesigner.setUserId(userId);
        reportDesigner.setSessionId(sessionId.substring(sessionId.length() - 4));
      }
    }
    final String toPrintView = (String) request
        .getAttribute("PRINT_VIEW_COLUMNS");
    LOGGER.log(Level.INFO, "To Print view " + toPrintView);
    reportDesigner.setPrintViewColumns(toPrintView);

    reportDesigner.setDsName(dsName);
    reportDesigner.setPdfCellSpace(0);
    if (subtitle != null) {
      reportDesigner.setSubTitle(subtitle);
    } else {
      if ("Y".equalsIgnoreCase(repName)) {
        reportDesigner.setSubTitle("reporttitle");
      }
    }

    if (jasperProp != null) {
      reportDesigner.setJasperProp(dsName, jasperProp);
    }

    request.getSession().setAttribute("rfwDesigner", reportDesigner);
  }

  public static boolean updateImgFields(final int reportId,
      final Connection con, final String userId,
      final HttpServletResponse response, final Map cols, 
      final int productId) throws SmartReportException {
    try {
      final String head = (String) cols.get("header");
      final String sub = (String) cols.get("subHeader");
      boolean dataEmpty = true;
      if (head == null || sub == null) {
        response.getWriter().write(APIErrorCodes.Errors.EMPTY_VALUE.toString());
        return false;
      } else {
        if (head.trim().length() > 0) {
          final String str = "UPDATE  SR_REPORT_BASE SET IMAGE_HEADER=?"
                + " WHERE REPORT_ID=" + reportId
                + " AND RETAIL_OUTLET_ID=" + productId;
          try (PreparedStatement pstmt = con.prepareStatement(str)) {
            pstmt.setString(1, head);
            pstmt.executeUpdate();
          }
          LOGGER.log(Level.INFO, "\n header Update executed \n\n" + head + "\n\n");
          dataEmpty = false;
        }
        if (sub.trim().length() > 0) {
          final String str = "UPDATE  SR_REPORT_BASE SET IMAGE_SUB_HEADER=?"
                + " WHERE REPORT_ID=" + reportId
                + " AND RETAIL_OUTLET_ID=" + productId;
          try (PreparedStatement pstmt = con.prepareStatement(str)) {
            pstmt.setString(1, sub);
            pstmt.executeUpdate();
          }
          LOGGER.log(Level.INFO, "\n sub header Update executed \n" + sub);
          dataEmpty = false;
        }
        if (dataEmpty) {
          response.getWriter().write(APIErrorCodes.Errors.EMPTY_VALUE.toString());
          return false;
        }
      }
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
      throw new SmartReportException(ex.getMessage());
    }
    return true;

  }

  public static boolean updateRepKeys(final int reportId,
      final Connection con, final String userId,
      final HttpServletResponse response, final Map clientParameters, 
      final int productId) throws SmartReportException, SQLException {

    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement("UPDATE SR_REPORT_FUNCTION_KEYS SET SRFK_KEY = ?"
          + "  WHERE SRFK_MAP = ? AND SRFK_IS_DEFAULT = 0");

      final List repKey = (ArrayList) clientParameters.get("keyboard");
      con.setAutoCommit(false);

      if (repKey == null) {
        response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        return false;
      } else {
        if (!repKey.isEmpty()) {
          for (int i = 0; i < repKey.size(); i++) {
            final Map row = (HashMap) repKey.get(i);
            final String key = (String) row.get("key");
            final String map = (String) row.get("map");

            if (key == null || map == null) {
              con.rollback();
              response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
              return false;
            } else {
              stmt.setString(1, key);
              stmt.setString(2, map);
              stmt.addBatch();
            }
          }
          stmt.executeBatch();
        }
      }

      // All key updates are committed as one transaction
      stmt.close();
      stmt = null;
      con.commit();
    } catch (Exception ex) {
      con.rollback();
      LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", ex);
      throw new SmartReportException(ex.getMessage());
    } finally {
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    }
    return true;
  }

  public static void sendEmailReports(final Connection con,
      final HttpServletRequest request, final HttpServletResponse response,
      final Map clientParameters, final boolean isGroup, 
      final int productId)
      throws IOException, SmartReportException, ServletException, SQLException {

    String fileName = null;
    if (isGroup) {
      final SmartReportExport genXls = new SmartReportExport();
      genXls.generateGroupXls(con, request, response, clientParameters, 
          productId);
      fileName = (String) request.getAttribute("exportedFileName");
    } else {
      request.setAttribute("printHide", "true");
      request.setAttribute("footerHide", "true");
      String dsName = "jdbc/csdb";

      dsName = getNullCheckedValue(dsName);
      request.setAttribute("dsname", dsName);
      final SmartReportDesigner reportDesigner = (SmartReportDesigner) request
          .getSession().getAttribute("rfwDesigner");
      fileName = getCustomizedFileName(reportDesigner);
      request.setAttribute("exportedFileName", fileName);
    }

    String fileType = (String) clientParameters.get("type");

    final String reportId = (String) clientParameters.get("reportId");

    final List toEmailArrayIds = (ArrayList) clientParameters.get("receivers");
    final List toEmailArrayCCIds = (ArrayList) clientParameters
        .get("receiversCC");

    String toEmailIds = null;
    String toEmailCCIds = null;

    final String from = (String) clientParameters.get("senderid");
    final String subject = (String) clientParameters.get("subject");
    final String message = (String) clientParameters.get("message");
    
    if (!checkEmailParams(clientParameters)) {
      response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
      return;
    }

    if (!"PDF".equalsIgnoreCase(fileType) && !"CSV".equalsIgnoreCase(fileType)
        && !"XLSX".equalsIgnoreCase(fileType)
        && !"ODS".equalsIgnoreCase(fileType)) {
      response.getWriter().write(APIErrorCodes.Errors.INVALID_EXPORT_TYPE.toString());
      return;
    }
    if (!isGroup) {
      final String resString = ReportExporterUtil.processRequest(request,
          response);
      if (resString != null && resString.indexOf("failed") > 0) {
        response.getWriter().write(APIErrorCodes.Errors.MAIL_SEND_PROBLEM.toString());
        return;
      }
    }
    toEmailIds = getEmailIds(toEmailArrayIds, con, false);
    toEmailCCIds = getEmailIds(toEmailArrayCCIds, con, false);

    if (fileType == null) {
      fileType = "pdf";
    }
    request.setAttribute("exportedFileType", fileType);

    final boolean layerView = Boolean
        .valueOf(request.getParameter("layerView"));
    if (layerView) {
      request.setAttribute("layerView", String.valueOf(layerView));
      request.setAttribute("printHide", "true");
      request.setAttribute("footerHide", "true");
    }

    try {
      String smtpHostname = null;
      String smtpUsername = null;
      String smtpPassword = null;
      String fromMailId = null;
      String portNo = null;

      final Map<String, String> configValueMap = new HashMap<String, String>();

      updateDefaultConfigValue(con, configValueMap);
      
      smtpHostname = configValueMap.get("smtp_hostname");
      smtpHostname = getNullCheckedValue(smtpHostname) != null ? smtpHostname : "";
      
      smtpUsername = configValueMap.get("smtp_username");
      smtpUsername = getNullCheckedValue(smtpUsername) != null ? smtpUsername : "";
      
      smtpPassword = configValueMap.get("smtp_password");
      smtpPassword = getNullCheckedValue(smtpPassword) != null ? smtpPassword : "";
      
      fromMailId = configValueMap.get("fromMailId");
      fromMailId = getNullCheckedValue(fromMailId) != null ? fromMailId : "";
      
      portNo = configValueMap.get("port_no");
      portNo = getNullCheckedValue(portNo) != null ? portNo : "25";

      smtpHostname = getNullCheckedValue(smtpHostname);

      if (smtpHostname != null) {
        LOGGER.log(Level.INFO, "SMTP Server Name/IpAddress : " + smtpHostname);
        request.setAttribute("hostAvailable", "true");
      }

      if (getNullCheckedValue(toEmailIds) == null) {
        response.getWriter().write(APIErrorCodes.Errors.EMAILID_NOT_AVAILABLE.toString());
        return;
      } else if (!SendReportUtil.emailValidate(toEmailIds)) {

        response.getWriter().write(APIErrorCodes.Errors.INVALID_EMAILID.toString());
        return;
      }

      if (toEmailCCIds != null && toEmailCCIds.trim().length() <= 0) {
        toEmailCCIds = null;
      }

      request.setAttribute("mailContent", message);

      if ("xls".equalsIgnoreCase(fileType)
          || "xlsx".equalsIgnoreCase(fileType)) {
        fileType = ReportExporterUtil.getXlsxExt().substring(1);
      }

      /** FILE SIZE VALIDATION CODE START */
        String actualFileName = fileName + "." + fileType;
        File f = new File(actualFileName);
        long fileSize = f.length();
        double fileSizeInMB = fileSize / 1048576.0;
        if(fileSizeInMB > SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE){
          response.getWriter().write(CommonUtil.getSuccessResponseMsg("File size exceeded. Actual size : " + 
            fileSizeInMB + "(MB), Maximum size : " + SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE + "(MB)"));
          return;
        }
      /** FILE SIZE VALIDATION CODE END */

      boolean tls = false;
      boolean b = false;

      if (!(smtpUsername == null || "null".equalsIgnoreCase(smtpUsername) || smtpUsername.trim().length() <= 0)) {
        tls = true;
        b = true;
      }

      final SendMailConfig mailConfig = new SendMailConfig(smtpHostname, smtpUsername, smtpPassword,
          Integer.parseInt(portNo), tls, b);

      final Map<String, String> mailSentMap = new LinkedHashMap<String, String>();
      mailSentMap.putAll(sendExportedReport(request, mailConfig, fileName, fileType, from,
          subject, message, toEmailIds, toEmailCCIds));

      final boolean mailSent = Boolean.parseBoolean(mailSentMap.get("mailSent"));

      if (!mailSent) {
        final String errorMessage = mailSentMap.get("Message");
        if(errorMessage != null && errorMessage.contains("exceeds maximum fixed size")){
          response.getWriter().write("{ \"status\" : \"error\",\"message\":\"File size exceeded. Actual size : " + fileSizeInMB + "(MB)\",\" Maximum size\" : \"" +  SendMailAuthenticationUtil.ATTACHMENT_FILE_SIZE + "(MB)\"}");
        }else{
          response.getWriter().write(APIErrorCodes.Errors.MAIL_SEND_PROBLEM.toString());
        }
        return;
      } else {
        request.setAttribute("sent", "sent");
      }
      if (layerView) {
        request.setAttribute("layerViewClose", "true");
      }

      final StringBuffer sentBy = new StringBuffer((String) request.getSession()
          .getAttribute("LOGIN_ID"));

      SendScheduledEMail.updateSendingHistort(toEmailIds, message, sentBy,
          Integer.parseInt(reportId), 'M');

    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception RFWCommonUtil ::", ex);
    }
    response.getWriter().write(getSuccessResponseMsg("mail sent successfully"));
  }

  public static Map<String, String> sendExportedReport(final HttpServletRequest request,
      final SendMailConfig mailConfig, String fileName, final String fileType,
      final String from, final String subject, final String message,
      final String toEmailIds, final String toCCEmailIds) throws Exception {

    final String org_fileName = fileName; // Original file name to be deleted

    new SendMailAuthenticationUtil();
    fileName = fileName + "." + fileType;

    final File file = new File(fileName);

    final String absolutePathOfFirstFile = file.getAbsolutePath();

    LOGGER.log(Level.INFO, "The file is          : " + fileName);
    LOGGER.log(Level.INFO, "The absolute path is : " + absolutePathOfFirstFile);

    String[] to = {};
    if (toEmailIds != null && !"".equals(toEmailIds)) {
      to = toEmailIds.split(",");
    }

    String[] tocc = null;

    if (toCCEmailIds != null && toCCEmailIds.trim().length() > 0) {
      tocc = toCCEmailIds.split(",");
    }
    LOGGER.log(Level.INFO, "from      : " + from);
    LOGGER.log(Level.INFO, "subject   : " + subject);
    LOGGER.log(Level.INFO, "message   : " + message);

    final Map<String, String> mailSent = new LinkedHashMap<String, String>();
    if (to.length > 0) {

      /** sending mail functionality start */
        try {
        String[] fileNameArr = new String[1];
        fileNameArr[0] = fileName;
        SendMailAuthenticationUtil.postMail(mailConfig, to, tocc, null, from, subject, message, fileNameArr, null);
          mailSent.put("mailSent", "true");
          mailSent.put("Message", "Success");
        LOGGER.log(Level.INFO, " Mail sent Successfuly");
        } catch (Exception e) {
          mailSent.put("mailSent", "false");
          mailSent.put("Message", e.getMessage());
          LOGGER.log(Level.INFO, "Exception", e);

        }
      /** sending mail functionality end */

    } else {
      LOGGER.log(Level.SEVERE, " To Address is empty!!!");
    }

    SendReportUtil.deleteProcessedFiles(org_fileName);
    return mailSent;
  }

  public static String getEmailIds(final String emailsIds, final Connection con)
      throws SmartReportException, SQLException {
    StringBuilder emailBuilder = null;
    String emails = null;

    StringBuilder tempEmails = null;

    if (emailsIds != null && emailsIds.length() > 0) {
      final String toEmailArrayIds[] = emailsIds.split(",");
      final int arrySize = toEmailArrayIds.length;

      emailBuilder = new StringBuilder();

      for (int i = 0; i < arrySize; i++) {
        tempEmails = getEmails(toEmailArrayIds[i], con);
        if (tempEmails != null && tempEmails.length() > 0) {
          emailBuilder.append(tempEmails.toString().trim());
        }
      }
    }

    // Drop the trailing comma
    if (emailBuilder != null && emailBuilder.length() > 0) {
      emails = emailBuilder.substring(0, emailBuilder.length() - 1);
    }

    return emails;
  }

  public static String getEmailIds(final List toEmailArrayIds,
      final Connection con, final boolean checkIds) throws SmartReportException,
      SQLException {
    StringBuilder emailBuilder = null;
    String emails = null;

    StringBuilder tempEmails = null;

    if (toEmailArrayIds != null && toEmailArrayIds.size() > 0) {
      final int arrySize = toEmailArrayIds.size();

      emailBuilder = new StringBuilder();

      for (int i = 0; i < arrySize; i++) {
        final HashMap row = (HashMap) toEmailArrayIds.get(i);
        tempEmails = getEmails(row, con, checkIds);
        if (tempEmails != null && tempEmails.length() > 0) {
          emailBuilder.append(tempEmails.toString().trim());
        }
      }
    }

    // Drop the trailing comma
    if (emailBuilder != null && emailBuilder.length() > 0) {
      emails = emailBuilder.substring(0, emailBuilder.length() - 1);
    }

    return emails;
  }

  /**
   * Resolves a role name to its users' e-mail ids, or else accepts the name
   * itself when it is the e-mail id of an active user.
   */
  private static StringBuilder getEmails(final String name, final Connection con)
      throws SmartReportException, SQLException {

    final String POSTGRE_ROLES_EMAIL_IDS = "select distinct email from view_sr_users where rolename = ? ";
    StringBuilder emails = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      emails = new StringBuilder();
      emails.setLength(0);

      boolean flg = false;

      pstmt = con.prepareStatement(POSTGRE_ROLES_EMAIL_IDS);
      pstmt.setString(1, name);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        flg = true;
        final String email = rs.getString(1);
        if (SendReportUtil.emailValidate(email)) {
          emails.append(email.trim());
          emails.append(",");
        }
      }
      rs.close();
      rs = null;
      pstmt.close();
      pstmt = null;
      if (!flg) {
        int tempCount = 0;

        final String POSTGRE_USERS_EMAIL_IDS = "select count(*) from view_sr_users where email = ?"
            + " and ( isActive = 'A' or isActive = 'ACTIVE' ) ";
        pstmt = con.prepareStatement(POSTGRE_USERS_EMAIL_IDS);
        pstmt.setString(1, name);
        rs = pstmt.executeQuery();
        if (rs.next()) {
          tempCount = rs.getInt(1);
        }

        if (tempCount >= 1 && SendReportUtil.emailValidate(name)) {
          emails.append(name.trim());
          emails.append(",");
        }
        rs.close();
        rs = null;
        pstmt.close();
        pstmt = null;
      }

    } catch (SmartReportException e) {
      emails = null;
      throw e;
    } catch (Exception e) {
      emails = null;
      LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
      throw new SmartReportException(e.getMessage());
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }

    return emails;
  }

  private static StringBuilder getEmails(final HashMap row, final Connection con,
      final boolean checkIds) throws SmartReportException, SQLException {

    final String POSTGRE_ROLE_SELECT_STATEMENT_CHECK_ROLES = "select count(*) from view_sr_roles where name = ? ";
    final String POSTGRE_ROLES_EMAIL_IDS = "select distinct email from view_sr_users where rolename = ? ";
    final String POSTGRE_USERS_EMAIL_IDS_CHECK_USER = "select count(*) from view_sr_users where email = ?"
        + " and ( isActive = 'A' or isActive = 'ACTIVE' ) ";

    StringBuilder emails = null;

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    int tempCount;
    String name;
    String type;

    try {
      emails = new StringBuilder();

      emails.setLength(0);

      type = (String) row.get("type");
      name = (String) row.get("name");

      if (type == null) {
        throw new SmartReportException(" Invalid type in receiver list ");
      }

      if ("role".equalsIgnoreCase(type)) {

        // check role or name

        if (checkIds) {
          tempCount = 0;

          pstmt = con.prepareStatement(POSTGRE_ROLE_SELECT_STATEMENT_CHECK_ROLES);
          pstmt.setString(1, name);
          rs = pstmt.executeQuery();

          if (rs.next()) {
            tempCount = rs.getInt(1);
          }

          rs.close();
          rs = null;
          pstmt.close();
          pstmt = null;

          if (tempCount == 0) {
            throw new SmartReportException(
                " Invalid role specified in mail list ");
          }
        }

        pstmt = con.prepareStatement(POSTGRE_ROLES_EMAIL_IDS);
        pstmt.setString(1, name);
        rs = pstmt.executeQuery();

        while (rs.next()) {
          final String email = rs.getString(1);
          if (SendReportUtil.emailValidate(email)) {
            emails.append(email.trim());
            emails.append(",");
          }

        }
        rs.close();
        rs = null;
        pstmt.close();
        pstmt = null;

      } else {

        if (checkIds) {
          tempCount = 0;

          pstmt = con.prepareStatement(POSTGRE_USERS_EMAIL_IDS_CHECK_USER);
          pstmt.setString(1, name);
          rs = pstmt.executeQuery();

          if (rs.next()) {
            tempCount = rs.getInt(1);
          }

          rs.close();
          rs = null;
          pstmt.close();
          pstmt = null;

          if (tempCount == 0) {
            throw new SmartReportException(
                " Invalid user specified in mail list ");
          }
        }

        if (SendReportUtil.emailValidate(name)) {
          emails.append(name.trim());
          emails.append(",");
        } else {
          throw new SmartReportException("Invalid email id");
        }
      }
    } catch (SmartReportException e) {
      emails = null;
      throw e;
    } catch (Exception e) {
      emails = null;
      LOGGER.log(Level.INFO, "Exception RFWCommonUtil ::", e);
      throw new SmartReportException(e.getMessage());
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }

    return emails;
  }

}
