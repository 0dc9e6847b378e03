/*
 * Picks one of four shared helper instances by API version and helper type. setInstance must run
 * first; until then every field is null and getInstance returns null. The same instances serve all
 * requests. The two SmartReportHelper fields hold separate instances of the same class, while the
 * API helpers differ by version.
 */
package com.rennero.common.rfw.versionhelper;

import com.rennero.common.rfw.util.SmartReportApiHelpler;
import com.rennero.common.rfw.version2.helper.SmartReportApiHelper;
import com.rennero.common.rfw.version2.helper.SmartReportHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HelperFactoryClass {

    private static final Logger LOGGER = Logger.getLogger("RFWdataProcessServlet.class"); // NOI18N

    private static ApiHelperInterface smartReportHelperV1;
    private static ApiHelperInterface smartReportHelperV2;
    private static ApiHelperInterface smartReportApiHelperV1;
    private static ApiHelperInterface smartReportApiHelperV2;

    public static void setInstance() throws Exception {
        smartReportHelperV2 = new SmartReportHelper();
        smartReportApiHelperV2 = new SmartReportApiHelper();
        smartReportHelperV1 = new SmartReportHelper();
        smartReportApiHelperV1 = new SmartReportApiHelpler();

    }

    public static ApiHelperInterface getInstance(HttpServletRequest request, String type) throws Exception {
        ApiHelperInterface helperHandler = null;
        Class<?> handlerClazz = null;
        String pathInfo = request.getPathInfo();
    	boolean isVersion2 = false;
        if (pathInfo != null) {
            // The match is a case-insensitive substring test: "/V2/reports" and "/reports/v20"
            // both count as version 2. A null path info means version 1.
            isVersion2 = pathInfo.toLowerCase().contains("v2");
        }
        LOGGER.log(Level.INFO, "PathInfor :: " + pathInfo + " version::: " + isVersion2);

        if (isVersion2) {
            // The constant is the receiver, so a null type does not throw; it selects the API
            // helper instead.
            if("helper".equalsIgnoreCase(type))
                return smartReportHelperV2;
            else
                return smartReportApiHelperV2;
        } else {
            if("helper".equalsIgnoreCase(type))
                return smartReportHelperV1;
            else
                return smartReportApiHelperV1;
        }
    }
}
