/*
 * Routes every request under this servlet to a resource of a model version and runs a handler
 * class for it. The path is matched against each known version prefix, the next segment names the
 * resource and the rest is the record id. The HTTP method and whether an id is present then choose
 * the read or the save handler. For non-GET requests the JSON body is parsed first, then the
 * request wrapper is built and the handler is created by reflection. Bad routes, bodies or ids get
 * 4xx replies; any other failure is logged and answered with 500.
 */
package com.rennero.smart.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.handler.APIHandler;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Smart API dispatcher at /api/*: GET /api/&lt;version&gt;/&lt;resource&gt;[/&lt;id&gt;] runs the resource's read
 * handler, POST /api/&lt;version&gt;/&lt;resource&gt; and PUT /api/&lt;version&gt;/&lt;resource&gt;/&lt;id&gt; its save handler,
 * a new handler instance each time. Loads the models when nothing loaded them before.
 */
public class APIServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger("APIServlet.class");

    @Override
    public void init() throws ServletException {
        // Models are loaded once per process here; a failure is rethrown as ServletException, so
        // the container does not put the servlet into service.
        if (!APIDefaults.isInitialized()) {
            try {
                APIDefaults.initAPI();
            } catch (Exception e) {
                throw new ServletException("Unable to load the Smart API resources", e);
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        APIResponse apiResponse = new APIResponse(resp);
        // A request to the servlet root has no path info; the empty string then matches no version
        // and ends in 404.
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        Resource resource = null;
        String id = null;
        for (String version : APIDefaults.getVersions()) {
            String prefix = "/" + version + "/";
            if (path.startsWith(prefix)) {
                // Example: version v1 and path /v1/users/42 give ["users", "42"]; the limit of 2
                // keeps /v1/users/42/x as id "42/x", and /v1/users/ yields an empty second part
                // that becomes a null id. The first matching version wins.
                String[] parts = path.substring(prefix.length()).split("/", 2);
                resource = APIDefaults.getResource(version, parts[0]);
                id = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
                break;
            }
        }
        String method = req.getMethod();
        if (resource == null) {
            apiResponse.sendErrorResponse(HttpServletResponse.SC_NOT_FOUND, APIErrorCodes.Errors.RESOURCE_NOT_FOUND);
            return;
        }
        String handlerClass;
        if ("GET".equals(method)) {
            handlerClass = resource.getReadHandler() == null ? DefaultAPIRead.class.getName() : resource.getReadHandler();
        } else if ("POST".equals(method) && id == null || "PUT".equals(method) && id != null) {
            handlerClass = resource.getSaveHandler() == null ? DefaultAPISave.class.getName() : resource.getSaveHandler();
        } else {
            apiResponse.sendErrorResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    APIErrorCodes.Errors.INVALID_REQUEST_DATA);
            return;
        }
        try {
            Object rawData = null;
            if (!"GET".equals(method)) {
                try (InputStream body = req.getInputStream()) {
                    byte[] bytes = body.readAllBytes();
                    // An empty body becomes null data; malformed JSON raises a Jackson exception,
                    // which is an IOException, and is answered with 400.
                    rawData = bytes.length == 0 ? null : new ObjectMapper().readValue(bytes, Object.class);
                } catch (IOException e) {
                    apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, APIErrorCodes.Errors.INVALID_JSON);
                    return;
                }
            }
            APIRequest apiRequest;
            try {
                apiRequest = new APIRequest(req, resource, id, rawData);
            } catch (NumberFormatException e) {
                apiResponse.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST,
                        APIErrorCodes.Errors.INVALID_REQUEST_DATA);
                return;
            }
            // The class needs a public no-argument constructor and must extend APIHandler; a
            // missing class or a failed cast falls to the outer catch and a 500.
            APIHandler handler = (APIHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
            handler.processRequest(apiRequest, apiResponse);
            apiResponse.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while processing " + method + " " + path, e);
            apiResponse.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        }
    }
}
