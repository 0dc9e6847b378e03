/*
 * Runs a SQL query and streams each row as a JSON object into an array under a caller-chosen field
 * name. The array is followed by "status": "success", all inside one enclosing object. For
 * "relatedReports" each row also gets realReportId and isDelete. These use the user id and admin
 * flag held in static fields of SmartReportApiHelper, so those must be set before the call. Any
 * failure is logged and rethrown as SmartReportException.
 */
package com.rennero.common.rfw.version2.util;

import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.common.rfw.version2.helper.SmartReportApiHelper;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerator;

public class ResponseGenerator {

    private static final Logger LOGGER = Logger.getLogger("ResponseGenerator.class");

    public void getReportList(String query, Connection con, JsonGenerator jGenerator, String dataName) throws SmartReportException {
        String userId = SmartReportApiHelper.userId;
        boolean isAdmin = SmartReportApiHelper.isAdmin;
        ResultSet rs = null;
        try {
            rs = DatabaseUtil.getResultSet(con, query);
            jGenerator.writeStartObject();
            jGenerator.writeFieldName(dataName);
            jGenerator.writeStartArray();
            while (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeStringField("reportId", rs.getString("reportId"));
                jGenerator.writeStringField("reportName", rs.getString("reportName"));
                jGenerator.writeStringField("url", rs.getString("url"));
                if (dataName.equalsIgnoreCase("relatedReports")) {
                    String url = rs.getString("url");
                    String realReportId = "";
                    int Andposition = -1;
                    // "/index" must appear after position 0. For "app/index?reportId=42&x=1" the
                    // id is read from just past "reportId=" (9 characters) up to the first "&",
                    // giving "42". With no "&", it is read to the end of the string.
                    if (url.indexOf("/index") > 0) {
                        Andposition = url.indexOf("&") > 0 ? url.indexOf("&") : url.length();
                        realReportId = url.substring(url.indexOf("reportId=") + 9, Andposition);
                        jGenerator.writeStringField("realReportId", realReportId);
                    } else {
                        jGenerator.writeStringField("realReportId", rs.getString("reportId"));
                    }
                    // Deletion is allowed for the creator, for an admin, or when createdBy is
                    // null. equalsIgnoreCase(null) returns false, so a null creator is caught by
                    // the third check.
                    if (userId.equalsIgnoreCase(rs.getString("createdBy")) || isAdmin || rs.getString("createdBy") == null) {
                        jGenerator.writeBooleanField("isDelete", true);
                    } else {
                        jGenerator.writeBooleanField("isDelete", false);
                    }
                }
                jGenerator.writeStringField("productId", rs.getString("productId"));
                jGenerator.writeEndObject();
            }
            rs.close();
            jGenerator.writeEndArray();
            // The status field is reached only after every row has been streamed without an
            // exception.
            jGenerator.writeStringField("status", "success");
            jGenerator.writeEndObject();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception :: ", e);
            throw new SmartReportException("Internal server exception");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException ex) {
                LOGGER.log(Level.INFO, " Unable to close ResultSet :: ", ex);
            }
        }
    }
}
