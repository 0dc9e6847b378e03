/*
 * Save handler that, once the sales order has been committed, runs the parameterless stored
 * procedure Process_API_Order on the handler's own connection.
 */
package com.rennero.ecommerce.handler;

import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeSalesOrder extends DefaultAPISave {
  private static final Logger LOGGER = Logger.getLogger("DeSalesOrder.class");
    
    /**
     * Method that will call the procedure - Process_API_Order() after the sales order has been committed
     * 
     * @throws InvalidRequestDataException - Exception
     */
    @Override
    protected void afterCommit() throws InvalidRequestDataException {
        LOGGER.log(Level.INFO, "callPrcedure method ::::: PROCESS_API_ORDER ");
        CallableStatement callableStatement = null;
        try {
            callableStatement = getConnection().prepareCall("{call Process_API_Order()}");
            // The update count returned by executeUpdate is not used.
            callableStatement.executeUpdate();
        } catch (SQLException se) {
            // A database failure is reported as an internal processing error wrapping the
            // SQLException, and it is raised after the order has already been committed.
            throw new InvalidRequestDataException(
                APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, se); 
        }
    }
}
