package com.rennero.smart.api.core;

import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIDefaults;

import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * A request to the Smart API: /api/&lt;version&gt;/&lt;resource&gt;[/&lt;id&gt;] with the query parameters fields,
 * q, orderBy, page, limit and alias, and for a save the JSON body (a Map, or a List of Maps for a bulk save).
 */
public class APIRequest {

    private final HttpServletRequest request;
    private final Resource resource;
    private final String id;
    private final Object rawData;
    private final int page;
    private final int limit;

    public APIRequest(HttpServletRequest request, Resource resource, String id, Object rawData) {
        this.request = request;
        this.resource = resource;
        this.id = id;
        this.rawData = rawData;
        // page and limit are parsed here, so a non-numeric value fails at construction with
        // NumberFormatException, which the servlet answers with 400. Zero and negative values pass
        // as given.
        this.page = getIntParameter("page", 1);
        this.limit = getIntParameter("limit", APIDefaults.DEFAULT_LIMIT);
    }

    /**
     * An absent or empty parameter gives the default; any other value must parse as an int.
     */
    private int getIntParameter(String name, int defaultValue) {
        String value = request.getParameter(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getPathInfo() {
        return request.getPathInfo();
    }

    /** The attribute and segment names of the fields parameter; null when it is absent. */
    public String[] getFields() {
        String fields = request.getParameter("fields");
        if (fields == null || fields.trim().isEmpty()) {
            return null;
        }
        // Each name is trimmed, so "a, b" gives ["a", "b"]; an empty entry such as the middle one
        // in "a,,b" stays as "".
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
        }
        return names;
    }

    /** The search expression (parameter q). */
    public String getQuery() {
        return request.getParameter("q");
    }

    public String getOrderBy() {
        return request.getParameter("orderBy");
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public String getAlias() {
        return request.getParameter("alias");
    }

    /** The id of the URL, null when there is none. */
    public String getId() {
        return id;
    }

    public boolean isSearchById() {
        return id != null;
    }

    public Resource getResource() {
        return resource;
    }

    public Object getRawData() {
        return rawData;
    }

    public boolean isBulkOperation() {
        // Jackson reads a JSON array body as a List, so only an array body is a bulk save.
        return rawData instanceof List;
    }

    public Tenant getTenant() {
        // The server name is the host the request was addressed to, without the port.
        return new Tenant(request.getServerName());
    }

    public String getTenantTimeZoneId() {
        // The JVM default zone, the same zone the search date conversion parses in.
        return TimeZone.getDefault().getID();
    }
}
