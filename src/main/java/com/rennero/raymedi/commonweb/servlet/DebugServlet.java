/*
 * Keeps a static, ordered registry of labelled links and renders it on GET as an HTML list with
 * escaped labels and URLs. Registration and rendering both lock the class object, so a link added
 * while a page is being written waits until that page is done.
 */
package com.rennero.raymedi.commonweb.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The debug page: the links the program's parts add at their start.
 */
public class DebugServlet extends HttpServlet {

    /**
     * LinkedHashMap keeps the order in which labels were first added; adding a label again
     * replaces its URL but keeps its place.
     */
    private static final Map<String, String> links = new LinkedHashMap<String, String>();

    public static synchronized void addLinks(String label, String url) {
        links.put(label, url);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html><body><ul>");
        synchronized (DebugServlet.class) {
            for (Map.Entry<String, String> link : links.entrySet()) {
                out.println("<li><a href=\"" + StringEscapeUtils.escapeHtml(link.getValue()) + "\">"
                        + StringEscapeUtils.escapeHtml(link.getKey()) + "</a></li>");
            }
        }
        out.println("</ul></body></html>");
    }
}
