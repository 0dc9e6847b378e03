package com.rennero.smart.api.querygenerator;

/**
 * A query cannot be built from the model and the request.
 */
public class QueryGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller that builds a query must handle or declare it.
     */
    public QueryGenerationException(String message) {
        super(message);
    }
}
