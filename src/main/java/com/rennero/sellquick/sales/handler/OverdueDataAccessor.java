package com.rennero.sellquick.sales.handler;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Order;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.querygenerator.QueryGenerationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * The Class OverdueDataAccessor.
 * This class is using for generating the overdue details 
 * query,execute the query and returns the result set
 */
public class OverdueDataAccessor {
	
	private static final Logger LOGGER = Logger.getLogger("OverdueDataAccessor.class");
	
	private static final Pattern PATTERN_LITERAL_DOT = Pattern.compile("\\.");
	
	private static final String DOT_REPLACE = ".";
	
	private static final String BACK_QUOTE = "";
	
	private static final String SELECT = "SELECT ";
	
	private static final String WHERE = " WHERE ";
	
	private static final String ORDER_BY = " ORDER BY ";
	
	private static final String AND = " AND ";
	
	private static final String LIMIT = " LIMIT ";
	
	private static final String ROW_COUNT = "row_count";
	
	private static final String COUNT = " count(0) ";
	
	private static final String ROW_NUMBER = " ROW_NUMBER() ";
	
	private static final String OVER = " OVER ";
	
	private static final String ROW_NUMBER_ALIAS = " RN ";
	
	private static final String QUERY_RESULT = " QR ";
	
	private static final String LESSER_THAN = " < ";
	
	private static final String GREATER_THAN = " > ";
	
	private static final String L_PARENTHESIS = " (";
	
	private static final String R_PARENTHESIS = ") ";
	
	private static final String STAR = " * ";
	
	private static final String FROM = " FROM ";
	
	private static final String COLON = ":";
	
	private static final String SINGLE_SPACE = " ";
	
	private static final String COMMA = ", ";
	
	private static final String AS = " AS ";
	
	private static final String DOT = ".";
	
	private static final int DEFAULT_SB_SIZE = 100;
	
	private static SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd");
	
	private static final String ID = "id";
	
	private static final String ITEMS = "items";
	
	/**
	 * Holds at most one statement, under "items". The first query text prepared wins for the life
	 * of this accessor, and the caller closes it through getStatementMap.
	 */
	private Map<String, NamedPreparedStatement> statementMap = new HashMap<String, NamedPreparedStatement>();
	
	/**
	 * Evaluated once at class load. MySQL uses LIMIT offset, count; other databases wrap the query
	 * in a ROW_NUMBER window.
	 */
	private static final boolean isMySQL = ConnectionUtil.getDatabaseTypeName()
            .equalsIgnoreCase("MYSQL");
	
	/**
	 * Sums bill_amount per customer_code and company_id. The aliases match the field names the
	 * handler returns.
	 */
	private static final String OVERDUE_QUERY = "select customer_code as customerCode,sum(bill_amount) as overDueAmount,company_id as companyId from view_customer_overdue ";
	private static final String OVERDUE_QUERY_GROUP = " GROUP BY customer_code,company_id";
	
	/**
	 * Gets parent segment data.
	 *
	 * @param request the request
	 * @param connection the connection
	 * @param searchCriteriaList the search criteria list
	 * @param customerDataMap the customer data map
	 * @return the parent segment data
	 * @throws DataAccessException the data access exception
	 * @throws ModelDefinitionException the model definition exception
	 * @throws SQLException the SQL exception
	 */
	public ResultSet getParentSegmentData(APIRequest request, Connection connection,
			List<Search> searchCriteriaList, Map<String, Object> customerDataMap)
			throws DataAccessException, ModelDefinitionException, SQLException {
		try {
			StringBuilder constructWhereQuery = new StringBuilder(DEFAULT_SB_SIZE);
			String whereQuery = getWhereQuery(constructWhereQuery,customerDataMap);
			
			String query = generateQuery(request.getResource(), searchCriteriaList, request.getFields(),
					request.getLimit(), request.getPage(), request.getOrderBy(), customerDataMap,whereQuery);
			LOGGER.log(Level.INFO, "query details ::::" + query);

			// Once the statement is cached, later calls on this instance reuse it even if the
			// generated query differs.
			if (statementMap.get(ITEMS) == null) {
			    NamedPreparedStatement namedPreparedStatement = new NamedPreparedStatement(
			            connection, query);
				statementMap.put(ITEMS, namedPreparedStatement);
		    }
			
			// Only Search keys are bound as named parameters. The customer conditions and the date
			// cutoff are literal text in the query.
			return SalesCommonUtil.getResultSet(this.statementMap.get(ITEMS),
						prepareParams(searchCriteriaList));
		} catch (QueryGenerationException qge) {
			throw new SQLException("problem in query generation", qge);
		}
	}
	
