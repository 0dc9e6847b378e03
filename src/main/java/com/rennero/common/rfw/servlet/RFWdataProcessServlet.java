/*
 * Thin dispatcher for GET and POST. For each request it asks HelperFactoryClass for the object
 * registered under "helper", casts it to ApiHelperInterface and hands over the whole request and
 * response. The servlet keeps no state, so which helper runs is decided per request by the
 * factory. Any exception, including a failed cast, is logged and wrapped in ServletException.
 */
package com.rennero.common.rfw.servlet;

import com.rennero.common.rfw.versionhelper.ApiHelperInterface;
import com.rennero.common.rfw.versionhelper.HelperFactoryClass;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RFWdataProcessServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("RFWdataProcessServlet.class");
    private static final String LABEL_EXCEPTION = "Exception ::";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            ApiHelperInterface helperInterface = (ApiHelperInterface) HelperFactoryClass.getInstance(request,"helper");
            helperInterface.processRequest(request, response);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION + ex);
            throw new ServletException(ex);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            ApiHelperInterface helperInterface = (ApiHelperInterface) HelperFactoryClass.getInstance(request,"helper");
            // Same path as doGet, so GET and POST are handled identically by the helper.
            helperInterface.processRequest(request, response);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, LABEL_EXCEPTION + ex);
            throw new ServletException(ex);
        }
    }

}
