package com.rennero.smart.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.serializer.JSONSerializer;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * The reply to a Smart API request: status and headers, the JSON serializer of a read, the id(s) of a save
 * ({"id":"..."}, {"ids":[...]} for a bulk save) or an error JSON.
 */
public class APIResponse {

    private static final Logger LOGGER = Logger.getLogger("APIResponse.class");

    private final HttpServletResponse response;
    private final JSONSerializer serializer;

    public APIResponse(HttpServletResponse response) {
        this.response = response;
        this.serializer = new JSONSerializer(response);
    }

    public ServletResponse getResponse() {
        return response;
    }

    public SerializerInterface getSerializer() {
        return serializer;
    }

    public void setStatus(int status) {
        response.setStatus(status);
    }

    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    public void setDateHeader(String name, long date) {
        response.setDateHeader(name, date);
    }

    public void sendErrorResponse(int status, APIErrorCodes.Errors error) {
        sendErrorResponse(status, error.toString());
    }

    /**
     * Replaces what was written so far by the error JSON, with the status.
     */
    public void sendErrorResponse(int status, String errorJson) {
        // Once the reply is closed or committed, the status and body can no longer be replaced, so
        // the error is only logged.
        if (serializer.isClosed() || response.isCommitted()) {
            LOGGER.log(Level.SEVERE, "Reply already sent, error not sent: " + errorJson);
            return;
        }
        // Drops any partial body written before the error, so only the error JSON goes out.
        serializer.reset();
        response.setHeader("Content-Range", null);
        response.setStatus(status);
        serializer.writeRaw(errorJson);
        try {
            serializer.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to send the error reply", e);
        }
    }

    public void sendSuccessResponse(String id) throws IOException {
        // Jackson escapes the id: id 42 is sent as {"id":"42"}.
        serializer.writeRaw(new ObjectMapper().writeValueAsString(Collections.singletonMap("id", id)));
        serializer.close();
    }

    public void sendSuccessResponse(String[] ids) throws IOException {
        // With ids ["1","2"] the body is {"ids":["1","2"]}.
        serializer.writeRaw(new ObjectMapper().writeValueAsString(Collections.singletonMap("ids", ids)));
        serializer.close();
    }

    /**
     * Sends what the serializer holds, unless it was sent already.
     */
    public void close() throws IOException {
        // The servlet calls this after every handler, so it must do nothing when a handler already
        // sent its reply.
        serializer.close();
    }
}
