package com.rennero.smart.api.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers of the Smart API.
 */
public final class APIUtils {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private APIUtils() {
    }

    /**
     * The offset of the first row of a page (pages count from 1).
     */
    public static int getStartPosition(int page, int limit) {
        // Pages count from 1, so page 0, 1 or a negative page all give offset 0. Example: page 3
        // with limit 20 gives (3 - 1) * 20 = 40.
        return page < 2 ? 0 : (page - 1) * limit;
    }

    /**
     * The next row of the result set as a map of column label to value; empty when there is none.
     */
    public static Map<String, Object> getResultSetDataMap(ResultSet resultSet) throws SQLException {
        Map<String, Object> row = new LinkedHashMap<>();
        // Advances the cursor by one row, so each call reads the next row. A result set with no
        // rows left gives an empty map, not null.
        if (resultSet.next()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // Keys are column labels, so SQL aliases are used. LinkedHashMap keeps column
                // order, and a repeated label keeps only the last column's value.
                row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
            }
        }
        return row;
    }

    public static String getCurrentDateTime() {
        // Formatted in the JVM's default time zone. A new SimpleDateFormat is made per call
        // because the class is not thread-safe.
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
    }

    public static String getCurrentDateTimeAsUTC() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
