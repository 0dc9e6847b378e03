/*
 * Handles a read request for a layout resource by reading the registerId, discount and cache
 * parameters, optionally setting an Expires header, and handing serialization to a
 * LayoutDataAccessor built on the filtered resource and the handler's connection. The serializer
 * and accessor are closed afterwards even if the read throws.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.serializer.SerializerInterface;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LayoutRead extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("TransferOutRead.class");
    private static final String CACHE = "cache";
    private static final String ENABLE = "enable";
    private static final String EXPIRES = "Expires";
    private static final String REGISTER_ID = "registerId";
    private static final String DISCOUNT  = "discount";
    /**
     * Fourteen days in milliseconds, 1,209,600,000, which still fits in int arithmetic.
     */
    private static final long DEFAULT_EXPIRE_TIME = 1000 * 60 * 60 * 24 * 14;
    private String registerId;
    private boolean discountApplicable;

    @Override
    protected void processRead(APIRequest request, APIResponse response) throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        SerializerInterface serializer = response.getSerializer();
        this.registerId = request.getParameter(REGISTER_ID);
        // Boolean.valueOf yields true only for "true" in any letter case, so a missing parameter
        // gives false.
        this.discountApplicable = Boolean.valueOf(request.getParameter(DISCOUNT));
        // The parameters are read first, but a missing serializer fails before any header or
        // status is set.
        if (serializer == null) {
            LOGGER.log(Level.SEVERE, "Null serializer found for request" + (request.getPathInfo()));
            throw new DataAccessException("Null serializer found");
        }

        // cache=enable, in any letter case, makes the response cacheable for DEFAULT_EXPIRE_TIME
        // from now.
        if (ENABLE.equalsIgnoreCase(request.getParameter(CACHE))) {
            response.setHeader(EXPIRES, null);
            response.setDateHeader(EXPIRES, System.currentTimeMillis() + DEFAULT_EXPIRE_TIME);
        }
        response.setStatus(200);
        LayoutDataAccessor trda = new LayoutDataAccessor(getFilteredResource(), getConnection(), registerId, discountApplicable);
        try {
            trda.read(serializer, getSearchCriteriaList(), request.getFields(), request.getOrderBy(),
                    request.getPage(), request.getLimit(), request.isSearchById(), request.getAlias(), getTimeZoneId(), response);
        } finally {
            serializer.close();
            trda.close();
        }
    }
}
