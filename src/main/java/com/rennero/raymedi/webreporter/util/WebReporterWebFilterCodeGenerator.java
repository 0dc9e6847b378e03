package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the outlet columns of the Smart Reports their web filter code: a report field whose column and
 * list caption name an outlet is the report's outlet filter once it has a list key (LOV_KEYFIELD), whose
 * value the page sends as &lt;column&gt;_code (RFWSQLUtil.setOutletFilterAttribute). The key of an outlet is
 * RETAIL_OUTLET_ID.
 */
public class WebReporterWebFilterCodeGenerator {

    private static final Logger LOGGER = Logger.getLogger("WebReporterWebFilterCodeGenerator.class");

    public void initialize() {
        try {
            Connection con = ConnectionUtil.getConnection();
            try {
                // Only fields whose key is unset are changed, either SQL null or the text 'null'.
                // A key set by hand is kept, so a rerun changes nothing. Both the column and the
                // list caption must contain OUTLET, in any case.
                int count = DatabaseUtil.executeUpdate(con, "update SR_REPORT_FIELD set LOV_KEYFIELD = 'RETAIL_OUTLET_ID'"
                        + " where (LOV_KEYFIELD is null or LOV_KEYFIELD = 'null') and upper(SQL_COLUMN) like '%OUTLET%'"
                        + " and upper(LOV_CAPTION) like '%OUTLET%'");
                // Rows updated on this run; 0 once every outlet field has its key.
                LOGGER.log(Level.INFO, "Outlet web filters given their code: " + count);
            } finally {
                con.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while generating the web filter codes", e);
        }
    }
}
