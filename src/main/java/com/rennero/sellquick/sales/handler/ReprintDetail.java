/*
 * Before a reprint detail is saved, raises the reprint count of the matching sales bill by one.
 * Only a transactionType of "Sales", in any case, triggers the update; any other type leaves the
 * data and database untouched.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;

import java.sql.Connection;
import java.util.Map;
import java.util.logging.Logger;

public class ReprintDetail extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("ReprintDetail.class");
    private static final String GET_BILL_NO = "select mbh_bill_no as ID from med_bill_hdr where MBH_BILL_UID = :clientUID or MBH_BILL_NO = :clientUID";

    @Override
    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        String SALES_PRINT_COUNT_QUERY = "update med_bill_hdr set mbh_reprint_count = "
                + "mbh_reprint_count + 1 where MBH_BILL_NO = :billNo";
        String billNoQuery = null;
        String billUpdateQuery = null;
        // transactionType must be present, since toString on a missing value throws.
        if (data.get("transactionType").toString().equalsIgnoreCase("Sales")) {
            billNoQuery = GET_BILL_NO;
            billUpdateQuery = SALES_PRINT_COUNT_QUERY;
        }

        if (billNoQuery != null & billUpdateQuery != null) {
            // billNo must be a numeric string. A non-zero value is used directly; 0 resolves the
            // bill through clientUID, which is matched against both the bill UID and the bill
            // number. The result is written back into data so the update's :billNo binds the
            // resolved number; a lookup that finds nothing gives 0.
            int billNo = Integer.parseInt(data.get("billNo").toString()) != 0
                    ? Integer.parseInt(data.get("billNo").toString())
                    : SalesCommonUtil.recordExists(connection, billNoQuery, data,
                    new String[]{"clientUID"});
            data.put("billNo", billNo);
            SalesCommonUtil.executeUpdate(connection, billUpdateQuery, data);
        }
    }

}
