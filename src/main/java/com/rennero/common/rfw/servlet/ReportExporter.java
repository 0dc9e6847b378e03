/*
 * Servlet that passes both GET and POST straight to the static ReportExporterUtil.processRequest,
 * which does all the work and writes the response. Exceptions are logged and rethrown as
 * ServletException so the container reports the failure.
 */
package com.rennero.common.rfw.servlet;

import com.rennero.common.rfw.util.ReportExporterUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportExporter extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("ReportExporter.class");
    private static final String EXCEPTION = " Exception :: ";
    private static final String SQL_HAVING = "HAVING";
    private static final String SQL_ROLLUP = "ROLLUP(";
    private static final String CONTENT_TYPE_HTML = "text/html";  

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            ReportExporterUtil.processRequest(request, response);
        } catch (Exception ex) {
            // Passing ex as the Throwable argument puts its stack trace in the log record, not
            // just its toString text.
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            throw new ServletException(ex);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            ReportExporterUtil.processRequest(request, response);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            throw new ServletException(ex);
        }
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
