/*
 * Streams a resource's root rows through a serializer, each followed by its child segments,
 * optionally restricted to rows whose userid attribute equals a given value. read adds that filter
 * to the search list and runs the root query. It then writes either an array with a paging summary
 * and Content-Range header, or a single object for a by-id search. Data accessors are created
 * lazily per segment and mode and cached, so child queries reuse one accessor per segment across
 * all root rows. close must be called afterwards to close every cached accessor.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.DataAccessor;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.RequestData;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;

/**
 * Reads the records of a resource and its child segments, optionally filtered by user id.
 */
public class ConfigDataAccessor {

	private static final String EMPTY_OBJECT = ":{}";
	private static final String EMPTY_CONTENT_RANGE = "0-0/0";
	/**
	 * Resource to be used.
	 */
	private final transient Resource resource;
	/**
	 * DB connection to use.
	 */
	private final transient Connection conn;
	/**
	 * Data accessors cache.
	 */
	private final transient Map<String, DataAccessor> daCache;
	private static final String CONTENT_RANGE = "Content-Range";
	private static final String HYPHEN = "-";
	private static final String FORWARD_SLASH = "/";
	private static final String AND = "and";
	private static final String EQUALS = "=";
	/**
	 * Filter value for the userid attribute, taken from the constructor's third argument; null
	 * means no filter is added.
	 */
	private final String userId;

	public ConfigDataAccessor(Resource resource, Connection conn, String isCreditAllowed) {
		this.resource = resource;
		this.conn = conn;
		daCache = new HashMap<>(resource.getSegments().size() + 1);
		this.userId = isCreditAllowed;
	}

	public int read(SerializerInterface serializer, List<Search> searchList, String[] fields, String orderBy,
			int page, int limit, boolean isSearchById, String alias, String timeZoneId, APIResponse response)
					throws IOException, SQLException, DataAccessException, ModelDefinitionException {

		ResultSet rootRS = null;
		Segment rootSegment = resource.getRootSegment();
		DataAccessor rootDA = getDataAccessor(rootSegment, RequestData.MODES.READ);
		String resourceName = StringUtils.isEmpty(alias) ? resource.getId() : alias;
		boolean isReturnEmptyRow = resource.getReturnEmptyRow();
		int count = 0;
		int totalPages = 0;
		int totalRecords = 0;
		List<Segment> children = resource.getSegments(fields);
		String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
		String tableName = rootSegment.getTableName();
		Attribute searchAttribute = rootSegment.getAttributeByName("userid");

		// The filter is appended to the caller's own list, so the count query below sees it too
		// and the caller's list keeps the extra entry afterwards.
		if (this.userId != null) {
			Search search = new Search(tableName, searchAttribute, EQUALS, userId, AND);
			searchList.add(search);
		}
		try {
			rootRS = rootDA.findAll(searchFields, searchList, orderBy, page, limit);
			// Moving to the last row and back before the first yields the row count; this needs
			// findAll to return a scrollable result set.
			rootRS.last();
			int rowCount = rootRS.getRow();

			rootRS.beforeFirst();
			// Same as !isSearchById || rowCount > 1: a by-id search matching zero or one row is
			// written as a single object under the singularized name, and anything else as an
			// array.
			final boolean isArray = !isSearchById || (isSearchById && (rowCount > 1));

			boolean hasRecords = rootRS.next();
			// When getReturnEmptyRow is set, the record wrapper is written even though the query
			// returned nothing.
			if (hasRecords || isReturnEmptyRow) {

				String name = isArray ? resourceName : Inflector.singularize(resourceName);
				serializer.writeRecordStart(name);
				if (isArray) {
					serializer.writeArrayStart();
					totalRecords = rootDA.getCount(searchList);
					totalPages = getTotalPages(totalRecords, limit);
					int startLimit = APIUtils.getStartPosition(page, limit);
					// Example: startLimit 20, limit 20 and 45 records give endCount 40 and the
					// header 21-40/45. With startLimit 40, 60 exceeds 45, so endCount is clamped
					// to 45 and the header is 41-45/45.
					int endCount = ((startLimit + limit) > totalRecords) ? totalRecords : startLimit + limit;
					if (hasRecords) {
						response.setHeader(CONTENT_RANGE,
								(startLimit + 1) + HYPHEN + endCount + FORWARD_SLASH + totalRecords);
					} else {
						response.setHeader(CONTENT_RANGE, EMPTY_CONTENT_RANGE);
					}
				} else if (!hasRecords) {
					// An empty single object is written as raw :{} right after the record start.
					serializer.writeRaw(EMPTY_OBJECT);
				}
				while (hasRecords) {
					serializer.writeRecord(rootRS, resource.getRootSegment(), searchFields, timeZoneId, false);
					// Child queries read keys from the current root row, so they must run before
					// rootRS.next moves the cursor.
					readChildSegments(resource.getRootSegment(), children, rootRS, serializer, timeZoneId);

					count++;
					hasRecords = rootRS.next();
					serializer.writeRecordEnd(name);
				}
				if (isArray) {
					serializer.writeArrayEnd();
					serializer.writeSummary(count, totalRecords, page, limit, totalPages);
				}
				serializer.writeRecordEnd(name);
			}

			else {
				serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
				response.setHeader(CONTENT_RANGE, EMPTY_CONTENT_RANGE);
			}
		} catch (SQLException se) {
			// SQL errors from the root query or the cursor moves are rethrown as
			// DataAccessException with the original as cause.
			throw new DataAccessException("Error occurred while trying to read data", se);
		} finally {
			DBUtils.closeResultSet(rootRS);
		}
		// Returns 0 on the single-object and no-records paths, since totalRecords is only assigned
		// when an array is written.
		return totalRecords;
	}

