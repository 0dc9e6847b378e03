/*
 * A checked exception of the data layer that carries an API error code next to its message, so
 * handlers can pick the reply without inspecting the cause.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.SQLException;

/**
 * A unit of work on the database failed. Its error is the one given, else the one its cause names.
 */
public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    private final APIErrorCodes.Errors error;

    public DataAccessException(String message) {
        this(message, APIErrorCodes.Errors.GENERIC_DATABASE_ERROR, null);
    }

    public DataAccessException(String message, Throwable cause) {
        this(message, errorOf(cause), cause);
    }

    public DataAccessException(String message, APIErrorCodes.Errors error, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public APIErrorCodes.Errors getError() {
        return error;
    }

    private static APIErrorCodes.Errors errorOf(Throwable cause) {
        // A cause of a listed type supplies its own code, so wrapping a DataAccessException keeps
        // its code; any other cause, null included, gives GENERIC_DATABASE_ERROR.
        if (cause instanceof SQLException) {
            return DBUtils.getAPIErrorCode((SQLException) cause);
        }
        if (cause instanceof InvalidRequestDataException) {
            return ((InvalidRequestDataException) cause).getError();
        }
        if (cause instanceof DataAccessException) {
            return ((DataAccessException) cause).getError();
        }
        return APIErrorCodes.Errors.GENERIC_DATABASE_ERROR;
    }
}
