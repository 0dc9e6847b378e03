package com.rennero.sellquick.sales.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Doctor Read Handler
 *
 */
public class DoctorRead extends DefaultAPIRead {
    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger("DoctorRead.class");
    /**
     * connection.
     */
    private Connection connection;

    /**
     * This methods handles the read request to retrieve data. Process the
     * request to retrieve data and construct response. 1)ESM_vu_DoctorList View
     * check exists or not.
     *
     * @param request
     *            {@link APIRequest} object provides detailed request
     * @param response
     *            {@link APIResponse} object provides detailed response
     * @throws SQLException
     * @throws ModelDefinitionException
     * @throws DataAccessException
     * @throws IOException
     */
    @Override
    protected void processRead(final APIRequest request,
            final APIResponse response) throws IOException, SQLException,
            DataAccessException, ModelDefinitionException {
        // checkViewExists returns true when the view is missing, so this branch runs only when
        // ESM_vu_DoctorList is absent and answers without querying it.
        if (checkViewExists("ESM_vu_DoctorList")) {
            SerializerInterface serializer = response.getSerializer();
            if (serializer == null) {
                LOGGER.log(Level.INFO, "Null serializer found for request"
                        + request.getPathInfo());
                throw new DataAccessException("Null serializer found");
            }
            // A missing view is reported as status 200 with a NO_RECORDS body, not as an error
            // status.
            response.setStatus(200);
            serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());

        } else {
            // Reached only when the view exists, so the default read can query it.
            super.processRead(request, response);
        }
    }

    /**
     * Check the view is Exists or Not.
     *
     * @return true if the view does not exist, false if it exists.
     */
    private boolean checkViewExists(final String viewName) throws SQLException {
        // The connection comes from the base handler and is kept in the field.
        connection = getConnection();
        DatabaseMetaData dbm = connection.getMetaData();
        ResultSet tables = dbm.getTables(null, null, viewName,
                new String[] { "VIEW" });
        // The view name is passed as a JDBC name pattern with no catalog or schema filter, so any
        // matching VIEW row counts as found.
        if (tables.next()) {
            LOGGER.log(Level.INFO, viewName + " Exists");
            return false;
        } else {
            LOGGER.log(Level.INFO, viewName + " does not Exists");
            return true;
        }
    }
}
