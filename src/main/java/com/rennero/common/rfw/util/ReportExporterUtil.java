package com.rennero.common.rfw.util;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.oasis.JROdsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;

public class ReportExporterUtil {

	private static final Logger LOGGER = Logger.getLogger("ReportExporterUtil.class");
	
	private static final String EX_MESSAGE="Exception ::";
	
	private static final String REP_DESI="rfwDesigner";
	
	private static final String HTML_EXT = ".html";
	

	private static final ThreadLocal<String> XLSX_EXT = ThreadLocal.withInitial(() -> ".xlsx");

	private static final String WARNING1 = "WARNING: return without processing due to file already exists ... [";

	private static final String REP_TITLE = "ReportTitle";

	private static final String REP_SUB_TITLE = "ReportSubTitle";
	private static final  String ATTACH_FILE="attachment;filename=";
	private static final  String INLINE_FILE="inline;filename=";
	private static final  String CONTENT_DISP="content-disposition";
	private static final  String LABEL_JR_IMAGE="/jrimage?image=";
	
	private static final  String LABEL_IMAGES_MAP="IMAGES_MAP";
	private static final  String LABEL_FILE_NAME="Report";
	
	private static final  String LABEL_SKIP_FIELD="SKIP_FIELD";
	
	private static final  String SQL_HAVING="HAVING";

	private static final  String SQL_ROLLUP="ROLLUP(";
	
	
	private static final  String CONTENT_TYPE_HTML="text/html";
	private static String tmpdir=System.getProperty("java.io.tmpdir");

	private ReportExporterUtil() {

	}

