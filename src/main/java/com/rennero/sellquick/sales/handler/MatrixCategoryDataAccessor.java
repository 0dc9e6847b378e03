/*
 * Builds and runs matrix category SQL from saved query text. The base query
 * GET_MATRIX_CATEGORY_DTL gets a WHERE built from the search criteria, an optional
 * GET_MATRIX_CATEGORY_GROUPBY and a HAVING for SYNCTS criteria. Paging is then added as a MySQL
 * LIMIT or, on other databases, as a ROW_NUMBER window. getSaleData and matrixCategoryIds run
 * through statements cached per instance, bound from each Search's key and value. getCount wraps
 * the same base query in a count over a derived table, using a fresh statement that is closed
 * after use.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MatrixCategoryDataAccessor {

	private static final Logger LOGGER = Logger.getLogger("MatrixCategoryDataAccessor.class");

	/**
	 * Per-instance cache of prepared statements keyed by a fixed name, so each key is prepared
	 * once on the connection of the first call.
	 */
	private Map<String, NamedPreparedStatement> statementMap = new HashMap<String, NamedPreparedStatement>();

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
	private static final String OR = " OR ";

	private static final String COLON = ":";
	private static final String SINGLE_SPACE = " ";
	private static final String COMMA = ", ";

	private static final String AS = " AS ";
	private static final String DOT = ".";
	private static final String NOT_EQUALS = "<>";

	private static final int DEFAULT_SB_SIZE = 100;
	private static final String ID = "id";
	private static final String MATRIX_CATEGORY = "matrixCategories";
	/**
	 * Read once when the class loads; it chooses the MySQL LIMIT form or the ROW_NUMBER form for
	 * every later query.
	 */
	private static final boolean isMySQL = ConnectionUtil.getDatabaseTypeName().equalsIgnoreCase("MYSQL") ? true
			: false;

	/**
	 * The query is generated on every call, but the statement is prepared only while the
	 * MATRIX_CATEGORY key is absent. Later calls on the same instance reuse the first prepared
	 * text and bind only the new criteria values.
	 */
	public ResultSet getSaleData(final APIRequest request, final Connection connection,
			final List<Search> searchCriteriaList, final Map<String, String> saveQueries)
			throws DataAccessException, ModelDefinitionException, SQLException {

		NamedPreparedStatement namedPreparedStatement = null;
		final String query = generateQuery(request.getResource(), searchCriteriaList, request.getFields(),
				request.getLimit(), request.getPage(), request.getOrderBy(), saveQueries);
		LOGGER.log(Level.INFO, "matrixCategoryQuery  ::::" + query);
		if(statementMap.get(MATRIX_CATEGORY) == null) { 
			namedPreparedStatement = new NamedPreparedStatement(connection, query);
			statementMap.put(MATRIX_CATEGORY, namedPreparedStatement);
		}
		
		return SalesCommonUtil.getResultSet(statementMap.get(MATRIX_CATEGORY), prepareParams(searchCriteriaList));

	}
	
	/**
	 * Binds itemId into the saved GET_MATRIX_CATEGORYIDS text and caches that statement under its
	 * own key, separate from the sale-data one.
	 */
	public ResultSet matrixCategoryIds(final Connection connection, int itemId, final Map<String, String> saveQueries) throws SQLException{

		NamedPreparedStatement namedPreparedStatement = null;
		final Map<String, Object> params = new HashMap<>(1);
		params.put("itemId", itemId);
		if(statementMap.get("matrixCategoryIds") == null) { 
			namedPreparedStatement = new NamedPreparedStatement(connection, saveQueries.get("GET_MATRIX_CATEGORYIDS"));
			statementMap.put("matrixCategoryIds", namedPreparedStatement);
		} 
		return SalesCommonUtil.getResultSet(statementMap.get("matrixCategoryIds"), params);
	}

	/**
	 * Returns an empty string for a null or empty name; any other name is wrapped in BACK_QUOTE on
	 * both sides.
	 */
	private static String toDBName(final String name) {
		if (StringUtils.isEmpty(name))
			return "";
		StringBuilder dbName = new StringBuilder(DEFAULT_SB_SIZE);

		dbName.append(BACK_QUOTE).append(PATTERN_LITERAL_DOT.matcher(name).replaceAll(DOT_REPLACE)).append(BACK_QUOTE);
		return dbName.toString();
	}

	/**
	 * Joins AND criteria as table.column, operator, then :key, for example " WHERE t.a=:k1 AND
	 * t.b=:k2". OR criteria are added as one parenthesised group, and only when there are at least
	 * two; a lone OR entry adds nothing. Entries whose connector is neither AND nor OR are
	 * dropped.
	 */
	private static String getWhereClause(List<Search> searchCriteriaList) {
		StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> orWhereList = new ArrayList<String>(10);
		List<String> andWhereList = new ArrayList<String>(10);
		

		if ((searchCriteriaList == null) || searchCriteriaList.isEmpty()) {
			return whereClause.toString();
		}
		for (Search search : searchCriteriaList) {
			// SYNCTS columns are left out of WHERE because getHavingClause turns them into a
			// HAVING on MAX(SYNCTS).
			if(search.getColumnName().contains("SYNCTS"))
			{
				continue;
			}
			
			if (search.getAndOrOperator().equalsIgnoreCase("AND")) {
				andWhereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName())
						+ search.getOperator() + COLON + search.getKey());
			} else if (search.getAndOrOperator().equalsIgnoreCase("OR")) {
				orWhereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName())
						+ search.getOperator() + COLON + search.getKey());
			}
		}


		if (!andWhereList.isEmpty()) {
			whereClause.append(WHERE);
			whereClause.append(StringUtils.join(andWhereList.toArray(), AND));

		}

		if (!orWhereList.isEmpty() && (orWhereList.size() > 1)) {
			if (!andWhereList.isEmpty()) {
				whereClause.append(AND + L_PARENTHESIS + StringUtils.join(orWhereList.toArray(), OR) + R_PARENTHESIS)
						.toString();

			} else {
				whereClause.append(WHERE);
				whereClause.append(L_PARENTHESIS + StringUtils.join(orWhereList.toArray(), OR) + R_PARENTHESIS)
						.toString();

			}

		}


		return whereClause.toString();
	}

	
	/**
	 * Collects only SYNCTS criteria, each as MAX(SYNCTS) plus operator plus :key, joined with AND,
	 * giving for example " HAVING MAX(SYNCTS) >:k3". With none it returns an empty string.
	 */
	private static String getHavingClause(List<Search> searchCriteriaList) {
		StringBuilder havingClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> havingList = new ArrayList<String>(10);

		if ((searchCriteriaList == null) || searchCriteriaList.isEmpty()) {
			return havingClause.toString();
		}
		
		for (Search search : searchCriteriaList) {
			LOGGER.log(Level.INFO, "search.getColumnName()   : "+search.getColumnName());

			if(search.getColumnName().contains("SYNCTS"))
			{
				havingList.add(" MAX(SYNCTS) "
						+ search.getOperator() + COLON + search.getKey());;
			}				
		}
		
		if(havingList.size() > 0)
		{
		return havingClause.append(" HAVING").append(StringUtils.join(havingList.toArray(), AND)).toString();
		}
		else
		{
			return havingClause.toString();
		}

		
	}

	
	/**
	 * Binds every criterion, the SYNCTS ones included, so the keys used in WHERE and HAVING all
	 * find a value. A repeated key keeps the last value. The list must not be null here, since its
	 * size is read first.
	 */
	private static Map<String, Object> prepareParams(final List<Search> searchCriteriaList) {
		Map<String, Object> params = new HashMap<String, Object>(searchCriteriaList.size());

		for (Search search : searchCriteriaList) {
			params.put(search.getKey(), search.getValue());
		}

		return params;
	}

	

	/**
	 * Assembles base text, WHERE, group-by and HAVING in that order, then adds order and paging
	 * only when limit is positive. With limit 0 the whole result set is returned unpaged.
	 */
	private static String generateQuery(final Resource resource, final List<Search> searchCriteriaList,
			final String[] fields, final int limit, final int page, final String orderBy,
			final Map<String, String> saveQueries) throws ModelDefinitionException, SQLException {
		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
		StringBuilder result = new StringBuilder(DEFAULT_SB_SIZE * 5);
		if (isMySQL) {
			if (fields == null ) {
				query.append(saveQueries.get("GET_MATRIX_CATEGORY_DTL").toString() +  getWhereClause(searchCriteriaList));;
				query.append(SINGLE_SPACE).append(saveQueries.get("GET_MATRIX_CATEGORY_GROUPBY") != null ? saveQueries.get("GET_MATRIX_CATEGORY_GROUPBY") :"");
				query.append(getHavingClause(searchCriteriaList));
			} else {
				query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, saveQueries));
			}
			result.append(limit > 0
					? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit)
					: query.toString());

		} else {
			if (fields == null) {
				query.append(saveQueries.get("GET_MATRIX_CATEGORY_DTL"));
				query.append(getWhereClause(searchCriteriaList));
				query.append(SINGLE_SPACE).append(saveQueries.get("GET_MATRIX_CATEGORY_GROUPBY") != null ? saveQueries.get("GET_MATRIX_CATEGORY_GROUPBY") :"");
				query.append(getHavingClause(searchCriteriaList));

			} else {
				query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, saveQueries));
			}
			result.append(limit > 0
					? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit)
					: query.toString());
		}
		return result.toString();
	}

	/**
	 * Builds the same base, WHERE, group-by and HAVING text from saveQueries; the field list, with
	 * id added if absent, is only logged.
	 */
	private static String generateQuery(final Segment segment, final List<Search> searchCriteriaList,
			final String[] fields, final Map<String, String> saveQueries)
			throws ModelDefinitionException, SQLException {

		// attributes defined in the apiModel policies
		String[] fieldsToShow = segment.getAttributeNamesToShow(fields);
		List<String> fieldsToShowList = Arrays.asList(fieldsToShow);

		List<String> fieldsToShowLists = new ArrayList<String>();
		for(Object s: fieldsToShowList) {
			fieldsToShowLists.add((String) s);
		}
		if (!fieldsToShowLists.contains(ID)) {
			fieldsToShowLists.add(ID);
		}

		LOGGER.log(Level.INFO, "fieldsToShow   : " + StringUtils.join(fieldsToShow, ","));

		fieldsToShow = (String[]) fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);

		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);

		query.append(saveQueries.get("GET_MATRIX_CATEGORY_DTL"));
		query.append(getWhereClause(searchCriteriaList));
		query.append(SINGLE_SPACE).append(saveQueries.get("GET_MATRIX_CATEGORY_GROUPBY") != null ? saveQueries.get("GET_MATRIX_CATEGORY_GROUPBY") :"");
		query.append(getHavingClause(searchCriteriaList));
		return query.toString();



	}

	/**
	 * MySQL appends ORDER BY and LIMIT to the query. Otherwise the query becomes a subquery with a
	 * ROW_NUMBER column, ordered by the requested fields or item_id, and filtered by row number.
	 * For page 3 and limit 10, start is 20 and end is 31, so RN > 20 AND RN < 31 keeps rows 21 to
	 * 30.
	 */
	private static String getOrderAndLimitClause(Segment segment, String query, String orderBy, int page, int limit)
			throws SQLException {
		StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);
		int startPosition = getStartPosition(page, limit);
		int endPosition = startPosition + limit + 1;
		if (isMySQL) {
			retQuery.append(query);
			retQuery.append(getOrderByClause(segment, orderBy)).append(getLimitClause(page, limit)).toString();
		} else {
			String orderFields = getOrderByFields(segment, orderBy);
			String requiredOrder = StringUtils.isEmpty(orderFields) ? "item_id" : orderFields;

			retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT)
					.append(ROW_NUMBER).append(OVER).append(L_PARENTHESIS).append(ORDER_BY).append(requiredOrder)
					.append(R_PARENTHESIS).append(AS).append(ROW_NUMBER_ALIAS).append(COMMA);

			// The first "SELECT " is removed so that the base query's columns follow the RN column
			// inside the inner select; the base text must contain it.
			String qry = query.replaceFirst("SELECT ", "");

			retQuery.append(qry).append(R_PARENTHESIS).append(QUERY_RESULT).append(WHERE).append(ROW_NUMBER_ALIAS)
					.append(GREATER_THAN).append(startPosition).append(AND).append(ROW_NUMBER_ALIAS)
					.append(LESSER_THAN).append(endPosition).append(ORDER_BY).append(ROW_NUMBER_ALIAS);
		}
		return retQuery.toString();
	}

	/**
	 * MySQL offset-then-count form: page 3 with limit 10 gives " LIMIT 20, 10 ".
	 */
	private static String getLimitClause(final int page, final int limit) {
		StringBuilder limitQuery = new StringBuilder(DEFAULT_SB_SIZE);
		int startLimit = getStartPosition(page, limit);

		if (limit > 0) {
			limitQuery.append(LIMIT).append(startLimit).append(COMMA).append(limit).append(SINGLE_SPACE);
		}
		return limitQuery.toString();
	}

	private static String getOrderByClause(Segment segment, String orderBy) throws SQLException {
		StringBuilder orderClause = new StringBuilder(DEFAULT_SB_SIZE);
		if (!StringUtils.isEmpty(orderBy)) {
			orderClause.append(ORDER_BY).append(getOrderByFields(segment, orderBy));
		}
		return orderClause.toString();
	}

	/**
	 * Pages 0 and 1 both start at offset 0; page n starts at (n - 1) * limit.
	 */
	private static int getStartPosition(final int page, final int limit) {
		return (page < 2) ? 0 : ((page - 1) * limit);
	}

	/**
	 * Parses orderBy with Order.getOrder, keeps only names the segment knows as attributes, joins
	 * them with commas and appends the order type once. Returns an empty string if orderBy is
	 * empty or none of its names match. Model errors are rethrown as SQLException so callers
	 * handle a single type.
	 */
	private static String getOrderByFields(Segment segment, String orderBy) throws SQLException {
		StringBuilder orderByClause = new StringBuilder(DEFAULT_SB_SIZE);
		List<String> orderColumns = new ArrayList<String>();
		try {

			if (!StringUtils.isEmpty(orderBy)) {
				Order order = Order.getOrder(orderBy);
				Attribute[] attributes = segment.getAttributesByName(order.getFields(), false);
				if ((attributes != null) && (attributes.length > 0)) {
					for (Attribute attribute : attributes) {
						orderColumns.add(attribute.getName());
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
	 * Reads the row_count column of the first row, or returns 0 if there is none. The statement is
	 * built on each call and closed together with its result set in finally. Query-building and
	 * SQL failures both come back as DataAccessException.
	 */
	public static int getCount(final List<Search> searchParams, final Segment segment, final Connection connection,
			APIRequest request, Map<String, String> saveQueries) throws DataAccessException {
		NamedPreparedStatement countStatement = null;
		ResultSet countRs = null;
		int count = 0;

		try {
			final String countQuery = getCountQuery(segment, searchParams, saveQueries);
			countStatement = new NamedPreparedStatement(connection, countQuery);
			countRs = SalesCommonUtil.getResultSet(countStatement, prepareParams(searchParams));
			if (countRs.next()) {
				count = countRs.getInt(ROW_COUNT);
			}
			return count;
		} catch (final QueryGenerationException qex) {
			throw new DataAccessException("Get count Query generation Failed for segment " + segment.getName(), qex);
		} catch (final SQLException sx) {
			throw new DataAccessException("Exception occurred while generating executing get count query",
					DBUtils.getAPIErrorCode(sx), sx);
		} finally {
			DBUtils.closeResultSet(countRs);
			DBUtils.closeStatement(countStatement);
		}
	}

	/**
	 * The segment is checked only for null. The base query with its WHERE, group-by and HAVING is
	 * counted as the derived table view_matrix_category_dtl, so with a GROUP BY the count is the
	 * number of groups.
	 */
	public static String getCountQuery(final Segment segment, final List<Search> searchCriteriaList,
			final Map<String, String> saveQueries) throws QueryGenerationException {
		if (segment == null) {
			throw new QueryGenerationException("Found null segment to for generating count queries ");
		}


		StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
		query.append(SELECT).append(COUNT).append(AS).append(ROW_COUNT);
		query.append(" from");
		query.append(L_PARENTHESIS);
		query.append(saveQueries.get("GET_MATRIX_CATEGORY_DTL"));
		query.append(getWhereClause(searchCriteriaList));
		query.append(SINGLE_SPACE).append(saveQueries.get("GET_MATRIX_CATEGORY_GROUPBY") != null ? saveQueries.get("GET_MATRIX_CATEGORY_GROUPBY").toString() :"");
		query.append(getHavingClause(searchCriteriaList));
		query.append(R_PARENTHESIS).append("view_matrix_category_dtl");

		LOGGER.log(Level.INFO, "count query :::", query.toString());

		return query.toString();
	}

	/**
	 * Same rounding-up rule: 21 records at limit 10 give 3 pages.
	 */
	public static int getTotalPages(final int totalRecords, final int limit) {
		double totalPages = (totalRecords + 0.0) / (limit + 0.0);
		return (int) Math.ceil(totalPages);
	}

	/**
	 * Returns the live cache map itself, so callers reach the same statement objects this instance
	 * reuses.
	 */
	public Map<String, NamedPreparedStatement> getStatementMap() {
		return statementMap;
	}


}
