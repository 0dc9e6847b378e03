/*
 * Carries a request error code together with the request object it concerns and an optional
 * description, and renders them as the JSON body of an error reply. The exception message is the
 * description when one is given, else the code's own message.
 */
package com.rennero.smart.api.metamodel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.util.APIErrorCodes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request data cannot be processed: the error, the object (field) it concerns and a description.
 */
public class InvalidRequestDataException extends Exception {

    private static final long serialVersionUID = 1L;

    private final APIErrorCodes.Errors error;
    private final String object;
    private final String description;

    public InvalidRequestDataException(APIErrorCodes.Errors error, Throwable cause) {
        // With neither object nor description, toJSONString writes only status, message and code.
        this(error, null, null, cause);
    }

    public InvalidRequestDataException(APIErrorCodes.Errors error, String object, String description) {
        this(error, object, description, null);
    }

    public InvalidRequestDataException(APIErrorCodes.Errors error, String object, String description, Throwable cause) {
        super(description != null ? description : error.getMessage(), cause);
        this.error = error;
        this.object = object;
        this.description = description;
    }

    public APIErrorCodes.Errors getError() {
        return error;
    }

    /**
     * The error JSON: status, message and code of the error, with the object and the description when given.
     */
    public String toJSONString() {
        // A LinkedHashMap keeps insertion order, so the JSON starts with status, message and code,
        // followed by object and description when present.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("status", "error");
        json.put("message", error.getMessage());
        json.put("code", error.getCode());
        if (object != null) {
            json.put("object", object);
        }
        if (description != null) {
            json.put("description", description);
        }
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (JsonProcessingException e) {
            // If Jackson fails, the reply is the error's toString rather than JSON.
            return error.toString();
        }
    }
}
