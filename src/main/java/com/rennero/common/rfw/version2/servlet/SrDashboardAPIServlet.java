package com.rennero.common.rfw.version2.servlet;

import com.rennero.common.rfw.version2.helper.SrDashboardHelper;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET and POST requests take the same path through initProcess.
 */
public class SrDashboardAPIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("SrDashboardAPIServlet.class"); // NOI18N

    private static final String LABEL_EXCEPTION = "Exception ::";

    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        initProcess(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        initProcess(request, response);
    }

    /**
     * Passes the request to the dashboard helper.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void initProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // A new helper is built for each request, so nothing is kept between calls on this
        // servlet.
        try {
            SrDashboardHelper dashboardHelper = new SrDashboardHelper();
            dashboardHelper.processRequest(request, response);
        } catch (Exception ex) {
            // Only the exception text is logged here. The full cause travels in the
            // ServletException, which the container then handles.
            LOGGER.log(Level.INFO, LABEL_EXCEPTION + ex);
            throw new ServletException(ex);
        }
    }
}