	/**
	 * Gets the where query.
	 *
	 * @param whereQuery the where query
	 * @param customerDataMap the customer data map
	 * @return the where query
	 * @throws DataAccessException the data access exception
	 */
	private static synchronized String getWhereQuery(StringBuilder whereQuery,Map<String, Object> customerDataMap) throws DataAccessException{
		
		// synchronized serialises access to the shared static SimpleDateFormat, which is not
		// thread-safe. sdf_format is used only in this method.
		try {
			// credit_days must parse as an int. A non-numeric value throws NumberFormatException
			// and a missing one throws NullPointerException; neither is caught here.
			int creditDays = Integer.parseInt(customerDataMap.get("credit_days").toString());
			
			// Each key adds " key=value and " with the value unquoted, so the text always ends
			// with the bill_time condition. Key order follows HashMap iteration, not insertion
			// order.
			for (String key : customerDataMap.keySet()) {
				if (!key.equalsIgnoreCase("credit_days")) {
					whereQuery
							.append(" " + key + "=" + customerDataMap.get(key));
					whereQuery.append(" and ");
				}
			}
			
			Date currentDt = new Date();
			// Subtracts creditDays calendar days from now. A negative value moves the cutoff into
			// the future.
			Date daysAgo = new DateTime(currentDt).minusDays(creditDays).toDate();
			
			// The format-then-parse round trip drops the time of day. Only the yyyy-MM-dd string
			// reaches the SQL.
			Date date=sdf_format.parse(sdf_format.format(daysAgo));
			daysAgo = new java.sql.Date(date.getTime());
			
			// With creditDays 30, this keeps bills whose bill_time is on or before the date 30
			// days ago.
			whereQuery.append(" bill_time <= ");
			whereQuery.append("'");
			whereQuery.append(sdf_format.format(daysAgo));
			whereQuery.append("'");
			
		} catch (ParseException pse) {
			throw new DataAccessException("Exception while parsing date", pse);
		}

		return whereQuery.toString();
	}
	
	/**
	 * Prepare params.
	 *
	 * @param searchCriteriaList the search criteria list
	 * @return the map
	 */
	private static Map<String, Object> prepareParams(List<Search> searchCriteriaList) {
		// If two criteria share a key, the later one's value is bound.
		Map<String, Object> params = new HashMap<String, Object>(searchCriteriaList.size());
		for (Search search : searchCriteriaList) {
			params.put(search.getKey(), search.getValue());
		}
		return params;
	}
	
	/**
	 * Replaces the dots in the given table or column name and wraps it
	 * in BACK_QUOTE.
	 *
	 * @param name the name
	 * @return the string
	 */
	private static String toDBName(String name) {
		// A null or empty name gives "", so a Search without a table name yields a column
		// reference starting with a dot.
		if (StringUtils.isEmpty(name)) {
			return "";
		}

		StringBuilder dbName = new StringBuilder(DEFAULT_SB_SIZE);
		dbName.append(BACK_QUOTE)
				.append(PATTERN_LITERAL_DOT.matcher(name).replaceAll(DOT_REPLACE))
				.append(BACK_QUOTE);

		return dbName.toString();
	}
	
