/*
 * Reads organization records, limited to the companies tied to a salesman or rep when a salesManId
 * parameter is present, and falls back to the inherited read otherwise. In the salesman path it
 * builds a fixed view query with a named :salesManId parameter, lets POSDataAccessor apply search,
 * order and paging, and streams each row to the response serializer. For list reads it also counts
 * the matching rows to set a Content-Range header and a paging summary. getTotalPages derives the
 * page count from that total.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.POSDataAccessor;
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

public class OrganizationRead extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("OrganizationRead.class");

    private static final String CONTENT_RANGE = "Content-Range";
    private static final String HYPHEN = "-";
    private static final String FORWARD_SLASH = "/";
    private static String SALESMANID;

    @Override
    protected void processRead(APIRequest apiRequest, APIResponse apiResponse) throws IOException, SQLException, DataAccessException, ModelDefinitionException {

        SerializerInterface serializer = apiResponse.getSerializer();

        String[] fields = apiRequest.getFields();
        String orderBy = apiRequest.getOrderBy();
        String timeZoneId = apiRequest.getTenantTimeZoneId();
        int page = apiRequest.getPage();
        int limit = apiRequest.getLimit();
        boolean isSearchById = apiRequest.isSearchById();
        List<Search> searchList = getSearchCriteriaList();

        // The custom query runs only when salesManId is supplied. It limits results to company
        // codes whose outlet has an employee with job title SALESMAN or REP and the given user id.
        if (apiRequest.getParameter("salesManId") != null) {
            String salesManId = apiRequest.getParameter("salesManId");
           String query = "select id as ID , name as name , contact as mobile , email , currencySymbol , address , countryName , state , city as city , pincode as pin , Faxno as fax, companyid as companyId, taxId , weburl as web , shopCstNo as cstNo , drugNo , addDrugNo , billPrintMsg , addBillPrintMsg , narration , addNarration , financialYearStart , financialYearEnd , stateCode, gstNo , syncTS, companycode as companyCode , Vertical_Name as verticalName , Vertical_Id as verticalId, cin_no as cinNo,tax_type as taxType from Vw_Organizations WHERE COMPANYCODE IN (SELECT CMPCODE FROM COMPANYMAST C INNER JOIN RSM_EMPLOYEE_MASTER R ON R.Retail_Outlet_Id =C.Retail_Outlet_Id WHERE( R.REM_JOBTITLE ='SALESMAN' OR R.REM_JOBTITLE ='REP') AND REM_EMP_USERID=:salesManId)";
            LOGGER.log(Level.SEVERE, "REP WISE LOGIN", query);
            // Without a serializer nothing can be written, so the request fails before the
            // database is touched.
            if (serializer == null) {
                LOGGER.log(Level.SEVERE, "Null serializer found for request" + apiRequest.getPathInfo());
                throw new DataAccessException("Null serializer found");
            }

            // The status is set to 200 before the read, so an empty result also returns 200 with
            // the NO_RECORDS text.
            apiResponse.setStatus(200);
            Resource resource = getFilteredResource();
            Connection connection = this.getConnection();
            ResultSet rootRS = null;
            Segment rootSegment = resource.getRootSegment();

            String resourceName = resource.getId();

            int count = 0;
            int totalPages = 0;
            int totalRecords = 0;

            String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
            try {
                // A read by id writes a single object under the singular resource name from
                // Inflector, with no array, count, header or summary. Otherwise the plural name
                // wraps an array.
                boolean isArray = !isSearchById;
                rootRS = POSDataAccessor.findAll(searchList, orderBy, page, limit, rootSegment.getIdAttributeName(), query, salesManId, connection);
                boolean hasRecords = rootRS.next();
                if (hasRecords) {
                    String name = isArray ? resourceName : Inflector.singularize(resourceName);
                    serializer.writeRecordStart(name);
                    if (isArray) {
                        serializer.writeArrayStart();
                        totalRecords = POSDataAccessor.getCount(searchList, query, salesManId, connection);
                        totalPages = getTotalPages(totalRecords, limit);
                        // Content-Range is built from the start position APIUtils returns, and
                        // endCount is capped at the total. For a start of 20, a limit of 10 and 25
                        // rows, endCount is 25 and the header reads 21-25/25.
                        int startLimit = APIUtils.getStartPosition(page, limit);
                        int endCount = (startLimit + limit) > totalRecords ? totalRecords : startLimit + limit;
                        apiResponse.setHeader(CONTENT_RANGE,
                                (startLimit + 1) + HYPHEN + endCount + FORWARD_SLASH + totalRecords);
                    }

                    // Each row is followed by a writeRecordEnd with the same name, and one more is
                    // written after the array closes.
                    while (hasRecords) {
                        serializer.writeRecord(rootRS, resource.getRootSegment(), searchFields, timeZoneId, false);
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
                // The result set is closed on every path, including when an SQLException is
                // rethrown as a DataAccessException.
                DBUtils.closeResultSet(rootRS);
            }

        } else {
            super.processRead(apiRequest, apiResponse);
        }
    }

    /**
     * Divides as doubles and rounds up: 25 records at a limit of 10 gives 2.5, so 3 pages. A limit
     * of 0 yields Infinity, which the int cast turns into Integer.MAX_VALUE. If there are also no
     * records it yields NaN, which the cast turns into 0.
     */
    private int getTotalPages(int totalRecords, int limit) {
        double totalPages = (totalRecords + 0.0) / (limit + 0.0);
        return (int) Math.ceil(totalPages);
    }

}
