/*
 * Servlet whose POST handler reads the first path segment after the servlet path and recognises
 * only "timezone". For that segment it sets the static SetupConfig.isUTCEnabled flag and the
 * session's TIME_ZONE attribute from the "id" request parameter; any other segment gets the
 * INVALID_REPORT_ID body. GET does nothing and sends an empty response. Because the flag is
 * static, a call from one session changes it for all requests.
 */
package com.rennero.common.rfw.servlet;

import com.rennero.common.rfw.util.APIErrorCodes;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmartReportTestServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("SmartReportTestServlet.class");
    private static final String LABEL_EXCEPTION = "Exception ::";
    private static final String INVALID_REQ = "Invalid request";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processApi(request, response);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION + ex);
            throw new ServletException(ex);
        }
    }

    private void processApi(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Same path slicing as the API servlet: "/app/test/timezone" with servlet path "/test"
            // leaves the remainder "timezone".
            int m = request.getRequestURI().indexOf(request.getServletPath());
            m = m + request.getServletPath().length() + 1;
            String[] apiParam = request.getRequestURI().substring(m).split("/");

            long tOne = System.currentTimeMillis();
            String oprType = null;
            if (apiParam[0] != null) {
                LOGGER.log(Level.INFO, " URL :: " + request.getRequestURI().substring(m));

                // A successful "timezone" call writes no body; only a failed check writes the
                // error code.
                if (!checkParam(request, apiParam[0])) {
                    response.getWriter().write(APIErrorCodes.Errors.INVALID_REPORT_ID.toString());
                }
            } else {
                LOGGER.log(Level.INFO, " reportId :: " + apiParam[0]);
                response.getWriter().write(APIErrorCodes.Errors.INVALID_REPORT_ID.toString());
            }
            long tTwo = System.currentTimeMillis();
            long timeTaken = tTwo - tOne;
            LOGGER.log(Level.INFO, " reportId :: " + oprType + ", Timetaken :: " + timeTaken);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION, e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, INVALID_REQ);
        }
    }

    private boolean checkParam(HttpServletRequest request, String param) {
        boolean flg = false;
        LOGGER.log(Level.INFO, "Param value " + param);
        if (param == null) {
            flg = false;
        } else if ("timezone".equalsIgnoreCase(param)) {
            // checkParam has a side effect: for "timezone" it changes the static flag and the
            // session before returning.
            flg = setTimeZone(request);
        }
        return flg;
    }

    private boolean setTimeZone(HttpServletRequest request) {
        // A missing id turns UTC off and clears the attribute. Any value that is present, even an
        // empty one, turns UTC on.
        String timeZone = request.getParameter("id");
        if (timeZone == null) {
            SetupConfig.isUTCEnabled = false;
            // With no existing session, getSession(false) returns null, and the resulting
            // NullPointerException turns into a 400 in processApi. Setting an attribute to null
            // removes it.
            request.getSession(false).setAttribute("TIME_ZONE", null);
        } else {
            SetupConfig.isUTCEnabled = true;
            request.getSession(false).setAttribute("TIME_ZONE", timeZone);
        }
        // Always true, so a "timezone" request never gets the error body.
        return true;
    }
}