	/**
	 * Method to generate where clause
	 *
	 * @param searchCriteriaList the search criteria list
	 * @return the where clause
	 */
	private static String getWhereClause(List<Search> searchCriteriaList) {
		StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> whereList = new ArrayList<String>(10);

		if (searchCriteriaList
				!= null && !searchCriteriaList.isEmpty()) {
			for (Search search : searchCriteriaList) {
				// Each criterion becomes table.column<op>:key. The :key placeholder is bound by
				// prepareParams under the same key.
				whereList.add(
						toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName())
								+ search.getOperator() + COLON + search.getKey());
			}
		}

		if (whereList.size() > 0) {
			whereClause.append(WHERE)
					.append(StringUtils.join(whereList.toArray(), AND)).toString();
		}
		// Always appends a connector, " and " after criteria and " Where " otherwise, so the
		// customer where text can follow directly. With no criteria the result is " Where
		// customer_code=... and ... bill_time <= '...'".
		whereClause.append(getWhereCond(whereClause));
		return whereClause.toString();
	}
	
	/**
	 * Returns the connector that lets further conditions follow the where clause.
	 *
	 * @param whereClause the where clause
	 * @return the where cond
	 */
	private static String getWhereCond(StringBuilder whereClause) {
		String whereCondition = "";
		if (whereClause.length() > 0) {
			whereCondition = " and " + whereCondition;
		} else {
			whereCondition = " Where " + whereCondition;
		}
		
		return whereCondition;
	}

	/**
	 * Method to generate having clause
	 *
	 * @param searchCriteriaList the search criteria list
	 * @return the having clause
	 */
	private static String getHavingClause(List<Search> searchCriteriaList) {
		StringBuilder havingClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> havingList = new ArrayList<String>(10);

		if (searchCriteriaList
				!= null && !searchCriteriaList.isEmpty()) {
			if (havingList.size() > 0) {
				return havingClause.append(" HAVING")
						.append(StringUtils.join(havingList.toArray(), " AND ")).toString();
			}
			return havingClause.toString();

		} else {
			return havingClause.toString();
		}
	}
	
	/**
	 * Generate query.
	 *
	 * @param resource the resource
	 * @param searchCriteriaList the search criteria list
	 * @param fields the fields
	 * @param limit the limit
	 * @param page the page
	 * @param orderBy the order by
	 * @param customerData the customer data
	 * @param wherQuery the wher query
	 * @return the string
	 * @throws ModelDefinitionException the model definition exception
	 * @throws SQLException the SQL exception
	 * @throws QueryGenerationException the query generation exception
	 */
	private static String generateQuery(Resource resource, List<Search> searchCriteriaList,
			String[] fields, int limit, int page, String orderBy,
			Map<String, Object> customerData,String wherQuery) throws ModelDefinitionException, SQLException,
			QueryGenerationException {
		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
		StringBuilder result = new StringBuilder(DEFAULT_SB_SIZE * 5);
		if (isMySQL == true) {
				// Sets the root segment's table name, which getColumnName falls back to for ORDER
				// BY columns.
				resource.getRootSegment().setTableName("view_customer_overdue");

				LOGGER.log(Level.INFO, "mysql ::::" + isMySQL);
				query.append(OVERDUE_QUERY + getWhereClause(searchCriteriaList) + wherQuery ).append(OVERDUE_QUERY_GROUP);
				LOGGER.log(Level.INFO, "mysql query ::::" + query);
			// With limit <= 0 the grouped query is returned without ordering or paging.
			result.append(
					limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) : query.toString());
		} else {
			resource.getRootSegment().setTableName("view_customer_overdue");
			query.append(OVERDUE_QUERY + getWhereClause(searchCriteriaList) + wherQuery).append(OVERDUE_QUERY_GROUP);
			result.append(
					limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) : query.toString());
		}

		return result.toString();
	}

	/**
	 * Gets the join.
	 *
	 * @param locationCode the location code
	 * @return the join
	 */
	private static String getJoin(String locationCode) {
		String sJoin = " INNER ";
		if ("0".equalsIgnoreCase(locationCode)) {
			sJoin = " LEFT ";
		}
		return sJoin;
	}
	
	/**
	 * Generate query.
	 *
	 * @param segment the segment
	 * @param searchCriteriaList the search criteria list
	 * @param fields the fields
	 * @return the string
	 * @throws ModelDefinitionException the model definition exception
	 * @throws SQLException the SQL exception
	 */
	private static String generateQuery(Segment segment, List<Search> searchCriteriaList,
			String[] fields) throws ModelDefinitionException, SQLException {
		String[] fieldsToShow = segment.getAttributeNamesToShow(fields);
		List fieldsToShowList= Arrays.asList(fieldsToShow);
		List<String> fieldsToShowLists= new ArrayList<String>();
		for (Object s : fieldsToShowList) {
			fieldsToShowLists.add((String) s);
		}
		// id is always selected and grouped, even if it is not requested.
		if (!fieldsToShowLists.contains(ID)) {
			fieldsToShowLists.add(ID);
		}
		fieldsToShow = fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
		LOGGER.log(Level.INFO, "fieldsToShow   : " + StringUtils.join(fieldsToShow, ","));
		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
		try {
			query.append(SELECT);
			query.append(getFields(segment, fieldsToShow, true));
			query.append(FROM);
			query.append("view_customer_overdue ");

			query.append(getWhereClause(searchCriteriaList));
			fieldsToShow = fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
			query.append(" GROUP BY " + getFields(segment, fieldsToShow, false) + getHavingClause(searchCriteriaList));
		} catch (QueryGenerationException qge) {
			throw new SQLException("problem in query generation", qge);
		}

		return query.toString();
	}
	
	/**
	 * Gets the fields.
	 *
	 * @param segment the segment
	 * @param fields the fields
	 * @param isAliasReq the is alias req
	 * @return the fields
	 * @throws QueryGenerationException the query generation exception
	 */
	private static String getFields(Segment segment, String[] fields, boolean isAliasReq)
			throws QueryGenerationException {
		if (segment.getAttributes() == null || segment.getAttributes().isEmpty()) {
			throw new QueryGenerationException(
					"Null or empty attribute list passed to getFields method");
		}
		String[] columns = filterColumns(segment, fields, isAliasReq);
		return StringUtils.join(columns, COMMA);
	}

	/**
	 * Filter columns.
	 *
	 * @param segment the segment
	 * @param fields the fields
	 * @param isAliasReq the is alias req
	 * @return the string[]
	 * @throws QueryGenerationException the query generation exception
	 */
	private static String[] filterColumns(Segment segment, String[] fields, boolean isAliasReq)
			throws QueryGenerationException {
		List<String> columns = new ArrayList<String>(10);
		for (String field : fields) {
			Attribute attr = segment.getAttributeByName(field);
			if (attr != null) {
				columns.add(isAliasReq
						? getColumnName(segment.getTableName(), attr.getTableName(),
								attr.getColumnName(), attr.getName())
						: getColumnName(segment.getTableName(), attr.getTableName(),
								attr.getColumnName()));
			} else if (!segment.isAssociationName(field)) {
				// Fields naming an association are skipped silently; unknown names fail
				// generation.
				throw new QueryGenerationException(
						"Attribute / Association not found for field : " + field);
			}
		}
		return columns.toArray(new String[columns.size()]);

	}

	/**
	 * Gets the column name with alias.
	 *
	 * @param segmentTableName the segment table name
	 * @param attrTableName the attr table name
	 * @param attrColumnName the attr column name
	 * @param attrName the attr name
	 * @return the column name
	 */
	private static String getColumnName(String segmentTableName, String attrTableName,
			String attrColumnName, String attrName) {

		// The attribute's own table is used when set; otherwise the segment's table is used.
		return (toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName)
				+ DOT + attrColumnName)) + AS + attrName;
	}

	/**
	 * Gets the order and limit clause.
	 *
	 * @param segment the segment
	 * @param query the query
	 * @param orderBy the order by
	 * @param page the page
	 * @param limit the limit
	 * @return the order and limit clause
	 * @throws QueryGenerationException the query generation exception
	 * @throws SQLException the SQL exception
	 */
	private static String getOrderAndLimitClause(Segment segment, String query, String orderBy,
			int page, int limit) throws QueryGenerationException, SQLException {
		StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);
		if (!isMySQL) {
			// Page 3 with limit 20 gives start 40 and end 61, so rows with RN 41 to 60 are
			// returned.
			int startPosition = getStartPosition(page, limit);
			int endPosition = startPosition + limit + 1;
			// Without orderBy, rows are numbered by the id attribute, which must resolve on the
			// segment.
			String requiredOrder = (StringUtils.isEmpty(orderBy) ? ID : orderBy);

			retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT)
					.append(ROW_NUMBER).append(OVER).append(L_PARENTHESIS).append(ORDER_BY)
					.append(getOrderByFields(segment, requiredOrder)).append(R_PARENTHESIS)
					.append(AS).append(ROW_NUMBER_ALIAS).append(COMMA);
			// Removes the first SELECT, ignoring case, so the RN column is prepended to the
			// original select list.
			String qry = query.replaceFirst("(?i)" + SELECT, "");
			retQuery.append(qry).append(R_PARENTHESIS).append(QUERY_RESULT).append(WHERE)
					.append(ROW_NUMBER_ALIAS).append(GREATER_THAN).append(startPosition).append(AND)
					.append(ROW_NUMBER_ALIAS).append(LESSER_THAN).append(endPosition)
					.append(ORDER_BY).append(ROW_NUMBER_ALIAS);
		} else {
			// MySQL orders only when orderBy is given. Page 3 with limit 20 appends " LIMIT 40, 20
			// ".
			retQuery.append(query).append(getOrderByClause(segment, orderBy))
					.append(getLimitClause(page, limit));
		}
		return retQuery.toString();
	}
	
	/**
	 * take given order by param and create order by fields
	 *
	 * @param segment the segment
	 * @param orderBy the order by
	 * @return order by clause
	 * @throws SQLException the SQL exception
	 */
	private static String getOrderByClause(Segment segment, String orderBy) throws SQLException {
		StringBuilder orderClause = new StringBuilder(DEFAULT_SB_SIZE);
		if (!StringUtils.isEmpty(orderBy)) {
			orderClause.append(ORDER_BY).append(getOrderByFields(segment, orderBy));
		}
		return orderClause.toString();
	}

	/**
	 * Gets the start position.
	 *
	 * @param page the page
	 * @param limit the limit
	 * @return the start position
	 */
	private static int getStartPosition(int page, int limit) {
		// Page 0, 1 or a negative page all start at offset 0.
		return (page < 2 ? 0 : (page - 1) * limit);
	}

	/**
	 * Gets the order by fields.
	 *
	 * @param segment the segment
	 * @param orderBy the order by
	 * @return the order by fields
	 * @throws SQLException the SQL exception
	 */
	private static String getOrderByFields(Segment segment, String orderBy) throws SQLException {
		StringBuilder orderByClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> orderColumns = new ArrayList<String>();
		try {
			if (!StringUtils.isEmpty(orderBy)) {
				Order order = Order.getOrder(orderBy);
				Attribute[] attributes = segment.getAttributesByName(order.getFields(), false);
				// If no attribute matches the requested fields, "" is returned.
				if (attributes != null && attributes.length > 0) {
					for (Attribute attribute : attributes) {
						orderColumns.add(getColumnName(segment.getTableName(),
								attribute.getTableName(), attribute.getColumnName()));
					}
					orderByClause.append(StringUtils.join(orderColumns.toArray(), COMMA));
					if (!StringUtils.isEmpty(order.getOrderType())) {
						orderByClause.append(SINGLE_SPACE).append(order.getOrderType());
					}
				}
			}
		} catch (ModelDefinitionException mex) {
			throw new SQLException("Unable to get attributes by names ", mex);
		}
		return orderByClause.toString();
	}

	/**
	 * Get the column name without the alias for order by
	 *
	 * @param segmentTableName the segment table name
	 * @param attrTableName the attr table name
	 * @param attrColumnName the attr column name
	 * @return the column name
	 */
	private static String getColumnName(String segmentTableName, String attrTableName,
			String attrColumnName) {

		return toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName)
				+ DOT + attrColumnName);
	}
	
	/**
	 * Gets the count.
	 *
	 * @param searchParams the search params
	 * @param segment the segment
	 * @param connection the connection
	 * @param customerData the customer data
	 * @return the count
	 * @throws DataAccessException the data access exception
	 */
	public static int getCount(List<Search> searchParams, Segment segment, Connection connection,Map<String, Object> customerData)
			throws DataAccessException {
		NamedPreparedStatement countStatement = null;
		ResultSet countRs = null;
		StringBuilder whereQuery = new StringBuilder(DEFAULT_SB_SIZE);
		int count = 0;
		try {
			// The count statement is built fresh and closed in finally, unlike the cached data
			// statement.
			String countQuery = getCountQuery(segment, searchParams,getWhereQuery(whereQuery,customerData));
			countStatement = new NamedPreparedStatement(connection, countQuery);
			countRs = DBUtils.executeQuery(countStatement, searchParams);
			if (countRs.next()) {
				// Stays 0 when the count query returns no row.
				count = countRs.getInt(ROW_COUNT);
			}
		} catch (QueryGenerationException qex) {
			throw new DataAccessException(
					"Get count Query generation Failed for segment " + segment.getName(), qex);
		} catch (SQLException sx) {
			throw new DataAccessException(
					"Exception occurred while generating executing get count query",
					DBUtils.getAPIErrorCode(sx), sx);
		} finally {
			DBUtils.closeResultSet(countRs);
			DBUtils.closeStatement(countStatement);
		}
		return count;
	}

	/**
	 * Get a prepared query for a given segment
	 *
	 * @param segment the segment
	 * @param searchCriteriaList the search criteria list
	 * @param whereQuery the where query
	 * @return query query
	 * @throws QueryGenerationException the query generation exception
	 */
	public static String getCountQuery(Segment segment, List<Search> searchCriteriaList,String whereQuery)
			throws QueryGenerationException {
		if (segment == null) {
			throw new QueryGenerationException(
					"Found null segment to for generating count queries ");
		}
		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
		query.append(SELECT).append(COUNT);
		query.append(AS).append(ROW_COUNT);
		// Counts customer_code groups after the same criteria, customer conditions and date cutoff
		// as the data query.
		query.append( " From (Select CUSTOMER_CODE FROM view_customer_overdue "+ getWhereClause(searchCriteriaList) + whereQuery);
		query.append(" group by CUSTOMER_CODE "+getHavingClause(searchCriteriaList) +") cnt ");
		LOGGER.log(Level.INFO, "get count query " + query.toString());
		return query.toString();
	}

	/**
	 * Gets the total pages.
	 *
	 * @param totalRecords the total records
	 * @param limit the limit
	 * @return the total pages
	 */
	public static int getTotalPages(int totalRecords, int limit) {
		// 45 records with limit 20 gives 2.25, rounded up to 3. Limit 0 gives Infinity, which
		// casts to Integer.MAX_VALUE; 0 records with limit 0 gives NaN, which casts to 0.
		double totalPages = (totalRecords + 0.0) / (limit + 0.0);
		return (int) Math.ceil(totalPages);
	}
	
	/**
	 * Creates the limit clause
	 *
	 * @param page the page
	 * @param limit the limit
	 * @return the limit clause
	 */
	private static String getLimitClause(int page, int limit) {
		StringBuilder limitQuery = new StringBuilder(DEFAULT_SB_SIZE);
		int startLimit = getStartPosition(page, limit);
		if (limit > 0) {
			limitQuery.append(LIMIT).append(startLimit).append(COMMA).append(limit).append(SINGLE_SPACE);
		}
		return limitQuery.toString();
	}
	
	/**
	 * Gets the statement map.
	 *
	 * @return the statement map
	 */
	public Map<String, NamedPreparedStatement> getStatementMap(){
		// Returns the live map, not a copy, so the caller can close the cached statements.
		return this.statementMap;
	}

}
