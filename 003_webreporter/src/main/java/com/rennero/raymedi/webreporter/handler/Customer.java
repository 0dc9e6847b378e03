/*
 * Serves read requests for customer records by running a fixed SQL projection over the
 * CUSTOMERLIST view and streaming each row through the response serializer. The query's sales-man
 * column and the per-customer credit details depend on whether InitWebReporterServlet.base_product
 * is "DE". processRead opens the output, pages the results and sets a Content-Range header. For
 * each row, when no field list was requested, one of the two writeCreditBalanceDetails overloads
 * adds a nested "details" segment. The first overload uses values from the current row; the second
 * runs a separate query.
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
	/**
	 * Used only to log a missing serializer before the request is rejected.
	 */
	private static final Logger logger = Logger.getLogger("Customer.class");

	/**
	 * Set to true when the base product is "DE". In the per-row branch it decides whether the
	 * customer id is appended to detailsSQL.
	 */
	private Boolean deProduct=false;

	@Override
	protected void processRead(APIRequest request, APIResponse response) throws IOException, SQLException, DataAccessException, ModelDefinitionException {
		SerializerInterface serializer = response.getSerializer();
		// The tenant time zone id is passed to the serializer as the timestamp type for every
		// record.
		String fields[] = request.getFields(), orderBy = request.getOrderBy(), timeStampType = request.getTenantTimeZoneId();
		int page = request.getPage(), limit = request.getLimit();
		boolean searchById = request.isSearchById();
		List searchCriteriaList = getSearchCriteriaList();
		// Column aliased as salesMan in the query; a "DE" base product reads REPNAME instead of
		// REP.
		String repName="REP";
		// Default details query that always yields zero credit balance and zero bills, so the
		// details segment keeps the same shape.
		String detailsSQL="SELECT 0 AS creditBalance, 0 as noOfBills from DUAL";
		if("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)){
			deProduct=true;
			repName="REPNAME";
			// Sums outstanding amounts and counts rows with TRANSTYPE 'S' or 'O' for one ledger;
			// the query ends at "=" and only works once a customer id is appended.
			detailsSQL="SELECT SUM(OUTSTANDING) AS creditBalance, SUM(CASE WHEN TRANSTYPE IN ('S','O') THEN 1 ELSE 0 END) as noOfBills from MOB_BILLWISEOUT where LEDGERCODE = ";
		}
		
		/**
		 * PROCESS USING SQL QUERIES
		 */
		String sql = "SELECT id, name, address1 , address2,noOfBills,area, mobile, creditLimit, creditDays, creditDaysLeft, loginId, isOffer, isQty, isFree, salesMan,salesManCode, "
				+ "syncTs,email, allowBilling, companyCode, customerAlias, status, multiCompanyCode, noOrderRemarks, onlineAutoBill, outstanding, gstNumber, aadharNumber, "
				+ "panNumber, isGstExempted, stateCode, isCreditAllowed,isVoucherLock,custPaymentMode,custChqPymtDays,beatCode,marketCode,areaCode,customerLatitude,customerLongtitude,"
				+ "custReceiptMode,tinNo,priceLevelId,Pincode,dealerDiscountApplicable,dueBillsLimit,defaultDoctor,gender,fatherHusbandName,age,askReminderDays,defaultCustomer from(SELECT CUST_CODE as id, CUST_NAME as name, "
				+ "CUST_ADDR1 as address1, CUST_ADDR2 as address2, CUST_PLACE as area, CUST_PHONE as mobile, CUST_CRLIMIT as creditLimit, CUST_CRDAYS as creditDays, "
				+ "case when isnull(CUST_CRDAYS,0)>0 then (isnull(CUST_CRDAYS,0)-isnull(CUST_AGE,0)) else 0 end as creditDaysLeft, LOGIN_ID as loginId, SHOW_OFF as isOffer,"
				+ "SHOW_QTY as isQty, SHOW_FQTY as isFree,"+repName+" as salesMan, REP_CODE as salesManCode, SYNC_TS as syncTs,email, ALLOW_BILLING as allowBilling, "
				+ "COMPANY_CODE as companyCode, CUSTOMER_ALIAS as customerAlias, STATUS as status, MULTI_COMPANY_CODE as multiCompanyCode, NO_ORDER_REMARKS as noOrderRemarks, "
				+ "ONLINE_AUTO_BILL as onlineAutoBill, OUTSTANDING as outstanding, GST_NO as gstNumber, AADHAR_NO as aadharNumber, PAN_NO as panNumber, "
				+ "IS_EXEMPTED as isGstExempted, STATE_CODE as stateCode,IS_Credit_Allowed as isCreditAllowed ,ISVOUCHERLOCK as isVoucherLock,CUSTPAYMENTMODE  as custPaymentMode ,"
				+ "CUSTCHQPYMTDAYS as custChqPymtDays ,BEATCODE as beatCode,MARKETCODE as marketCode,AREA as areaCode,Place_latitude as customerLatitude  , Place_longtitude as  customerLongtitude,"
				+" no_of_sales_purc_bills as noOfBills,cust_receipt_mode as custReceiptMode,tin_no as tinNo,price_level_id as priceLevelId,Pincode as Pincode,dealer_disc_applies as dealerDiscountApplicable," 
				+"due_bills_limit as dueBillsLimit,DEFAULT_DOCTOR as defaultDoctor,GENDER as gender,FATHER_NAME as fatherHusbandName,Cust_Age as age, askReminderDays as askReminderDays, defaultCustomer as defaultCustomer "
				+ " from CUSTOMERLIST)CUSTOMERLIST ";

		// Checked after the SQL is built but before any query runs, so a missing serializer fails
		// without touching the database.
		if (serializer == null) {
			logger.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
			throw new DataAccessException("Null serializer found");
		}

		// Set before the query runs, so an empty result still returns 200 with the NO_RECORDS text
		// as its body.
		response.setStatus(200);

		Resource resource = getFilteredResource();
		Connection conn = getConnection();
		ResultSet rs = null;
		Segment segment = resource.getRootSegment();
		String resourceName = resource.getId();
		int recordCount = 0;
		int totalRecordCount = 0, totalPages = 0, recordIndex, totalRecordsFound;
		String[] rootAttributesToShow = resource.getRootSegment().getAttributeNamesToShow(fields);
		try {
			boolean multipleRecords = !searchById;
			// Sorting, paging and criteria are applied by POSDataAccessor around the given SQL;
			// the segment's id attribute is passed for it to use.
			rs = POSDataAccessor.findAll(searchCriteriaList, orderBy, page, limit, segment.getIdAttributeName(), sql, conn);
			// The first next() both positions on the first row and decides between writing records
			// and writing NO_RECORDS.
			boolean hasMoreRecords = rs.next();
			/*
			 * Records returned, write the JSON output
			 */
			if (hasMoreRecords) {
				if (multipleRecords) {
					resourceName = resourceName;
				} else {
					// A search by id returns one record under the singular name, e.g. "customers"
					// becomes "customer".
					resourceName = Inflector.singularize(resourceName);
				}
				serializer.writeRecordStart(resourceName);
				if (multipleRecords) // hence, write 'records' array, start with 'records:'
					serializer.writeArrayStart();

				if (multipleRecords) {
					// Counts over the same SQL and criteria without paging, so the total covers
					// every page.
					totalRecordCount = POSDataAccessor.getCount(searchCriteriaList, sql, conn);
					// Rounds up, so 25 records with limit 10 give 3 pages.
					totalPages = (int) Math.ceil((((double) totalRecordCount) + 0d) / ((double) limit + 0d));
					recordIndex = APIUtils.getStartPosition(page, limit);
					// Clamps the range end to the total. For example, with a start position of 20,
					// limit 10 and 25 records this gives 25, and the header reads "21-25/25".
					totalRecordsFound = ((recordIndex + limit) > totalRecordCount) ? totalRecordCount : recordIndex + limit;
					response.setHeader("Content-Range", (recordIndex + 1) + "-" + totalRecordsFound + "/" + totalRecordCount);
				}
				/*
				 * Process records
				 */
				while (hasMoreRecords) {
					serializer.writeRecord(rs, resource.getRootSegment(), rootAttributesToShow, timeStampType, false);
							
					// Details are added only when the request named no fields, so a field-filtered
					// response carries just the chosen attributes.
					if(fields == null) {
						if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
						  // For "DE", the row's own outstanding and noOfBills columns are written,
						  // with no extra query.
						  writeCreditBalanceDetails(rs.getString("outstanding"), rs.getString("noOfBills"), serializer);
						}else{
						  writeCreditBalanceDetails(deProduct.booleanValue() ? detailsSQL + rs.getString("id") : detailsSQL, serializer);
						}
					}
					recordCount++;

					// Advances before the record is closed; the loop condition then uses this
					// result.
					hasMoreRecords = rs.next();// move to next record, returns false if not
					serializer.writeRecordEnd(resourceName);
				}
				/*
				 * End of records
				 */
				if (multipleRecords) {
					serializer.writeArrayEnd();// end of all records array
					serializer.writeSummary(recordCount, totalRecordCount, page, limit, totalPages);
				}
				// Closes the outer element opened by writeRecordStart, after the array and summary
				// are written when there are several records.
				serializer.writeRecordEnd(resourceName);
			} else {
				serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
			}

		} catch (SQLException e) {
			// Wrapped so callers only see DataAccessException; the finally block still closes the
			// result set.
			throw new DataAccessException("Error occurred while trying to read data", e);
		} finally {
			DBUtils.closeResultSet(rs);
		}

	}

	/**
	 * Splices both values into the JSON unquoted, so numeric strings stay numbers and a null
	 * becomes the literal null.
	 */
	private void writeCreditBalanceDetails(String outstanding, String noOfBills, SerializerInterface serializer) throws IOException, SQLException, DataAccessException {
		ResultSet rs = null;
		try {
			serializer.writeSegmentStart("details", true);
			serializer.writeRaw("{\"noOfBills\" : " + noOfBills + ",\"creditBalance\" : " + outstanding + "}");
			serializer.writeSegmentEnd("details", true);
		} finally {
			DBUtils.closeResultSet(rs);
		}
	}

	private void writeCreditBalanceDetails(String detailsSQL, SerializerInterface serializer) throws IOException, SQLException, DataAccessException {
		ResultSet rs = null;
		try {
			serializer.writeSegmentStart("details", true);
			boolean hasMoreRecords;
			// Runs the details query with no criteria, no ordering and page and limit 0, on a
			// connection from getConnection.
			rs = POSDataAccessor.findAll(null, null, 0, 0, "noOfBills", detailsSQL, getConnection());
			// Writes one raw object per returned row; if the query returns no rows, the details
			// segment is written empty.
			if (hasMoreRecords = rs.next()) {
				while (hasMoreRecords) {
					serializer.writeRaw("{\"noOfBills\" : " + rs.getString("noOfBills") + ",\"creditBalance\" : " + rs.getString("creditBalance") + "}");
					hasMoreRecords = rs.next();
				}
			}
			serializer.writeSegmentEnd("details", true);
		} finally {
			DBUtils.closeResultSet(rs);
		}
	}
}