	public static void setXlsExt(String userName, String reportId, String productId) {
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			setXlsExt(con, userName, reportId, productId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occuren while setting xls ext :: " + e);
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e1) {
				LOGGER.log(Level.SEVERE, "Exception occured while closing the connection");
			}
		}
	}

	/**
	 * Sets the excel export extension from the user's setting, using ".xls" for grouped reports.
	 * @param con the connection
	 */
	public static void setXlsExt(Connection con, String userName, String reportId, String productId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean isReportGrouped = false;
		try {
			ps = con.prepareStatement("select ifnull(XLS_EXPORT_TYPE, '.xlsx') from view_sr_users where name=?");
			ps.setString(1, userName);
			rs = ps.executeQuery();
			if (rs.next()) {
				String exportType = rs.getString(1);
				isReportGrouped = CommonUtil.checkIsGroupedReport(con, userName, Integer.parseInt(reportId), Integer.parseInt(productId));
				
				LOGGER.info("ISREPORTGROUPED:::::::::::::::::"+isReportGrouped);
				
				if (isReportGrouped) {
					XLSX_EXT.set(".xls");
				} else if (exportType != null && ("xls".equalsIgnoreCase(exportType) || ".xls".equalsIgnoreCase(exportType))) {
					XLSX_EXT.set(".xls");
				} else {
					XLSX_EXT.set(".xlsx");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting xls extension: " + e);
			XLSX_EXT.set(".xls");
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while closing result set: " + e);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while closing statement: " + e);
				}
			}
		}
	}

	public static void getHtmlReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount) throws SmartReportException, JRException, SQLException {

		boolean createFile = false;
		getHtmlReport(dataSource, rsmd, resp, session, recordCount, createFile);

	}

	public static void getHtmlReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount, boolean createFile) throws SmartReportException, JRException, SQLException {
		SmartReportDesigner smartReportDesigner = (SmartReportDesigner) session.getAttribute(REP_DESI);

		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, recordCount);

		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner);
		if (createFile) {
			String fileNameWithExt = fileName + HTML_EXT;
			if (checkFileExist(fileNameWithExt)) {
				LOGGER.log(Level.SEVERE, WARNING1 + fileNameWithExt + "]");
				return;
			}
		}
		JRAbstractLRUVirtualizer virtualizer=null;
		try {
			virtualizer=new JRSwapFileVirtualizer(100, new JRSwapFile(tmpdir,1024,1024));
			parameters.put(JRParameter.REPORT_VIRTUALIZER,virtualizer);
			JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
			if (virtualizer!=null) {
				virtualizer.setReadOnly(true);
			}
			exportAsHtml(jp, fileName, resp, session, createFile);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			throw new SmartReportException(ex.getMessage());
		} finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
			} 
			
		}
		
	}

	public static void getHtmlReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount, boolean createFile, SmartReportDesigner smartReportDesigner,
			String exportpath, String repName, String reporttitle) throws SmartReportException, JRException, SQLException {

		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, recordCount);

		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner, repName, reporttitle);
		if (createFile) {
			String filePath = exportpath + fileName + HTML_EXT;
			if (checkFileExist(filePath)) {
				LOGGER.log(Level.SEVERE, WARNING1 + filePath + "]");
				return;
			}

		}
		JRAbstractLRUVirtualizer virtualizer=null;
		try {
			virtualizer=new JRSwapFileVirtualizer(100, new JRSwapFile(tmpdir,1024,1024));
			parameters.put(JRParameter.REPORT_VIRTUALIZER,virtualizer);
			JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
			if (virtualizer!=null) {
				virtualizer.setReadOnly(true);
			}
			exportAsHtml(jp, exportpath + fileName, resp, session, createFile);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			throw new SmartReportException(ex.getMessage());
		} finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
			}
		}
	}

	public static void getPdfReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount) throws SmartReportException, JRException, SQLException {
		boolean createFile = false;
		getPdfReport(dataSource, rsmd, resp, session, recordCount, createFile, false);
	}

	public static void getPdfReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount, boolean createFile, boolean isPrintPreview)
			throws SmartReportException, JRException, SQLException {
		SmartReportDesigner smartReportDesigner = (SmartReportDesigner) session.getAttribute(REP_DESI);
		String userTimeZone = null;
		if (session != null) {
			userTimeZone = getUserTimeZone(session);
		}
		getPdfReport(dataSource, rsmd, resp, recordCount, createFile, smartReportDesigner, userTimeZone, isPrintPreview);
	}

	public static void getPdfReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp, int recordCount,
			boolean createFile,
			SmartReportDesigner smartReportDesigner,
			String userTimeZone, boolean isPrintPreview) throws SmartReportException, JRException, SQLException {

		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, recordCount, "pdf");

		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner);
		if (createFile) {
			String fileNameWithExt = fileName + ".pdf";
			if (checkFileExist(fileNameWithExt)) {
				LOGGER.log(Level.SEVERE, WARNING1 + fileNameWithExt + "]");
				return;
			}
		}
		JRAbstractLRUVirtualizer virtualizer=null;
		try {
			virtualizer=new JRSwapFileVirtualizer(1, new JRSwapFile(tmpdir,1024,1024));
			parameters.put(JRParameter.REPORT_VIRTUALIZER,virtualizer);
			if (userTimeZone != null) {
				parameters.put(JRParameter.REPORT_TIME_ZONE, TimeZone.getTimeZone(userTimeZone));
			}
			JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
			if (virtualizer!=null) {
				virtualizer.setReadOnly(true);
			}
			exportAsPdf(jp, fileName, resp, createFile, isPrintPreview);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			throw new SmartReportException(ex.getMessage());
		}
		finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
				
			}
		}
	}

	public static void getPdfReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp, int recordCount,
			boolean createFile,
			SmartReportDesigner smartReportDesigner,
			String exportpath, String repName, String reporttitle, String userTimeZone) throws SmartReportException,
			JRException, SQLException {

		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, recordCount, "pdf");

		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner, repName, reporttitle);
		if (createFile) {
			String filePath = exportpath + fileName + ".pdf";
			if (checkFileExist(filePath)) {
				LOGGER.log(Level.SEVERE, WARNING1 + filePath + "]");
				return;
			}
		}
		JRAbstractLRUVirtualizer virtualizer=null;
		try {
			virtualizer=new JRSwapFileVirtualizer(1, new JRSwapFile(tmpdir,1024,1024));
			parameters.put(JRParameter.REPORT_VIRTUALIZER,virtualizer);
			if (userTimeZone != null) {
				parameters.put(JRParameter.REPORT_TIME_ZONE, TimeZone.getTimeZone(userTimeZone));
			}
			JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
			if (virtualizer!=null) {
				virtualizer.setReadOnly(true);
			}
			exportAsPdf(jp, exportpath + fileName, resp, createFile, false);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			throw new SmartReportException(ex.getMessage());
		}
		finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
			}
		}
	}

	public static void getXlsReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount) throws SmartReportException, JRException, SQLException {
		boolean createFile = false;
		getXlsReport(dataSource, rsmd, resp, session, recordCount, createFile);
	}

	public static void getXlsReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount, boolean createFile) throws SmartReportException, JRException, SQLException {
		SmartReportDesigner smartReportDesigner = (SmartReportDesigner) session.getAttribute(REP_DESI);
		String reportTitle = (String) session.getAttribute(REP_TITLE);
		String reportSubTitle = (String) session.getAttribute(REP_SUB_TITLE);
		String userTimeZone = null;
		if (session != null) {
			userTimeZone = getUserTimeZone(session);
		}
		getXlsReport(dataSource, rsmd, resp, recordCount, createFile, smartReportDesigner, reportTitle,
				reportSubTitle, userTimeZone);
	}

	public static void getXlsReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp, int recordCount,
			boolean createFile,
			SmartReportDesigner smartReportDesigner,
			String reportTitle, String reportSubTitle, String userTimeZone)
			throws SmartReportException, JRException, SQLException {

		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, recordCount);
		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner);
		if (createFile) {
			String fileNameWithExt = fileName + XLSX_EXT.get();
			if (checkFileExist(fileNameWithExt)) {
				LOGGER.log(Level.SEVERE, WARNING1 + fileNameWithExt + "]");
				return;
			}
		}
		parameters.put(REP_TITLE, reportTitle);
		parameters.put(REP_SUB_TITLE, reportSubTitle);
		JRAbstractLRUVirtualizer virtualizer=null;
		try {
			virtualizer=new JRSwapFileVirtualizer(100, new JRSwapFile(tmpdir,1024,1024));
			if (userTimeZone != null) {
				parameters.put(JRParameter.REPORT_TIME_ZONE, TimeZone.getTimeZone(userTimeZone));
			}
			parameters.put(JRParameter.REPORT_VIRTUALIZER,virtualizer);
			JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
			if (virtualizer!=null) {
				virtualizer.setReadOnly(true);
			}
			exportAsXls(jp, fileName, resp, createFile);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			throw new SmartReportException(ex.getMessage());
		}
		finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
			}
		}
	}

	public static void getXlsReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp, int recordCount,
			boolean createFile,
			SmartReportDesigner smartReportDesigner,
			String exportpath, String repName, String reporttitle, String timeZone) throws SmartReportException,
			JRException, SQLException {

		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, recordCount);
		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner, repName, reporttitle);
		if (createFile) {
			String filePath = exportpath + fileName + XLSX_EXT.get();
			if (checkFileExist(filePath)) {
				LOGGER.log(Level.SEVERE, WARNING1 + filePath + "]");
				return;
			}
		}
		JRAbstractLRUVirtualizer virtualizer=null;
		try {
			virtualizer=new JRSwapFileVirtualizer(100, new JRSwapFile(tmpdir,1024,1024));
			
			parameters.put(JRParameter.REPORT_VIRTUALIZER,virtualizer);
			if (timeZone != null) {
				parameters.put(JRParameter.REPORT_TIME_ZONE, TimeZone.getTimeZone(timeZone));
			}
			JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
			if (virtualizer!=null) {
				virtualizer.setReadOnly(true);
			}
			exportAsXls(jp, exportpath + fileName, resp, createFile);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			throw new SmartReportException(ex.getMessage());
		}
		finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
			}
		}
	}

	public static void exportAsPdf(JasperPrint print,
			String toolID, HttpServletResponse response) throws IOException, JRException {
		boolean createFile = false;
		exportAsPdf(print, toolID, response, createFile, false);
	}

	public static void exportAsPdf(JasperPrint print,
			String toolID, HttpServletResponse response, boolean createFile, boolean isPrintPreview) throws IOException,
			JRException {

		JRExporter exporter = null;
		exporter = new JRPdfExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
		byte[] buf = JasperExportManager.exportReportToPdf(print);
		OutputStream out = null;

		if (createFile) {
			out = new FileOutputStream(toolID + ".pdf");
		} else {
			response.setContentType("application/pdf");
			response.setContentLength(buf.length);
			if(isPrintPreview)
			{
				response.setHeader(CONTENT_DISP, INLINE_FILE + toolID + ".pdf");
			}else{
				response.setHeader(CONTENT_DISP, ATTACH_FILE + toolID + ".pdf");	
			}
			out = response.getOutputStream();
		}
		try {
			out.write(buf, 0, buf.length);
		} catch (Exception e) {
			if (!isPrintPreview) {
				LOGGER.log(Level.INFO, "Exception while writing buffer: " + e);
			}
		}
		out.close();
	}

	public static void getOdsReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount, boolean createFile) throws SmartReportException, JRException, SQLException {

		SmartReportDesigner smartReportDesigner = (SmartReportDesigner) session.getAttribute(REP_DESI);
		String reportTitle = (String) session.getAttribute(REP_TITLE);
		String reportSubTitle = (String) session.getAttribute(REP_SUB_TITLE);
		String userTimeZone = null;
		if (session != null) {
			userTimeZone = getUserTimeZone(session);
		}
		getOdsReport(dataSource, rsmd, resp, recordCount, createFile, smartReportDesigner, "", reportTitle, reportSubTitle,
				userTimeZone);

	}

	public static void getOdsReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp, int recordCount,
			boolean createFile,
			SmartReportDesigner smartReportDesigner,
			String export, String reportTitle, String reportSubTitle, String userTimeZone)
			throws SmartReportException, JRException, SQLException {

		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, recordCount);
		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner);
		if (createFile) {
			String fileNameWithExt = export + fileName + ".ods";
			if (checkFileExist(fileNameWithExt)) {
				LOGGER.log(Level.SEVERE, WARNING1 + fileNameWithExt + "]");
				return;
			}
		}
		parameters.put(REP_TITLE, reportTitle);
		parameters.put(REP_SUB_TITLE, reportSubTitle);
		JRAbstractLRUVirtualizer virtualizer=null;
		try {
			virtualizer=new JRSwapFileVirtualizer(100, new JRSwapFile(tmpdir,1024,1024));
			if (userTimeZone != null) {
				parameters.put(JRParameter.REPORT_TIME_ZONE, TimeZone.getTimeZone(userTimeZone));
			}
			parameters.put(JRParameter.REPORT_VIRTUALIZER,virtualizer);
			JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
			if (virtualizer!=null) {
				virtualizer.setReadOnly(true);
			}
			exportAsOds(jp, export + fileName, resp, createFile);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			throw new SmartReportException(ex.getMessage());
		}	
		finally {
			if (virtualizer!=null) {
				virtualizer.cleanup();
			}
		}
	}

	public static void exportAsOds(JasperPrint print,
			String toolID, HttpServletResponse response, boolean createFile) throws IOException, JRException {

		JRExporter exporter = null;
		exporter = new JROdsExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		OutputStream os = null;

		if (createFile) {
			os = new FileOutputStream(toolID + ".ods");
		} else {
			response.setContentType("application/vnd.oasis.opendocument.spreadsheet");
			response.setHeader(CONTENT_DISP, ATTACH_FILE + toolID + ".ods");
			os = response.getOutputStream();
		}
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
		exporter.exportReport();
		os.close();
	}

	public static void exportAsJpeg(JasperPrint print,
			String toolID, HttpServletResponse response) throws JRException, IOException {

		JRExporter exporter = null;
		exporter = new JRGraphics2DExporter();
		BufferedImage bufferedImage = new BufferedImage(500, 350, BufferedImage.TYPE_INT_RGB);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, response.getOutputStream());
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, "ChassisImg.jpg");
		exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, bufferedImage.createGraphics());
	}

	public static void exportAsHtml(JasperPrint print,
			String toolID, HttpServletResponse response, HttpSession session) throws IOException, JRException {
		boolean createFile = false;
		exportAsHtml(print, toolID, response, session, createFile);

	}

	public static void exportAsHtml(JasperPrint print,
			String toolID, HttpServletResponse response, HttpSession session, boolean createFile) throws IOException,
			JRException {
		JRExporter exporter = null;
		exporter = new JRHtmlExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, LABEL_JR_IMAGE);

		Map imagesMap = new HashMap();
		if (session != null) {
			imagesMap = (Map) session.getAttribute(LABEL_IMAGES_MAP);
			if (imagesMap == null) {
				imagesMap = new HashMap();
			}
			session.setAttribute(LABEL_IMAGES_MAP, imagesMap);
		}

		exporter.setParameter(JRHtmlExporterParameter.IMAGES_MAP, imagesMap);
		exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, false);
		exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, false);
		OutputStream os = null;

		if (createFile) {
			os = new FileOutputStream(toolID + HTML_EXT);
		} else {
			response.setContentType("application/html");
			response.setHeader(CONTENT_DISP, ATTACH_FILE + toolID + HTML_EXT);
			os = response.getOutputStream();
		}
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
		exporter.exportReport();
		os.close();
	}

	public static void exportAsXls(JasperPrint print, String toolID,
			HttpServletResponse response) throws IOException, JRException {
		boolean createFile = false;
		exportAsXls(print, toolID, response, createFile);
	}

	public static void exportAsXls(JasperPrint print, String toolID,
			HttpServletResponse response, boolean createFile) throws IOException, JRException {
		JRExporter exporter = null;
		exporter = ".xls".equals(XLSX_EXT.get()) ? new JExcelApiExporter() : new JRXlsxExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, true);
		OutputStream os = null;

		if (createFile) {
			os = new FileOutputStream(toolID + XLSX_EXT.get());
		} else {
			response.setContentType("application/vnd.ms-excel");
			response.setHeader(CONTENT_DISP, ATTACH_FILE + toolID + XLSX_EXT.get());
			os = response.getOutputStream();
		}
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
		exporter.exportReport();
		os.close();
	}

	public static void getCsvReport(JRDataSource dataSource, ResultSetMetaData rsmd, HttpServletResponse resp,
			HttpSession session, int recordCount, boolean createFile) throws SmartReportException, SQLException, JRException, IOException {
		SmartReportDesigner smartReportDesigner = (SmartReportDesigner) session.getAttribute(REP_DESI);
		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, recordCount);
		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner);
		if (createFile) {
			String fileNameWithExt = fileName + ".csv";
			if (checkFileExist(fileNameWithExt)) {
				LOGGER.log(Level.SEVERE, WARNING1 + fileNameWithExt + "]");
				return;
			}
		}
		parameters.put(REP_TITLE, session.getAttribute(REP_TITLE));
		parameters.put(REP_SUB_TITLE, session.getAttribute(REP_SUB_TITLE));
		JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
		exportAsCsv(jp, fileName, resp, createFile);
	}

	public static void exportAsCsv(JasperPrint print, String toolID,
			HttpServletResponse response) throws IOException, JRException {
		boolean createFile = false;
		exportAsCsv(print, toolID, response, createFile);
	}

	public static void exportAsCsv(JasperPrint print, String toolID,
			HttpServletResponse response, boolean createFile) throws IOException, JRException {
		JRExporter exporter = null;
		exporter = new JRCsvExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exporter.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, true);
		OutputStream os = null;
		if (createFile) {
			os = new FileOutputStream(toolID + ".csv");
		} else {
			response.setContentType("text/csv");
			response.setHeader(CONTENT_DISP, ATTACH_FILE + toolID + ".csv");
			os = response.getOutputStream();

		}
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, os);
		exporter.exportReport();
		os.close();

	}

	public static void getHtmlReportFile(JRDataSource dataSource, ResultSetMetaData rsmd, PrintWriter os,
			SmartReportDesigner smartReportDesigner) throws SmartReportException, SQLException, JRException {
		JasperDesign jd = JasperUtil.getJasperDesign(rsmd, smartReportDesigner, 0);
		JasperReport jr = JasperCompileManager.compileReport(jd);
		Map parameters = new HashMap();
		JasperPrint jp = JasperFillManager.fillReport(jr, parameters, dataSource);
		JRExporter exporter = null;
		exporter = new JRHtmlExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
		exporter.setParameter(JRExporterParameter.OUTPUT_WRITER, os);
		exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI, LABEL_JR_IMAGE);
		exporter.setParameter(JRHtmlExporterParameter.IS_WHITE_PAGE_BACKGROUND, false);
		exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, false);
		exporter.exportReport();

	}

	private static boolean checkFileExist(String fileName) {
		boolean exist = false;
		try {
			File file = new File(fileName);
			exist = file.exists();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, EX_MESSAGE, e);
		}
		return exist;
	}

	public static void getCsvReport(Connection con, ResultSetMetaData rsmd,
			HttpServletRequest request, HttpServletResponse response, String reportQuery,
			boolean createFile)
			throws SmartReportException, SQLException {
		HttpSession session = request.getSession();
		SmartReportDesigner smartReportDesigner = (SmartReportDesigner) session.getAttribute(REP_DESI);
		String dsname = smartReportDesigner.getDsName();
		smartReportDesigner.init(dsname);
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner);
		fileName = fileName + ".csv";

		if (createFile && checkFileExist(fileName)) {
			LOGGER.log(Level.SEVERE, WARNING1 + fileName + "]");
			return;
		}
		StringBuilder additionalInfo = new StringBuilder(50);
		additionalInfo.setLength(0);
		if (session.getAttribute(REP_TITLE) != null) {
			additionalInfo.append(session.getAttribute(REP_TITLE));
			additionalInfo.append("\r\n");
		} else {
			if (smartReportDesigner.getTitle() != null) {
				additionalInfo.append(smartReportDesigner.getTitle());
				additionalInfo.append("\r\n");
			}
			if (smartReportDesigner.getAddressOne() != null) {
				additionalInfo.append(smartReportDesigner.getAddressOne());
				additionalInfo.append("\r\n");
			}
			if (smartReportDesigner.getSubTitle() != null) {
				additionalInfo.append(smartReportDesigner.getSubTitle());
				additionalInfo.append("\r\n");
			}
		}
		if (session.getAttribute(REP_SUB_TITLE) != null) {
			additionalInfo.append(session.getAttribute(REP_SUB_TITLE));
			additionalInfo.append("\r\n");
		}

		Hashtable jasperProp = smartReportDesigner.getJasperProp();
		String skipField = (String) jasperProp.get(LABEL_SKIP_FIELD);
		String[] skipFieldArr = new String[0];
		if (skipField != null) {
			skipFieldArr = skipField.split(",");
		}

		Set skipFieldSet = new HashSet();
		for (int i = 0; i < skipFieldArr.length; i++) {
			skipFieldSet.add(skipFieldArr[i].toUpperCase().trim());
		}
		int columnCount = rsmd.getColumnCount();
		if (smartReportDesigner.getColumnChooser() != null && smartReportDesigner.getColumnChooser().trim().length() > 0) {
			String skipChoosen = smartReportDesigner.getColumnChooser();
			String[] skipChoosenArr = skipChoosen.split(",");
			for (int i = 1; i <= columnCount; i++) {
				boolean flag = false;
				for (int j = 0; j < skipChoosenArr.length; j++) {
					if (skipChoosenArr[j].equalsIgnoreCase(rsmd.getColumnLabel(i))) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					skipFieldSet.add(rsmd.getColumnLabel(i).toUpperCase().trim());
				}
			}
		}

		String userTimeZone = null;
		if (session != null) {
			userTimeZone = getUserTimeZone(session);
		}
		exportAsCsv(con, response, reportQuery, fileName, additionalInfo.toString(),
				createFile, skipFieldSet, jasperProp, "Y", userTimeZone);

	}

	public static void getCsvReport(Connection con, ResultSetMetaData rsmd,
			HttpServletRequest request, HttpServletResponse response, String reportQuery,
			boolean createFile,
			SmartReportDesigner smartReportDesigner,
			String exportpath, String repName, String reporttitle, String userTimeZone)
			throws SmartReportException, SQLException {

		String dsname = smartReportDesigner.getDsName();
		smartReportDesigner.init(dsname);
		String fileName = CommonUtil.getCustomizedFileName(smartReportDesigner, repName, reporttitle);
		fileName = exportpath + fileName + ".csv";

		if (createFile && checkFileExist(fileName)) {
			LOGGER.log(Level.SEVERE, WARNING1 + fileName + "]");
			return;
		}
		StringBuilder additionalInfo = new StringBuilder(50);
		additionalInfo.setLength(0);

		if (smartReportDesigner.getTitle() != null) {
			additionalInfo.append(smartReportDesigner.getTitle());
			additionalInfo.append("\r\n");
		}
		if (smartReportDesigner.getSubTitle() != null) {
			additionalInfo.append(smartReportDesigner.getSubTitle());
			additionalInfo.append("\r\n");
		}

		Hashtable jasperProp = smartReportDesigner.getJasperProp();
		String skipField = (String) jasperProp.get(LABEL_SKIP_FIELD);
		String[] skipFieldArr = new String[0];
		if (skipField != null) {
			skipFieldArr = skipField.split(",");
		}

		Set skipFieldSet = new HashSet();
		for (int i = 0; i < skipFieldArr.length; i++) {
			skipFieldSet.add(skipFieldArr[i].toUpperCase().trim());
		}
		int columnCount = rsmd.getColumnCount();
		if (smartReportDesigner.getColumnChooser() != null && smartReportDesigner.getColumnChooser().trim().length() > 0) {
			String skipChoosen = smartReportDesigner.getColumnChooser();
			String[] skipChoosenArr = skipChoosen.split(",");
			for (int i = 1; i <= columnCount; i++) {
				boolean flag = false;
				for (int j = 0; j < skipChoosenArr.length; j++) {
					if (skipChoosenArr[j].equalsIgnoreCase(rsmd.getColumnLabel(i))) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					skipFieldSet.add(rsmd.getColumnLabel(i).toUpperCase().trim());
				}
			}
		}

		exportAsCsv(con, response, reportQuery, fileName, additionalInfo.toString(),
				createFile, skipFieldSet, jasperProp, repName, userTimeZone);

	}

	public static void exportAsCsv(Connection con,
			HttpServletResponse response, String query, String fileName,
			String additionalInfo, boolean createFile)
			throws SmartReportException,
			SQLException {

		exportAsCsv(con, response, query, fileName, additionalInfo, createFile, null);
	}

	public static void exportAsCsv(Connection con,
			HttpServletResponse response, String query, String fileName,
			String additionalInfo, boolean createFile, Set skipFieldSet)
			throws SmartReportException,
			SQLException {

		exportAsCsv(con, response, query, fileName, additionalInfo, createFile, skipFieldSet, null, "Y", null);
	}

	public static void exportAsCsv(Connection con,
			HttpServletResponse response, String query, String fileName,
			String additionalInfo, boolean createFile, Set skipFieldSet, Hashtable jasperProp, String repName, String userTimeZone)
			throws SmartReportException,
			SQLException {
		try {
			boolean status = false;
			if (createFile) {
				OutputStream out = null;
				out = new FileOutputStream(fileName);
				PrintWriter pw = new PrintWriter(out, false);
				String delimiter = ",";
				boolean useQuote = true;
				status = generateCSV(con, pw, query, delimiter, additionalInfo, useQuote, skipFieldSet, jasperProp, repName, userTimeZone);
				pw.close();

			} else {
				response.setContentType("application/octet-stream");
				response.setHeader(CONTENT_DISP, ATTACH_FILE + fileName);
				PrintWriter pw = response.getWriter();
				String delimiter = ",";
				boolean useQuote = true;
				status = generateCSV(con, pw, query, delimiter, additionalInfo, useQuote, skipFieldSet, jasperProp, repName, userTimeZone);
			}
			if (!status) {
				throw new SmartReportException("Problem in CSV Creation!!");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, EX_MESSAGE, e);
			throw new SmartReportException(e.getMessage());
		}
	}

	public static boolean generateCSV(PrintWriter pw, String query,
			String delimiter, String additionalInfo, boolean useQuote) throws SmartReportException, SQLException {
		boolean status = false;
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();

			status = generateCSV(con, pw, query, delimiter, additionalInfo, useQuote);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, EX_MESSAGE, e);
			throw new SmartReportException(e.getMessage());
		} finally {
			if (con != null) {
				con.close();
				con = null;
			}
		}
		return status;
	}

	public static boolean generateCSV(Connection con, PrintWriter pw,
			String query, String delimiter, String additionalInfo,
			boolean useQuote) throws SmartReportException, SQLException {
		return generateCSV(con, pw, query, delimiter, additionalInfo, useQuote, null);
	}

	public static boolean generateCSV(Connection con, PrintWriter pw,
			String query, String delimiter, String additionalInfo,
			boolean useQuote, Set skipFieldSet) throws SmartReportException, SQLException {

		return generateCSV(con, pw, query, delimiter, additionalInfo, useQuote, skipFieldSet, null, "Y", null);
	}

	public static boolean generateCSV(Connection con, PrintWriter pw,
			String query, String delimiter, String additionalInfo,
			boolean useQuote, Set skipFieldSet, Hashtable jasperProp, String repName, String userTimeZone)
			throws SmartReportException, SQLException {
		CSVWriter cw = null;
		ResultSet rs = null;
		try {
			if ("Y".equalsIgnoreCase(repName)) {
				pw.print(additionalInfo);
				pw.print("\r\n");
			}
			if (useQuote) {
				cw = new CSVWriter(pw, delimiter, '"', "\r\n");
			} else {
				cw = new CSVWriter(pw, delimiter, '\u0000', "\r\n");
			}
			if (userTimeZone != null) {
				cw.setTimeZone(userTimeZone);
			}
			rs = DatabaseUtil.getResultSet(con, query);
			cw.writeAll(rs, true, skipFieldSet, jasperProp);

		} catch (Exception e) {
			LOGGER.log(Level.INFO, EX_MESSAGE, e);
			throw new SmartReportException(e.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return true;
	}

	/**
	 * @param fileName
	 * @param query
	 * @return boolean
	 * @throws SmartReportException
	 * @throws SQLException
	 */
	public static boolean generateCSVFile(String fileName, String query)
			throws SmartReportException, SQLException {
		Connection con = null;
		boolean status = false;
		try {
			con = ConnectionUtil.getConnection();
			status = generateCSVFile(con, fileName, query);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, EX_MESSAGE, e);
			throw new SmartReportException(e.getMessage());
		} finally {
			if (con != null) {
				con.close();
			}
		}
		return status;
	}

	/**
	 * @param con
	 * @param fileName
	 * @param query
	 * @return boolean
	 * @throws SmartReportException
	 */
	public static boolean generateCSVFile(Connection con, String fileName,
			String query)
			throws SmartReportException {
		CSVWriter cw = null;
		try {
			cw = new CSVWriter(new FileWriter(fileName), ",=", '\"', "\r\n");
			HashMap resultMap = DatabaseUtil.getResultSetHashMap(con, query);
			ArrayList columnNames = (ArrayList) resultMap.get("columnNames");
			cw.writeNext(getArray(columnNames));
			ArrayList data = (ArrayList) resultMap.get("data");
			for (int i = 0; i < data.size(); i++) {
				ArrayList row = (ArrayList) data.get(i);
				cw.writeNext(getArray(row));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, EX_MESSAGE, e);
			throw new SmartReportException(e.getMessage());
		} finally {
			try {
				if (cw != null) {
					cw.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, EX_MESSAGE, e);
			}
		}
		return true;
	}

	private static String[] getArray(ArrayList list) {

		String[] result = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			result[i] = (String) list.get(i);
		}
		return result;
	}

	private static String getUserTimeZone(HttpSession session) {
		String userTimeZone = null;
		if (session != null) {
			boolean isUTCEnabled = SetupConfig.isUTCEnabled;
			String timeZone = (String) session.getAttribute("TIME_ZONE");
			if (isUTCEnabled && (timeZone != null) && (timeZone.trim().length() > 0)) {
				userTimeZone = timeZone.trim();
			}
		}
		return userTimeZone;
	}

	public static String getXlsxExt() {
		return XLSX_EXT.get();
	}

	public static String setAndGetXlsxExt(Connection con, String userName, String reportId, String productId) {
		setXlsExt(con, userName, reportId, productId);
		return getXlsxExt();

	}

	private static String generateAjaxResponse(HttpServletResponse response, String fileName, String type) throws SmartReportException, IOException {
		String rtnString = null;
		
		try {
			if ("xls".equalsIgnoreCase(type) || "xlsx".equalsIgnoreCase(type)) {

				
				type = XLSX_EXT.get().substring(1);
			}
			
			File exportedFile = new File(fileName + "." + type);
			if(!exportedFile.exists()) {
				throw new SmartReportException("Exported file is not exist!!!");
			}
			
			long fileSize = exportedFile.length();
			double fileSizeInKB = fileSize / 1024.0;
			double fileSizeInMB = fileSize / (1024.0 * 1024.0);
			
			String fileSizeString = "";
			DecimalFormat formatter = new DecimalFormat("#0.00");
			if(fileSizeInMB > 1)
			{
				fileSizeString = "(" + formatter.format(fileSizeInMB) + " MB)";
			}
			else
			{
				fileSizeString = "(" + formatter.format(fileSizeInKB) + " KB)";
			}
			
			
			rtnString = "{ \"process\" : [{ \"status\": \"success\", \"fileName\": \"" + fileName + "\", \"fileType\" : \"" + type + "\", \"fileSize\" : \"" + fileSizeString + "\"}] }";
			
			
		} catch (Exception e) {
			rtnString = "{  \"process\" : [{ \"status\": \"failed\", \"fileName\": \"\", \"fileType\" : \"\", \"fileSize\" : \"\"}] }";
			LOGGER.log(Level.INFO, EX_MESSAGE, e);
			throw new SmartReportException(e.getMessage());
		}
		
		return rtnString;
	}

	public static String processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException, SmartReportException {
		String rtnString = null;
		String type = request.getParameter("type");
		boolean isPrintPreview = "true".equalsIgnoreCase(request.getParameter("inline"));
		boolean createFile=Boolean.valueOf(request.getParameter("createFile")).booleanValue();
		boolean contentTypeRequired=Boolean.valueOf(request.getParameter("contentTypeRequired")).booleanValue();
		
		boolean contentTypeDefined=false;
		if(contentTypeRequired) {
			response.setContentType(CONTENT_TYPE_HTML);
			contentTypeDefined=true;
		}
		//setting cookie
		if (response != null) {
			Cookie expCookie = new Cookie("expCookie", type);
			expCookie.setPath(request.getRequestURI().replace(request.getServletPath(), "") + "/reports/");
			response.addCookie(expCookie);
		}
		if (type == null) {
			type = "html";
		}
		HttpSession session = request.getSession();
		SmartReportDesigner reportDesigner = (SmartReportDesigner) session.getAttribute(REP_DESI);
		String dsName = reportDesigner.getDsName();
		
		LOGGER.log(Level.INFO,"dsName:::::::"+dsName);
		if (dsName != null) {
			if ("".equals(dsName.trim())) {
				dsName = null;
			} else if ("null".equalsIgnoreCase(dsName)) {
				dsName = null;
			}
		}

		String reportQuery = reportDesigner.getQuery();
		if (reportQuery == null) {
			throw new ServletException("Invalid report name....");
		}
		LOGGER.log(Level.INFO," Query got from report designer :-  " + reportQuery.toString());
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = ConnectionUtil.getConnection(dsName);
			
			// strip ROLLUP( and its closing parenthesis, keeping any HAVING clause
			if (reportQuery.indexOf(SQL_ROLLUP) >= 0) {
				reportQuery = reportQuery.replace(SQL_ROLLUP, "");
				String havingqry = "";
				if (reportQuery.indexOf(SQL_HAVING) > -1) {
					havingqry = reportQuery.substring(reportQuery.indexOf(SQL_HAVING),
							reportQuery.length());
					reportQuery = reportQuery.substring(0, reportQuery.indexOf(SQL_HAVING));
					reportQuery = reportQuery.substring(0, reportQuery.lastIndexOf(')'));
					reportQuery = (new StringBuilder(String.valueOf(reportQuery))).append(" ")
							.append(havingqry).toString();
				} else {
					reportQuery = reportQuery.substring(0, reportQuery.lastIndexOf(')'));
				}
			}
			
			reportQuery = ConnectionUtil.queryOptimisation(reportQuery);
			LOGGER.log(Level.INFO," Query got after optimisation :-  " + reportQuery.toString());
			boolean hasLike = reportQuery.matches(".*[lL][iI][kK][eE].*");
			if (reportQuery.indexOf(" UnIoN AlL ") <= -1 && hasLike) {
				if (hasLike) {
					ConnectionUtil.setRevertSession(con);
				}
			} else {
				ConnectionUtil.setRevertSession(con);
			}

			stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			int noOfRows = 0;
			Hashtable printSummaryValues = reportDesigner.getPrintSummaryValues();
			rs = stmt.executeQuery(reportQuery);
			boolean calculateNoOfRows=true;
			if("csv".equalsIgnoreCase(type)) {
				calculateNoOfRows=false;
			}
			if ((printSummaryValues != null) && calculateNoOfRows && rs.next()) {
				rs.last();
				noOfRows = rs.getRow();
				rs.beforeFirst();
			} else {
				noOfRows = -1;
			}
			
			JRResultSetDataSource ds = new JRResultSetDataSource(rs);
			ResultSetMetaData rsmd = rs.getMetaData();
			
			if ("html".equalsIgnoreCase(type)) {
				getHtmlReport(ds, rsmd, response, request.getSession(), noOfRows, createFile);
			} else if ("pdf".equalsIgnoreCase(type)) {
				getPdfReport(ds, rsmd, response, request.getSession(), noOfRows, createFile, isPrintPreview);
			} else if ("xlsx".equalsIgnoreCase(type) || "xls".equalsIgnoreCase(type)) {
				setXlsExt((String) request.getSession().getAttribute("LOGIN_ID"), reportDesigner.getReportId(), reportDesigner.getProductId());
				getXlsReport(ds, rsmd, response, request.getSession(), noOfRows, createFile);
			} else if ("ods".equalsIgnoreCase(type)) {
				getOdsReport(ds, rsmd, response, request.getSession(), noOfRows, createFile);
			} else if ("csv".equalsIgnoreCase(type)) {
				getCsvReport(con, rsmd, request, response, reportQuery, createFile);
			} else {
				throw new ServletException("Invalid type: '" + type + "'");
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			throw new SmartReportException(ex.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, EX_MESSAGE, ex);
			}
		}
		if (createFile) {
			String fileName = CommonUtil.getCustomizedFileName(reportDesigner);
			fileName = CommonUtil.getNullCheckedValue(fileName);
			if (fileName != null) {
				if(!contentTypeDefined) {
					response.setContentType("text/html");
				}
				
				rtnString = generateAjaxResponse(response, fileName, type); 
			}
		}
		
		return rtnString;
	}

}
