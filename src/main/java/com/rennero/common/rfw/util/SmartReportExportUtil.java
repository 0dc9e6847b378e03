/*
 * Builds report export queries and writes the export file for a report. getExportQuery prepares
 * category columns, runs the report procedure and returns the export SQL, and also stores the
 * caller's user id in the static Name. createSRFExport reads Name back as the scheduled user name,
 * so it depends on getExportQuery having run first; because Name is static, every thread shares
 * it. createSRFExport fills a SmartReportDesigner through exportReport, deletes any earlier file
 * with the same customized name, and then calls exportreportsch. exportreportsch runs the query,
 * counts the rows and passes the data to a format-specific exporter.
 */
package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.db.CustomView;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRResultSetDataSource;

public class SmartReportExportUtil {

  /**
   * Set up by the static block: index i holds "0." followed by i zeros, and index 0 stays null.
   */
  private static final String[] JASPER_NUMERIC_PATTERN = new String[10];
  private static final String PATTERN = "_PATTERN";
  /**
   * Mutable shared state: it holds the user id from the most recent getExportQuery call and starts
   * out empty.
   */
  private static String Name = "";
  private static final String NUM_VAL = "_NUMERICVALUE";
  private static final String SUM_COLUMN = "SUM_COLUMN";
  private static final String EXP_GRP = "EXPORT_GROUP";
  private static final String EXCEPTION = " Exception :: ";
  private static final Logger LOGGER = Logger.getLogger("SmartReportExportUtil.class");

  static {
    // Each pass appends one zero, so i=1 gives "0.0" and i=3 gives "0.000".
    String format = "0.";
    JASPER_NUMERIC_PATTERN[0] = null;
    for (int i = 1; i < 10; i++) {
      format += "0";
      JASPER_NUMERIC_PATTERN[i] = format;
    }
  }

  /**
   * ifnull turns a missing IS_CATEGORY into 0, and any positive value makes insertDeleteCatCols
   * run in mode 5 before the report procedure. Every exception, SQL ones included, is logged and
   * rethrown as a SmartReportException that carries only the message.
   */
  public static String getExportQuery(Connection con, int qid, int productId, String retailFilter,
      Hashtable hmap, String userId, boolean isGrouped, String taxType)
      throws SmartReportException, SQLException {
    ResultSet rs = null;
    Name = userId;
    try {
      int isCategoryRpr = 0;
      rs = DatabaseUtil.getResultSet(con, " select ifnull(IS_CATEGORY,0) from SR_REPORT_BASE "
          + "where REPORT_ID = " + qid + " and retail_outlet_id = " + productId);
      if (rs.next()) {
        isCategoryRpr = rs.getInt(1);
      }
      if (isCategoryRpr > 0) {
        CommonUtil.insertDeleteCatCols(null, con, qid, 5, null, null);
      }
      // The lookup cursor is closed before the procedure and query builder run, and the finally
      // block only closes it if an exception came first.
      rs.close();
      rs = null;
      CommonUtil.executeReportProcedure(con, null, qid, productId, retailFilter);
      // getQuery receives the negation of isGrouped, so a grouped request passes false.
      return RFWSQLUtil.getQuery(con, qid, retailFilter, null, null, null, hmap, null, 1, productId,
          userId, (!isGrouped), null, false, Collections.emptyList(), taxType);

    } catch (Exception e) {
      LOGGER.log(Level.INFO, EXCEPTION, e);
      throw new SmartReportException(e.getMessage());
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
    }
  }

  /**
   * response is always null on this path, so the exporters only write to the file location in
   * exportpath.
   */
  public static String createSRFExport(HttpServletRequest request, CustomView resultSet,
      Hashtable hmap, Connection con, String query, String compName, String repName,
      String resourceName, String type, String exportpath, String printViewColumn,
      String reporttitle, String dispDate, int reportId)throws SmartReportException,
      SQLException, ServletException {

    String timeZone = null;
    SmartReportDesigner reportDesigner = new SmartReportDesigner(String.valueOf(reportId));
    reportDesigner.setUserNameDuringSchedule(Name);
    Hashtable jasperProp = RFWSQLUtil.getJasperProp(resultSet, hmap, con);
    exportReport(reportDesigner, query, compName, jasperProp, repName, resourceName,
        printViewColumn, reporttitle);
    String userId = null;
    if (request != null) {
      userId = (String) request.getSession().getAttribute("LOGIN_ID");
    }
    // dispDate is expected as "A#B", which gives the subtitle "FromDate : A, ToDate : B" and
    // replaces any subtitle exportReport set.
    if (dispDate != null && dispDate.trim().length() > 0) {
      String[] disp = dispDate.split("#");
      reportDesigner.setSubTitle("FromDate : " + disp[0] + ", ToDate : " + disp[1]);
    }
    timeZone = CommonUtil.getUserDefaultTimeZone(con);
    // Removes an existing file at exportpath + customized name + "." + type, e.g. "x.pdf", so the
    // new export does not sit beside a stale one. userId stays null when there is no request.
    if (exportpath != null) {
      File delFile = new File(exportpath + CommonUtil.getCustomizedFileName(reporttitle,
          repName, userId) + "." + type);
      delFile.delete();
    }
    return exportreportsch(reportDesigner, con, resourceName, type, request, null, exportpath,
        repName, reporttitle, timeZone);

  }

