/*
 * Serves manufacturer reads. When the request carries a salesManName parameter, processRead runs
 * its own query on rep_mfr filtered by that name, writes each row, and nests child segments under
 * it through readChildSegmentData; any other request goes to the inherited read. One
 * ManufacturerDataAccess, built from the saved queries, and one connection serve the root rows,
 * the total count and the child rows. For list reads, the count drives the Content-Range header
 * and the summary page total.
 */
package com.rennero.sellquick.sales.handler;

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

public class Manufacturers extends DefaultAPIRead {

	private static final Logger LOGGER = Logger.getLogger("Manufacturers.class");

	private static final String CONTENT_RANGE = "Content-Range";
	private static final String HYPHEN = "-";
	private static final String FORWARD_SLASH = "/";

	/**
	 * Name of the one child segment that is filled with rows; every other segment is written with
	 * no records.
	 */
	private static final String MFRMAPPEDCUSTOMERS = "mfrMappedCustomers";	
	/**
	 * Alias of Mfr_Code in the custom query; its integer value keys the child lookup for each row.
	 */
	private static final String ID = "id";

	@Override
	protected void processRead(APIRequest apiRequest, APIResponse apiResponse)
			throws IOException, SQLException, DataAccessException, ModelDefinitionException {

		SerializerInterface serializer = apiResponse.getSerializer();
		String[] fields = apiRequest.getFields();
		String orderBy = apiRequest.getOrderBy();
		String timeZoneId = apiRequest.getTenantTimeZoneId();
		int page = apiRequest.getPage();
		int limit = apiRequest.getLimit();
		boolean isSearchById = apiRequest.isSearchById();
		List<Search> searchList = getSearchCriteriaList();
		ManufacturerDataAccess manufacturerDataAccess = new ManufacturerDataAccess(getSaveQueries());
		// Only the presence of salesManName selects the custom path; without it the whole read is
		// handled by the parent class.
		if(apiRequest.getParameter("salesManName")!=null)
		{
			String salesManName = apiRequest.getParameter("salesManName");
			// The :salesManName bind is the only filter in this text; search criteria, order, page
			// and limit reach findAll as separate arguments.
			String query = "select Mfr_Code as id, mfr_name as name , is_active as status ,company_code  as companyCode,salesman_name as salesManName from rep_mfr where salesman_name =:salesManName";
			LOGGER.log(Level.SEVERE, "MFR WISE LOGIN", query);
			if(serializer == null) {
				LOGGER.log(Level.SEVERE, "Null serializer found for request" + apiRequest.getPathInfo());
				throw new DataAccessException("Null serializer found");
			}
			
			apiResponse.setStatus(200);
			Resource resource = getFilteredResource();
			Connection connection = getConnection();
			ResultSet rootRS = null;
			Segment rootSegment = resource.getRootSegment();
			String resourceName = resource.getId();
			int count = 0, totalPages = 0, totalRecords = 0;
			String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
			try {
				// A search by id writes one object under the singular resource name, with no
				// array, count, Content-Range header or summary.
				boolean isArray = !isSearchById;
				rootRS = manufacturerDataAccess.findAll(searchList, orderBy, page, limit,
						rootSegment.getIdAttributeName(), query, salesManName, connection);
				boolean hasRecords = rootRS.next();
				if (hasRecords) {
					String name = isArray ? resourceName : Inflector.singularize(resourceName);
					serializer.writeRecordStart(name);
					if (isArray) {
						serializer.writeArrayStart();
						totalRecords = manufacturerDataAccess.getCount(searchList, query, salesManName, connection);
						totalPages = getTotalPages(totalRecords, limit);
						// endCount is capped at the total. For example, a start position of 10, a
						// limit of 10 and 15 records give an end of 15 and the header 11-15/15.
						int startLimit = APIUtils.getStartPosition(page, limit),
								endCount = startLimit + limit > totalRecords ? totalRecords : startLimit + limit;
						apiResponse.setHeader(CONTENT_RANGE,
								(startLimit + 1) + HYPHEN + endCount + FORWARD_SLASH + totalRecords);
					}
					while (hasRecords) {
						serializer.writeRecord(rootRS, resource.getRootSegment(), searchFields, timeZoneId, false);
						// Read after writeRecord and before advancing the cursor, so the child
						// rows belong to the row just written.
						final int mfrCode = rootRS.getInt(ID);
						
						readChildSegmentData(serializer, connection, mfrCode,
								manufacturerDataAccess, timeZoneId, resource.getSegments());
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
					// An empty result still has status 200, and the NO_RECORDS code is written as
					// the raw body.
					serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
				}
			} catch (SQLException se) {
				// SQL failures from the reads and the count surface as DataAccessException; the
				// finally block still closes the root result set.
				throw new DataAccessException("Error occurred while trying to read data", se);
			} finally {
				DBUtils.closeResultSet(rootRS);
			}
		}else{
			super.processRead(apiRequest, apiResponse);
		}
		
		
	}

	/**
	 * Writes a start and an end marker for every segment, even one with no rows. Only the
	 * mfrMappedCustomers segment is queried for this mfrCode; for others childRS stays null, so
	 * hasRecords is false. Each child result set is closed before the next segment starts.
	 */
	private void readChildSegmentData(final SerializerInterface serializer, final Connection connection,
			final int mfrCode, final ManufacturerDataAccess manufacturerDataAccess, String timeZoneId,
			List<Segment> segment) throws SQLException, IOException {
		for (Segment segment1 : segment) {
			ResultSet childRS = null;
			try {
				serializer.writeSegmentStart(segment1.getName(), true);
				LOGGER.log(Level.SEVERE, "JORDAN WISE LOGIN" + mfrCode);
										
					if (MFRMAPPEDCUSTOMERS.equals(segment1.getName())) {
						childRS = manufacturerDataAccess.getSkuDetailsSegmentData(connection, mfrCode, getSaveQueries());
					}
				boolean hasRecords = childRS != null && childRS.next();
				if (hasRecords) {
					while (hasRecords) {
					serializer.writeRecord(childRS, segment1, timeZoneId);
					hasRecords = childRS.next();
					}
				}
				serializer.writeSegmentEnd(segment1.getName(), true);
			} finally {
				DBUtils.closeResultSet(childRS);
			}
		}
	}

	/**
	 * Rounds up, so 25 records at a limit of 10 give 3 pages and 0 records give 0.
	 */
	private int getTotalPages(int totalRecords, int limit) {
		double totalPages = (totalRecords + 0.0) / (limit + 0.0);
		return (int) Math.ceil(totalPages);
	}
}
