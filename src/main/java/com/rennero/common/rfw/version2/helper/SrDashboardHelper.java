/*
 * Serves the dashboard as a JSON array over HTTP. It opens a database connection from the request
 * and wraps the response writer in a Jackson generator. It writes the array brackets itself and
 * lets Dashboard write the contents between them. Failures are logged and answered with status
 * 500, with the exception message in an "error" header. The writer and the connection are closed
 * in the finally block whatever the outcome.
 */
package com.rennero.common.rfw.version2.helper;

import com.rennero.common.rfw.version2.common.SessionDefaults;
import com.rennero.common.rfw.version2.core.dashboard.Dashboard;
import com.rennero.common.rfw.version2.util.CommonUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

public class SrDashboardHelper {

    private static final Logger LOGGER = Logger.getLogger("SrDashboardHelper.class"); // NOI18N

    public static boolean isScreen = false;
    public static boolean isTab = false;
    public static boolean isMobile = false;

    /**
     * Process the ajax request.
     *
     * @param request servlet request
     * @param response servlet response
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // The content type is set before the writer is obtained, so that it applies to this
        // response.
        response.setContentType("application/json");
        LOGGER.log(Level.INFO,"Process sr dashboard ============================>>>");
        PrintWriter out = null;
        Connection con = null;
        Dashboard dashboard = new Dashboard();
        SessionDefaults sessionDefault = new SessionDefaults(request);
        try {
            out = response.getWriter();
            JsonFactory jfactory = new JsonFactory();
            JsonGenerator jGenerator = jfactory.createJsonGenerator(out);
            con = CommonUtil.getConnection(request);
            // getDashboardView must write only array elements, because the opening and closing
            // brackets are written here.
            jGenerator.writeStartArray();
                dashboard.getDashboardView(con, jGenerator, sessionDefault);
            jGenerator.writeEndArray();
            // Closing the generator flushes its buffered JSON to the writer; without it the output
            // may not reach the client.
            jGenerator.close();
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while processing dashboard reports : ", e);
            try {
                // If JSON output has already been committed, setting the header or sending the
                // error fails, and the inner catch logs it.
                response.setHeader("error", e.getMessage());
                response.sendError(500);
            } catch (Exception ex1) {
                LOGGER.log(Level.SEVERE, " Response not available :: ", ex1);
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex2) {
                LOGGER.log(Level.SEVERE, " Exception while closing the used resources : ", ex2);
            }
            // The connection is closed in its own try, so a failure while closing the writer does
            // not keep it open.
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex3) {
                    LOGGER.log(Level.INFO,"Exception while closing connection : ", ex3);
                }
            }
        }
    }
}
