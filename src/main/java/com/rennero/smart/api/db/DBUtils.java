/*
 * Static helpers for the database layer. The close and rollback helpers log any SQLException
 * instead of throwing it, so they can run in finally blocks. The class also builds cache keys,
 * maps a driver error code to an API error, and runs a query with search values bound by name.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database helpers of the Smart API.
 */
public final class DBUtils {

    private static final Logger LOGGER = Logger.getLogger("DBUtils.class");

    private DBUtils() {
    }

    public static void closeResultSet(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Unable to close the result set", e);
        }
    }

    public static void closeStatement(NamedPreparedStatement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Unable to close the statement", e);
        }
    }

    public static void rollback(Connection connection) {
        try {
            // Rollback is skipped for a closed connection or one in auto-commit mode, where JDBC
            // has nothing to undo and would raise an error.
            if (connection != null && !connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Unable to roll back", e);
        }
    }

    public static String getCacheKey(String segmentName, String mode) {
        // Example: ("orders", "read") gives "orders#READ"; a null mode throws
        // NullPointerException.
        return segmentName + "#" + mode.toUpperCase();
    }

    /**
     * The API error of a database error: a duplicate key, a missing mandatory value, else a generic one.
     */
    public static APIErrorCodes.Errors getAPIErrorCode(SQLException se) {
        // Only the vendor error codes listed get a specific error; every other code falls to
        // GENERIC_DATABASE_ERROR.
        switch (se.getErrorCode()) {
            case 1062:
                return APIErrorCodes.Errors.DUPLICATE_KEY_FOUND;
            case 1048:
            case 1364:
                return APIErrorCodes.Errors.EMPTY_VALUE;
            default:
                return APIErrorCodes.Errors.GENERIC_DATABASE_ERROR;
        }
    }

    /**
     * Prepares the statement, binds the value of each search to its key and runs the query.
     */
    public static ResultSet executeQuery(NamedPreparedStatement statement, List<Search> searchList)
            throws SQLException {
        // The statement is prepared before any value is bound; a null search list runs the query
        // with no bound values.
        statement.prepare();
        if (searchList != null) {
            for (Search search : searchList) {
                statement.setObject(search.getKey(), search.getValue());
            }
        }
        return statement.executeQuery();
    }
}
