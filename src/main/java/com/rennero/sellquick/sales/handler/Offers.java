/*
 * Reads an item code and a yyyy-MM-dd date from the request, turns the date into a java.sql.Date,
 * and then hands control to the inherited read flow. Before the read, beforeRead calls the stored
 * procedure Find_Offer_list with those two values on the handler's connection. The fields set in
 * processRequest must therefore be filled before super.processRequest runs.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Offers extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("offers.class");
    
    private String ITEMID;
    private String DATE;
    Date sqlStartDate;
    private SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd");
    @Override
    public void processRequest(APIRequest apiRequest, APIResponse apiResponse) {
        
        ITEMID = apiRequest.getParameter("itemId");
        DATE = apiRequest.getParameter("date");
        // A null or malformed date is only logged here. sqlStartDate then keeps its earlier value,
        // which is null on a fresh instance, and that value is what the procedure receives.
        try{
            java.util.Date date = sdf_format.parse(DATE);
            sqlStartDate = new java.sql.Date(date.getTime());
        }catch(Exception exe){
            LOGGER.log(Level.INFO, "Please Give correct Date Format....");
        }
        super.processRequest(apiRequest, apiResponse);
    }
    
    @Override
    protected void beforeRead() throws DataAccessException, InvalidRequestDataException {
        CallableStatement callableStatement = null;
        try {
            // Parameters are bound by name (itemCode, offerDate), not by position, so these names
            // must match the procedure's declared parameters. Any SQLException becomes an
            // InvalidRequestDataException carrying an internal processing error code.
            callableStatement = getConnection().prepareCall("{call Find_Offer_list(?,?)}");
            callableStatement.setString("itemCode",ITEMID);
            callableStatement.setDate("offerDate", sqlStartDate);
            callableStatement.executeUpdate();
            LOGGER.log(Level.INFO, "procedure executed ------->  ");
        } catch (SQLException se) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, se);
        } finally {
            if (callableStatement != null) {
                try {
                    callableStatement.close();
                } catch (SQLException ce) {
                    LOGGER.log(Level.WARNING, "Could not close statement", ce);
                }
            }
        }

    }
}