  /**
   * Returns true only for the codes 2, 3, 4, 6, 7 and 8, and false for every other value.
   */
  private static boolean checkColumnType(int column) {
    boolean flag = false;
    if (column == 4) {
      flag = true;
    } else if (column == 6) {
      flag = true;
    } else if (column == 8) {
      flag = true;
    } else if (column == 3) {
      flag = true;
    } else if (column == 2) {
      flag = true;
    } else if (column == 7) {
      flag = true;
    }
    return flag;
  }

  /**
   * The company name passed in becomes address line one. The group flags are only set when the
   * query contains "rollup" in any letter case; otherwise they keep the designer's own values.
   */
  private static void exportReport(SmartReportDesigner reportDesigner, String query,
      String addressOne, Hashtable jasperProp, String repName, String resourceName,
      String printViewColumn, String reporttitle) {
    reportDesigner.setOutletName("");
    reportDesigner.setAddressOne(addressOne);
    reportDesigner.setAddressTwo("");
    reportDesigner.setPrintSummaryValues(null);
    reportDesigner.setTitlePosition("LEFT");
    reportDesigner.setPrintTitleOnEachPage(true);
    if (query.toLowerCase().indexOf("rollup") > -1) {
      String exportWithGroup = (String) jasperProp.get(EXP_GRP);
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
    reportDesigner.setPdfCellSpace(0);
    String dsname = CommonUtil.getNullCheckedValue(resourceName);
    reportDesigner.setDsName(dsname);
    String sumfield = (String) jasperProp.get(SUM_COLUMN);
    // Printing a sum needs a non-blank SUM_COLUMN and grouping turned off, so a grouped rollup
    // export never gets this flag.
    if (sumfield != null && sumfield.trim().length() != 0 && !reportDesigner.getGroupEnabled()) {
      reportDesigner.setPrintSum(true);
    }
    if ("Y".equalsIgnoreCase(repName)) {
      reportDesigner.setSubTitle(reporttitle);
    }
    if (jasperProp != null) {
      reportDesigner.setJasperProp(dsname, jasperProp);
    }
    String hasDuplicateName = (String) jasperProp.get("HAS_DUPLICATE_NAMES");
    // When HAS_DUPLICATE_NAMES is "1", the query is wrapped as a derived table named
    // sr_temp_table, so its column list is selected again through the wrapper.
    if (hasDuplicateName != null && "1".equalsIgnoreCase(hasDuplicateName)) {
      reportDesigner.setQuery("select * from (" + query + ") "
          + "sr_temp_table");
    } else {
      reportDesigner.setQuery(query);
    }
    String toPrintView = printViewColumn;
    reportDesigner.setPrintViewColumns(toPrintView);
  }

  /**
   * The file name is worked out before the query runs and is returned even when the type matches
   * no exporter. In that case no file is written.
   */
  private static String exportreportsch(SmartReportDesigner reportDesigner, Connection con,
      String resourceName, String type, HttpServletRequest request, HttpServletResponse response,
      String export, String repName, String reporttitle, String timeZone)
      throws SmartReportException, ServletException, SQLException {
    boolean createFile = true;
    String filename = null;
    Statement stmt = null;
    Connection newCon = null;
    String reportQuery = reportDesigner.getQuery();
    reportDesigner.setTitle(reporttitle);
    if ("Y".equalsIgnoreCase(repName)) {
      filename = CommonUtil.getCustomizedFileName(reportDesigner);
    } else {
      filename = CommonUtil.getCustomizedFileName(reportDesigner, repName, reporttitle);
    }
    LOGGER.log(Level.INFO, " FileName :: " + filename + "     " + repName);
    ResultSet rs = null;
    if (reportQuery == null) {
      throw new ServletException("Invalid report name....");
    }
    try {
      // A null or blank resource name falls back to "jdbc/mydb", which only matters when the
      // connection comes from a resource lookup.
      if (resourceName == null) {
        resourceName = "jdbc/mydb";
      } else if ("".equalsIgnoreCase(resourceName.trim())) {
        resourceName = "jdbc/mydb";
      }
      // Without grouped export, drop the ROLLUP wrapper and its closing parenthesis
      if (!reportDesigner.getExportGroup() && reportQuery.indexOf("ROLLUP(") >= 0) {
        // This only matches uppercase "ROLLUP(". For example, "GROUP BY ROLLUP(a,b)" becomes
        // "GROUP BY a,b" once the text is cut at the last ')', and anything after that parenthesis
        // is dropped as well.
        reportQuery = reportQuery.replace("ROLLUP(", "");
        reportQuery = reportQuery.substring(0, reportQuery.lastIndexOf(')'));
      }
      reportQuery = ConnectionUtil.queryOptimisation(reportQuery);
      // Case-insensitive check for "like" anywhere in the text, identifiers included.
      boolean hasLike = reportQuery.matches(".*[lL][iI][kK][eE].*");
      // In single-tenant mode a fresh connection from the resource replaces the caller's
      // connection, and newCon records it so finally closes it. In multi-tenant mode the caller's
      // connection is used and left open.
      if (!SetupConfig.IS_MULTI_TENANT_ENABLED) {
        con = ConnectionUtil.getConnection(resourceName);
        newCon = con;
      }
      // The " UnIoN AlL " test is case-sensitive and looks for exactly that mixed-case spelling
      // with its surrounding spaces.
      if (reportQuery.indexOf(" UnIoN AlL ") > -1 || !hasLike) {
        ConnectionUtil.setRevertSession(con);
      }
      // A scroll-insensitive cursor is needed because last() and beforeFirst() are used to count
      // rows without re-running the query.
      stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      int noOfRows = 0;
      rs = stmt.executeQuery(reportQuery);
      // On an empty result noOfRows stays 0 and the cursor is not moved.
      if (rs.next()) {
        rs.last();
        noOfRows = rs.getRow();
        rs.beforeFirst();
      }
      JRResultSetDataSource ds = new JRResultSetDataSource(rs);
      ResultSetMetaData rsmd = rs.getMetaData();
      String maxExportRows = DatabaseUtil.getProjectProperty("MAX_EXPORT_ROWS");
      // A missing or empty MAX_EXPORT_ROWS gives -1, meaning no limit. A non-numeric value throws,
      // and the catch below wraps it.
      int maxExpRow = (maxExportRows != null && !maxExportRows.isEmpty()) ? Integer
          .parseInt(maxExportRows) : -1;
      LOGGER.info("Export result set row count ::: " + noOfRows);
      LOGGER.info("MAx export row count ::: " + maxExpRow);

      // Over the limit the export is forced to CSV whatever type was asked for, e.g. a limit of
      // 5000 with 6000 rows.
      if (maxExpRow != -1 && noOfRows > maxExpRow) {
        ReportExporterUtil.getCsvReport(con, rsmd, request, response, reportQuery, createFile,
            reportDesigner, export, repName, reporttitle, timeZone);
      } else {
        if ("pdf".equalsIgnoreCase(type)) {
          ReportExporterUtil.getPdfReport(ds, rsmd, response, noOfRows, createFile, reportDesigner,
              export, repName, reporttitle, timeZone);
        } else if ("xls".equalsIgnoreCase(type) || "xlsx".equalsIgnoreCase(type)) {
          ReportExporterUtil.getXlsReport(ds, rsmd, response, noOfRows, createFile, reportDesigner,
              export, repName, reporttitle, timeZone);
        } else if ("ods".equalsIgnoreCase(type)) {
          ReportExporterUtil.getOdsReport(ds, rsmd, response, noOfRows, createFile, reportDesigner,
              export, repName, reporttitle, timeZone);
        } else if ("csv".equalsIgnoreCase(type)) {
          ReportExporterUtil.getCsvReport(con, rsmd, request, response, reportQuery, createFile,
              reportDesigner, export, repName, reporttitle, timeZone);
        }
      }
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, EXCEPTION, ex);
      throw new SmartReportException(ex.getMessage());
    } finally {
      // The statement is closed, then the result set, and last of all only the connection this
      // method opened.
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (newCon != null) {
        newCon.close();
      }
    }
    return filename;
  }

  /**
   * Only queries when UTC is enabled and otherwise returns null. With several TIME_ZONE rows it
   * takes whichever row comes first.
   */
  private static String getUserTimeZone(Connection con) throws SmartReportException, SQLException {
    ResultSet rs = null;
    String timeZone = null;
    try {
      if (SetupConfig.isUTCEnabled) {
        rs = DatabaseUtil.getResultSet(con,
            "select param_value from sr_schedule_param where param_name = 'TIME_ZONE' ");
        if (rs.next()) {
          timeZone = rs.getString(1);
        }
        rs.close();
        rs = null;
      }
    } catch (Exception e) {
      LOGGER.log(Level.INFO, EXCEPTION, e);
      throw new SmartReportException("Internal server error");
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
    }
    LOGGER.log(Level.INFO, "User TimeZone " + " :: " + timeZone);
    return timeZone;
  }
}
