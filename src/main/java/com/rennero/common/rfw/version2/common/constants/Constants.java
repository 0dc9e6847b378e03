/*
 * Holds shared string constants: prefixes for log messages, and keys that serve as JSON field
 * names, request-body keys and SQL column aliases.
 */
package com.rennero.common.rfw.version2.common.constants;

/**
 * 
 * Constants will contain final values that will be used across the application.
 */
public class Constants {
    
    public static final String EXCEPTION = " Exception :: ";
    
    
    public static final String LABEL_LIMIT ="limit";
    public static final String LABEL_WIDTH ="width";
    public static final String LABEL_DEFAULT_VALUE ="defaultValues";
    public static final String LABEL_TITLE="title";
    public static final String LABEL_FILNAME ="filtername";
    public static final String LABEL_SUCCESS="success";
    /**
     * Used as the SQL alias for the report ID and read back by the literal name "reportId", so the
     * two must stay equal.
     */
    public static final String LABEL_REPORTID="reportId";
    public static final String LABEL_REPORTNAME="reportName";
    public static final String LABEL_RS_EXCEPTION = " Unable to close ResultSet :: ";
    public static final String LABEL_COL_NAME = "colName";
    public static final String LABEL_INTERNAL_ERROR = "Internal Server Error";
    public static final String LABEL_STATUS="status";
    public static final String LABEL_ERROR="error";
    /**
     * Key for the outlet/product ID in request bodies, and the result-set label read in the
     * recent-report list.
     */
    public static final String LABEL_PRODUCT_ID = "productId";
    
}
