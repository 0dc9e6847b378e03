/*
 * Servlet used only for its init step. It reads the "baseproduct" init parameter, calls
 * HelperFactoryClass.setInstance(), and when the parameter equals WEBREPORTER (ignoring case)
 * switches CommonUtil into web-reporter mode. Other servlets read that mode through
 * CommonUtil.checkWebReporter(), and SmartReportAPIServlet builds a different permission query
 * when it is on. Any failure is logged and rethrown as ServletException, so the container does not
 * put the servlet into service.
 */
package com.rennero.common.rfw.servlet;

import com.rennero.common.rfw.version2.util.CommonUtil;
import com.rennero.common.rfw.versionhelper.HelperFactoryClass;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class InitSmartReportServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("InitSmartReportServlet.class");

    @Override
    public void init(ServletConfig config) throws ServletException {
        try {
            LOGGER.log(Level.INFO, " Initializing InitSmartReportsServlet ");
            // Must run before anything else uses the config, so that getServletConfig() on this
            // servlet returns it later.
            super.init(config);
            String productType = null;
            productType = config.getInitParameter("baseproduct");
            LOGGER.log(Level.INFO, " Base Product :: " + productType);
            // Runs on every start, whatever the product type, and before the web-reporter flag is
            // set.
            HelperFactoryClass.setInstance();
            if (productType != null && "WEBREPORTER".equalsIgnoreCase(productType)) {
                CommonUtil.setWebReporter(true);
                CommonUtil.setWebReporter(true);
                LOGGER.log(Level.INFO, " isWebReporter :: " + CommonUtil.checkWebReporter());
            }
            LOGGER.log(Level.INFO, " InitSmartReportsServlet initialization completed ");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception :: " + e);
            throw new ServletException(e);
        }
    }
}
