/*
 * Serves a read request for customer records. It selects customer rows through an aliased query
 * over CUSTOMERLIST and streams them to the response serializer. A list read also gets a total
 * count, a Content-Range header and a paging summary. When no field selection is given, each
 * customer also gets a "details" segment holding its bill count and credit balance. When the base
 * product is DE, those two values come from the customer row itself; otherwise a second query
 * supplies them.
 */
package com.rennero.raymedi.webreporter.handler;

import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.util.POSDataAccessor;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javalite.common.Inflector;

public class Customer extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("Customer.class");
    private static final String CONTENT_RANGE = "Content-Range";
    private static final String HYPHEN = "-";
    private static final String FORWARD_SLASH = "/";
    
    /**
     * Instance state set to true in processRead when the base product is DE and never reset in
     * this class. It decides whether readChildSegment receives the subquery with the customer id
     * appended or the subquery unchanged.
     */
    private Boolean isDe = false; 

    @Override
    protected void processRead(APIRequest apiRequest, APIResponse apiResponse) throws IOException, SQLException, DataAccessException,
            ModelDefinitionException {
        SerializerInterface serializer = apiResponse.getSerializer();
        String[] fields = apiRequest.getFields();
        String orderBy = apiRequest.getOrderBy();   
        String timeZoneId = apiRequest.getTenantTimeZoneId();
        int page = apiRequest.getPage(); 
        int limit = apiRequest.getLimit(); 
        boolean isSearchById = apiRequest.isSearchById();   
        List<Search> searchList = getSearchCriteriaList();
        
        /*DE Code*/
        String subQuery;
        // The DE subquery ends with "LEDGERCODE = " so that a customer id can be appended to it.
        // The other branch returns one constant row of zeros from DUAL.
        if("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)){
            isDe = true;
            subQuery = "SELECT SUM(OUTSTANDING) AS creditBalance, SUM(CASE WHEN TRANSTYPE IN ('S','O') THEN 1 ELSE 0 END) as noOfBills from MOB_BILLWISEOUT where LEDGERCODE = ";
        } else {
            subQuery = "SELECT 0 AS creditBalance, 0 as noOfBills from DUAL";
        }
        // The outer select exposes only the camel-case alias names of the inner select over
        // CUSTOMERLIST. creditDaysLeft is creditDays minus CUST_AGE when creditDays is positive,
        // so 30 and 12 give 18, and a null or zero creditDays gives 0.
        String query ="SELECT id, name, address1 , address2,noOfBills,area, mobile, creditLimit, creditDays, creditDaysLeft, loginId, isOffer, isQty, isFree, salesMan,salesManCode, syncTs,email, " +
        		"allowBilling, companyCode, customerAlias, status, multiCompanyCode, noOrderRemarks, onlineAutoBill, outstanding, gstNumber, aadharNumber, panNumber, " +
        		"isGstExempted, stateCode, isCreditAllowed,isVoucherLock,custPaymentMode,custChqPymtDays,beatCode,marketCode,areaCode,customerLatitude,customerLongtitude," +
        		"custReceiptMode,tinNo,priceLevelId,Pincode,dealerDiscountApplicable,dueBillsLimit,defaultDoctor,gender,fatherHusbandName,age,askReminderDays,defaultCustomer,invoiceType from(" +
        		"SELECT CUST_CODE as id, CUST_NAME as name, CUST_ADDR1 as address1, CUST_ADDR2 as address2, CUST_PLACE as area, CUST_PHONE as mobile, CUST_CRLIMIT as creditLimit, " +
        		"CUST_CRDAYS as creditDays, case when coalesce(CUST_CRDAYS,0)>0 then (coalesce(CUST_CRDAYS,0)-coalesce(CUST_AGE,0)) else 0 end as creditDaysLeft, LOGIN_ID as loginId, " +
        		"SHOW_OFF as isOffer,SHOW_QTY as isQty, SHOW_FQTY as isFree,REPNAME as salesMan, REP_CODE as salesManCode, SYNC_TS as syncTs,email, ALLOW_BILLING as allowBilling, " +
        		"COMPANY_CODE as companyCode, CUSTOMER_ALIAS as customerAlias, STATUS as status, MULTI_COMPANY_CODE as multiCompanyCode, NO_ORDER_REMARKS as noOrderRemarks, " +
        		"ONLINE_AUTO_BILL as onlineAutoBill, OUTSTANDING as outstanding, GST_NO as gstNumber, AADHAR_NO as aadharNumber, PAN_NO as panNumber, IS_EXEMPTED as isGstExempted," +
        		" STATE_CODE as stateCode,IS_Credit_Allowed as isCreditAllowed ,ISVOUCHERLOCK as isVoucherLock,CUSTPAYMENTMODE  as custPaymentMode " +
        		",CUSTCHQPYMTDAYS as custChqPymtDays ,BEATCODE as beatCode,MARKETCODE as marketCode,AREA as areaCode" +
        		",Place_latitude as customerLatitude  , Place_longtitude as  customerLongtitude, no_of_sales_purc_bills as noOfBills," +
        		"cust_receipt_mode as custReceiptMode,tin_no as tinNo,price_level_id as priceLevelId" +
        		",Pincode as Pincode,dealer_disc_applies as dealerDiscountApplicable,due_bills_limit as dueBillsLimit,DEFAULT_DOCTOR as defaultDoctor," +
        		"GENDER as gender,FATHER_NAME as fatherHusbandName,Cust_Age as age, askReminderDays as askReminderDays, defaultCustomer as defaultCustomer," +
        		" invoice_type as invoiceType from CUSTOMERLIST)CUSTOMERLIST ";

        // Checked before the status is set and before any database work, so a request without a
        // serializer fails with a DataAccessException.
        if (serializer == null) {
            LOGGER.log(Level.SEVERE, "Null serializer found for request" + apiRequest.getPathInfo());
            throw new DataAccessException("Null serializer found");
        }
        apiResponse.setStatus(200);
        Resource resource = getFilteredResource();
        Connection connection = getConnection();
        ResultSet rootRS = null;
        Segment rootSegment = resource.getRootSegment();
        String resourceName = resource.getId();
        int count = 0;
        int totalPages = 0;
        int totalRecords = 0;
        // Resolves the requested field names against the root segment, and the result decides
        // which attributes each record writes.
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);

        try {
            boolean isArray = !isSearchById;
            rootRS = POSDataAccessor.findAll(searchList, orderBy, page, limit,
            		rootSegment.getIdAttributeName(),query,connection);
            // The first next() chooses between writing records and writing the NO_RECORDS error
            // text in place of any record output.
            boolean hasRecords = rootRS.next();
            if (hasRecords) {
                // A search by id writes a single record under the singular resource name, for
                // example "customers" becomes "customer". Other reads write an array under the
                // plural name.
                String name = isArray ? resourceName : Inflector.singularize(resourceName);
                serializer.writeRecordStart(name);
                if (isArray) {
                    serializer.writeArrayStart();
                    // The total count is run only for array reads, and it uses the same search
                    // list and query as the page query.
                    totalRecords = POSDataAccessor.getCount(searchList,query,connection);
                    totalPages = getTotalPages(totalRecords, limit);
                    int startLimit = APIUtils.getStartPosition(page, limit);
                    // The end of the range is capped at the total. With a start of 20, a limit of
                    // 10 and 25 records, endCount is 25 and the header reads "21-25/25".
                    int endCount = startLimit + limit > totalRecords ? totalRecords : startLimit + limit;
                    apiResponse.setHeader(CONTENT_RANGE, (startLimit + 1) + HYPHEN + endCount + FORWARD_SLASH
                            + totalRecords);
                }
                while (hasRecords) {
                    serializer.writeRecord(rootRS, resource.getRootSegment(), searchFields, timeZoneId, false);
                    // The details segment is added only when the request names no fields.
                    if (fields == null) {
                    	/*DE takes outstanding and bill count from the customer row*/
                    	if("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)){
                    		readChildSegmentDE(serializer,rootRS.getString("outstanding"),rootRS.getString("noOfBills"));
                        } else {
                            readChildSegment((isDe) ? subQuery+rootRS.getString("id") : subQuery, serializer, timeZoneId);
                        }
                    }
                    count++;
                    hasRecords = rootRS.next();
                    serializer.writeRecordEnd(name);
                }
                if (isArray) {
                    serializer.writeArrayEnd();
                    serializer.writeSummary(count, totalRecords, page, limit, totalPages);
                }
                serializer.writeRecordEnd(name);
            } else {
                serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
            }
        } catch (SQLException se) {
            throw new DataAccessException("Error occurred while trying to read data", se);
        } finally {
            // Only the root result set is closed here; the connection obtained above is left open.
            DBUtils.closeResultSet(rootRS);
        }
    }

    /**
     * Runs the given subquery with no search criteria, no order and zero paging, then writes one
     * raw JSON object per row inside the "details" segment. Both subqueries aggregate or select
     * from DUAL, so they yield one row.
     */
    private void readChildSegment(String subQuery, SerializerInterface serializer, String timeZoneId) throws IOException,
            SQLException, DataAccessException {
        ResultSet childRS = null;
        try {
            serializer.writeSegmentStart("details", true);
            childRS = POSDataAccessor.findAll(null, null, 0, 0,"noOfBills",subQuery, getConnection());
            boolean hasRecords = childRS.next();
            if (hasRecords) {
                while (hasRecords) {
                    // The values are concatenated as raw text, so a null column value appears as
                    // the JSON literal null.
                    serializer.writeRaw("{\"noOfBills\" : "+childRS.getString("noOfBills")+",\"creditBalance\" : "+childRS.getString("creditBalance")+"}");
                    hasRecords = childRS.next();
                }
            }
            serializer.writeSegmentEnd("details", true);
        } finally {
            DBUtils.closeResultSet(childRS);
        }
    }

    /**
     * Writes the details segment from values already read from the customer row, so no extra query
     * is run per customer.
     */
    private void readChildSegmentDE(SerializerInterface serializer, String creditBalance, String noOfBills) throws IOException,
            SQLException, DataAccessException {
        ResultSet childRS = null;
        try {
            serializer.writeSegmentStart("details", true);
            serializer.writeRaw("{\"noOfBills\" : "+noOfBills+",\"creditBalance\" : "+creditBalance+"}");
            serializer.writeSegmentEnd("details", true);
        } finally {
            DBUtils.closeResultSet(childRS);
        }
    }
    
    /**
     * Rounds the page count up. 25 records with a limit of 10 give 2.5, which becomes 3. A limit
     * of 0 divides by zero in floating point: a positive total casts to Integer.MAX_VALUE, and a
     * zero total gives NaN, which casts to 0.
     */
    private int getTotalPages(int totalRecords, int limit) {
        double totalPages = (totalRecords + 0.0) / (limit + 0.0);
        return (int) (Math.ceil(totalPages));
    }

}
