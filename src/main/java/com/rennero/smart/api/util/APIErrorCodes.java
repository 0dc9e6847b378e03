/*
 * Defines the Smart API's error codes and their messages. Each constant turns itself into a small
 * JSON error body through toString.
 */
package com.rennero.smart.api.util;

/**
 * The errors the Smart API answers with; {@link Errors#toString()} gives the error JSON.
 */
public interface APIErrorCodes {

    public enum Errors {
        EMPTY_VALUE(5002, "Mandatory field has empty or null value"),
        INTERNAL_PROCESSING_ERROR(5003, "Internal server error while processing request"),
        NO_RECORDS(5004, "No records available"),
        INVALID_JSON(5005, "Invalid JSON request"),
        RESOURCE_NOT_FOUND(5006, "Resource not available"),
        INVALID_RECORD_ID(5008, "Invalid record id"),
        DUPLICATE_KEY_FOUND(5009, "Record already exists"),
        INVALID_REQUEST_DATA(5010, "Invalid request data"),
        INVALID_FIELD_LIST(5015, "Invalid field list"),
        VALIDATION_FAILED(5016, "Validation failed"),
        UNABLE_TO_PROCESS_REQUEST(5017, "Unable to process request"),
        GENERIC_DATABASE_ERROR(5018, "Database error while processing request");

        private final int code;
        private final String message;

        /**
         * The three pieces wrap message and code. For example, NO_RECORDS gives { "status" :
         * "error","message":"No records available","code":5004}. The message is inserted
         * unescaped, which works for these constant texts because they hold no quotes.
         */
        private static final String ERROR_MESSAGE_STR = "{ \"status\" : \"error\",\"message\":\"";
        private static final String ERROR_CODE_STR = "\",\"code\":";
        private static final String END_ERROR_STR = "}";

        Errors(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * This replaces the enum's default toString, so string concatenation yields the JSON body;
         * name() still gives the constant's name.
         */
        @Override
        public String toString() {
            StringBuilder errRes = new StringBuilder(100);
            errRes.append(ERROR_MESSAGE_STR).append(this.message);
            errRes.append(ERROR_CODE_STR).append(this.code);
            errRes.append(END_ERROR_STR);
            return errRes.toString();
        }
    }
}
