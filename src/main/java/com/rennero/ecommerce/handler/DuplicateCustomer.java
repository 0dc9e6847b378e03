/*
 * Serves read requests for customers from the CUSTOMERLIST table, using a fixed SQL query whose
 * column aliases match the resource's attribute names. processRead picks product-specific salesman
 * columns, runs a paged search through POSDataAccessor, and streams the rows to the response
 * serializer. A list read wraps the rows in an array, sets a Content-Range header and writes a
 * summary of counts and pages. A read by id writes the rows under the singular resource name, and
 * when nothing matches the NO_RECORDS code is written instead.
 */
package com.rennero.ecommerce.handler;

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

import javax.servlet.http.HttpServletResponse;

import org.javalite.common.Inflector;

/**
 * @Desc: Reads customers from the CUSTOMERLIST table.
 */

@SuppressWarnings("deprecation")
public class DuplicateCustomer extends DefaultAPIRead {
	private static final Logger LOGGER = Logger.getLogger("Customer.class");
	private static final String CONTENT_RANGE = "Content-Range";
	private static final String HYPHEN = "-";
	private static final String FORWARD_SLASH = "/";


	@SuppressWarnings("resource")
	@Override
	protected void processRead(APIRequest request, APIResponse response) 
			throws IOException, SQLException, DataAccessException, ModelDefinitionException {


		SerializerInterface s = response.getSerializer();
		String[] fields = request.getFields(); 
		String orderBy = request.getOrderBy();	
		String timeZoneId = request.getTenantTimeZoneId();
		int page = request.getPage();
		int limit = request.getLimit();
		boolean isSearchById = request.isSearchById(); 
		List<Search> searchList = null;
		// Search criteria come from the inherited handler and are applied both to the page query
		// and to the total count.
		searchList = getSearchCriteriaList();

		String repColumnName = null;
		String additionalFields = null;
		// For the DE product the salesman name comes from REPNAME and the mobile from
		// salesManMobile. Otherwise REP is used and the mobile is an empty string, so the outer
		// select always finds a salesManMobile column.
		if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
			repColumnName = "REPNAME";
			additionalFields = ",salesManMobile as salesManMobile";
		} else {
			repColumnName = "REP";
			additionalFields = ",'' as salesManMobile";
		}
		// The inner select renames raw columns to API attribute names, and the outer one, aliased
		// CUSTOMERLIST, exposes only those names. creditDaysLeft is credit days minus CUST_AGE
		// when credit days is positive, and 0 otherwise; for example, 30 days with an age of 12
		// gives 18.
		String query = "SELECT id, name, address1 , address2, address3, city, state, country, birthdate, marriageDate,  pincode, type, customerId, area, mobile, creditLimit, creditDays, creditDaysLeft, loginId, isOffer, isQty, isFree, salesMan,salesManCode, syncTs,email, allowBilling, companyCode, customerAlias, status, multiCompanyCode, noOrderRemarks, onlineAutoBill, outstanding, gstNumber, aadharNumber, panNumber, isGstExempted, stateCode, isCreditAllowed, salesManMobile from "
				+ "(SELECT CUST_CODE as id, CUST_NAME as name, CUST_ADDR1 as address1, CUST_ADDR2 as address2, CUST_PLACE as area, CUST_PHONE as mobile, "
				+ "CUST_CRLIMIT as creditLimit, CUST_CRDAYS as creditDays, case when coalesce(CUST_CRDAYS,0)>0 then (coalesce(CUST_CRDAYS,0)-coalesce(CUST_AGE,0)) else 0 end as creditDaysLeft, LOGIN_ID as loginId, SHOW_OFF as isOffer,"
				+ "SHOW_QTY as isQty, SHOW_FQTY as isFree, " + repColumnName +" as salesMan, REP_CODE as salesManCode, SYNC_TS as syncTs,email, ALLOW_BILLING as allowBilling, "
				+ "COMPANY_CODE as companyCode, CUSTOMER_ALIAS as customerAlias, STATUS as status, MULTI_COMPANY_CODE as multiCompanyCode, NO_ORDER_REMARKS as noOrderRemarks, ONLINE_AUTO_BILL as onlineAutoBill, OUTSTANDING as outstanding, "
				+ "GST_NO as gstNumber, AADHAR_NO as aadharNumber, PAN_NO as panNumber, IS_EXEMPTED as isGstExempted, STATE_CODE as stateCode,"
				+ "CUST_ID as customerId,CUST_TYPE as type,CUST_ADDR3 as address3,CUST_CITY as city ,CUST_STATE as state,CUST_COUNTRY as country,pincode,CUST_BIRTHDATE as birthdate,CUST_MRGDATE as marriageDate,IS_Credit_Allowed as isCreditAllowed"+ additionalFields + 
				" from CUSTOMERLIST) CUSTOMERLIST";


		// The serializer is checked before the status is set, so a missing serializer fails the
		// read before anything is written.
		if (s == null) {
			LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
			throw new DataAccessException("Null serializer found");
		} 
		response.setStatus(HttpServletResponse.SC_OK);
		Resource resource = getFilteredResource();
		Connection connection = getConnection(); 
		ResultSet rootRS = null;
		Segment rootSegment = resource.getRootSegment();
		String resourceName = resource.getId();
		boolean isArray = false;
		int count = 0, totalPages = 0, totalRecords = 0;

		String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);

		try {
			isArray = !isSearchById;
			
			rootRS = POSDataAccessor.findAll(searchList, orderBy, page, limit, rootSegment.getIdAttributeName(), query, connection);

			boolean hasRecords = rootRS.next();
			if (hasRecords) {
				// A list read uses the resource id as written; a read by id uses its singular form
				// as the record name.
				String name = isArray ? resourceName : Inflector.singularize(resourceName);
				s.writeRecordStart(name);

				if (isArray) {
					s.writeArrayStart();
					totalRecords = POSDataAccessor.getCount(searchList, query, connection); 
					totalPages = getTotalPages(totalRecords, limit);
					int startLimit = APIUtils.getStartPosition(page, limit);
					// endCount is capped at the total: with a start position of 20, a limit of 10
					// and 25 records it is 25, and the header reads 21-25/25.
					int endCount = startLimit + limit > totalRecords ? totalRecords : startLimit + limit;

					response.setHeader(CONTENT_RANGE, startLimit + 1 + HYPHEN + endCount + FORWARD_SLASH + totalRecords);
				}
				while (hasRecords) {
					// count tracks the rows actually written and feeds the summary.
					s.writeRecord(rootRS, resource.getRootSegment(), searchFields, timeZoneId, false);
					count++;
					hasRecords = rootRS.next();
					s.writeRecordEnd(name);
				}
				if (isArray) {
					s.writeArrayEnd();
					s.writeSummary(count, totalRecords, page, limit, totalPages);
				}
				s.writeRecordEnd(name);
			} else {
				// With no rows, the 200 status set above still stands; only the error code text is
				// written.
				s.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
			}
		} catch (SQLException se) {
			throw new DataAccessException("Error occurred while trying to read data", se);
		} finally {
			// The result set is closed whatever happens; the connection comes from the handler and
			// is not closed here.
			DBUtils.closeResultSet(rootRS);
		}
	}

	/**
	 * Rounds up so a partial last page counts: 25 records with a limit of 10 give 2.5, and so 3
	 * pages.
	 */
	private int getTotalPages(int totalRecords, int limit) {
		double totalPages = (totalRecords + 0.0) / (limit + 0.0);
		return (int) Math.ceil(totalPages);
	}

}
