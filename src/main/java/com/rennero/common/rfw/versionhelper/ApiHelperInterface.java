/*
 * Contract for request helpers: one method handles a whole request, the other also takes product
 * id, report id and type.
 */
package com.rennero.common.rfw.versionhelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ApiHelperInterface {
    
    void processRequest(HttpServletRequest request, HttpServletResponse response);
    
    void processRequest(int productId, HttpServletRequest request, HttpServletResponse response, int reportId, String type);

}