	private void readChildSegments(Segment parent, List<Segment> children, ResultSet rootRS,
			SerializerInterface serializer, String timeZoneId) throws IOException, SQLException, DataAccessException {
		for (Segment child : children) {
			readChildSegment(parent, child, rootRS, serializer, timeZoneId);
		}
	}

	private void readChildSegment(Segment parent, Segment child, ResultSet parentRs, SerializerInterface serializer,
			String timeZoneId) throws IOException, SQLException, DataAccessException {

		ResultSet childRS = null;
		try {
			DataAccessor childDA = getDataAccessor(child, RequestData.MODES.READ);
			// Segment start and end are written even when the child query returns no rows, so
			// every requested child segment appears in the output.
			serializer.writeSegmentStart(child.getName(), child.getHasMany());
			childRS = childDA.findAll(parent, parentRs);
			boolean hasRecords = childRS.next();
			if (hasRecords) {
				while (hasRecords) {
					serializer.writeRecord(childRS, child, timeZoneId);
					hasRecords = childRS.next();
				}
			}
			serializer.writeSegmentEnd(child.getName(), child.getHasMany());
		} finally {
			DBUtils.closeResultSet(childRS);
		}

	}

	/**
	 * Retrieves a data accessor object corresponding to a {@link Segment} and a mode.
	 * @param segment The {@link Segment}
	 * @param mode The mode - read/create/update
	 * @return The data accessor
	 * @throws DataAccessException if unable to get a data accessor
	 */
	private DataAccessor getDataAccessor(final Segment segment, final RequestData.MODES mode) throws DataAccessException {
		checkConnection();
		final String cacheKey = DBUtils.getCacheKey(segment.getName(), mode.toString());
		// computeIfAbsent builds an accessor only the first time a segment name and mode pair is
		// requested; later calls return the cached one.
		final DataAccessor retDA = daCache.computeIfAbsent(cacheKey, k -> new DataAccessor(segment, conn, mode.toString()));
		return retDA;
	}

	/**
	 * Checks and throws exception if the connection is null.
	 * @throws DataAccessException If the connection is null
	 */
	private void checkConnection() throws DataAccessException {
		if (conn == null) {
			throw new DataAccessException("Null connection found while trying to get a data accessor");
		}
	}

	/**
	 * Calculates the total number of pages.
	 * @param totalRecords - The total records
	 * @param limit -The number of rows to fetch
	 * @return The total pages
	 */
	private int getTotalPages(final int totalRecords, final int limit) {
		// Floating-point division followed by ceiling rounds a partial page up: 45 records with
		// limit 20 gives 2.25, which becomes 3.
		final double totalPages = (totalRecords + 0.0) / (limit + 0.0);
		return (int) Math.ceil(totalPages);
	}

	/**
	 * Closes all the data accessor instances maintained in the cache.
	 */
	public void close() {

		for (Map.Entry<String, DataAccessor> daMap : daCache.entrySet()) {
			daMap.getValue().close();
		}
	}

}
