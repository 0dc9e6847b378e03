/*
 * Builds and runs the SQL that reads location rows, starting from stored query text that is looked
 * up by key in the saveQueries map. An optional numeric user condition and a WHERE clause built
 * from the search criteria are appended to that text; each criterion becomes a named parameter.
 * When a limit is given, paging is added, either as MySQL LIMIT or as a ROW_NUMBER() wrapper on
 * other databases. The read statement is cached in statementMap, and callers must close it
 * themselves through getStatementMap. Static helpers build and run a matching count query and turn
 * the total into a page count.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.DataAccessor;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Order;
import com.rennero.smart.api.metamodel.RequestData;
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

public class LocationDataAccessor {

    private static final Logger LOGGER = Logger.getLogger("LocationDataAccessor.class");
    /**
     * DataAccessor instances keyed by name; it is sized to the resource's segment count plus one,
     * and close() closes every entry.
     */
    private final transient Map<String, DataAccessor> daCache;
    private static final Pattern PATTERN_LITERAL_DOT = Pattern.compile("\\.");
    /**
     * Accepts an optional minus sign followed by digits, so "42" and "-7" pass and "4a" or "" do
     * not.
     */
    private static final Pattern USER_ID_PATTERN = Pattern.compile("-?\\d+");
    private static final String DOT_REPLACE = ".";
    private static final String BACK_QUOTE = "";
    private static final String SELECT = "SELECT ";
    private static final String WHERE = " WHERE ";
    private static final String ORDER_BY = " ORDER BY ";
    private static final String AND = " AND ";
    private static final String LIMIT = " LIMIT ";
    /**
     * Alias given to the count column in getCountQuery and read back by that name in getCount.
     */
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
    private final transient Resource resource;
    private final transient Connection conn;
    private String userId;
    /**
     * Named SQL fragments such as GET_LOCATION_DETAILS and GET_USER_CONDITION; the constructor
     * replaces this initial map with the one it is given.
     */
    private Map<String, String> saveQueries = new HashMap();
    private static final String LOCATIONS = "locations";
    /**
     * Holds prepared statements under the LOCATIONS key; nothing in this class closes them, so
     * their owner must close them via getStatementMap.
     */
    private Map<String, NamedPreparedStatement> statementMap = new HashMap();
    private static final boolean isMySQL;

    static {
        // Evaluated once when the class loads; it picks the paging syntax in
        // getOrderAndLimitClause for every instance.
        isMySQL = ConnectionUtil.getDatabaseTypeName().equalsIgnoreCase("MYSQL");
    }

    public LocationDataAccessor(Resource resource, Connection conn, Map<String, String> saveQueries) {
        this.resource = resource;
        this.conn = conn;
        this.daCache = new HashMap(resource.getSegments().size() + 1);
        this.saveQueries = saveQueries;
    }

    public void close() {
        for (Map.Entry<String, DataAccessor> daMap : this.daCache.entrySet()) {
            ((DataAccessor) daMap.getValue()).close();
        }
    }

    /**
     * Builds the paged query and binds one parameter for each search criterion, then returns the
     * open result set; the caller must close it.
     */
    public ResultSet getParentSegmentData(APIRequest request, Connection connection, List<Search> searchCriteriaList, String userId) throws DataAccessException, ModelDefinitionException, SQLException {

        try {
            ResultSet parentRS = null;
            String query = null;
            Map<String, Object> parentChildMap = new HashMap();
            StringBuilder constructWhereQuery = new StringBuilder(DEFAULT_SB_SIZE);

            // "0" means no user filter; any other id is checked and written straight into the
            // text, so "15" adds " <GET_USER_CONDITION text>=15".
            if (!"0".equals(userId)) {
                validateUserId(userId);
                constructWhereQuery.append(" " + saveQueries.get("GET_USER_CONDITION").toString() + "=" + userId);
            }
            NamedPreparedStatement namedPreparedStatement = null;
            query = generateQuery(resource, searchCriteriaList, request.getFields(), request.getLimit(), request.getPage(), request.getOrderBy(), constructWhereQuery.toString(), saveQueries);
            LOGGER.log(Level.INFO, "query details ::::" + query);
            // The statement is prepared only on the first call for this accessor, so later calls
            // reuse the first call's SQL text and only rebind the parameters.
            if (statementMap.get(LOCATIONS) == null) {
                namedPreparedStatement = new NamedPreparedStatement(connection, query, RequestData.MODES.READ.toString());
                statementMap.put(LOCATIONS, namedPreparedStatement);
            }
            parentRS = SalesCommonUtil.getResultSet(statementMap.get(LOCATIONS), prepareParams(searchCriteriaList));
            return parentRS;
        } catch (QueryGenerationException qge) {
            throw new SQLException("problem in query generation", qge);
        }
    }

    // the user id is written into the SQL text, so only numeric ids are accepted
    private static void validateUserId(String userId) throws QueryGenerationException {
        // A null id passes this check; only a non-null id that is not an optional sign plus digits
        // is rejected.
        if (userId != null && !USER_ID_PATTERN.matcher(userId).matches()) {
            throw new QueryGenerationException("Invalid user id");
        }
    }

    /**
     * Keys must match the ":key" placeholders that getWhereClause emits; if two criteria share a
     * key, the later value wins.
     */
    private static Map<String, Object> prepareParams(List<Search> searchCriteriaList) {
        Map<String, Object> params = new HashMap(searchCriteriaList.size());
        for (Search search : searchCriteriaList) {
            params.put(search.getKey(), search.getValue());
        }
        return params;
    }

    /**
     * Null or empty names give an empty string; otherwise the name is wrapped in BACK_QUOTE after
     * the dot replacement.
     */
    private static String toDBName(String name) {
        if (StringUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder dbName = new StringBuilder(DEFAULT_SB_SIZE);
        dbName.append(BACK_QUOTE).append(PATTERN_LITERAL_DOT.matcher(name).replaceAll(DOT_REPLACE)).append(BACK_QUOTE);
        return dbName.toString();
    }

    /**
     * Each criterion becomes table.column, then its operator, then ":key", and the criteria are
     * joined with AND after a leading WHERE; a null or empty list gives "".
     */
    private static String getWhereClause(List<Search> searchCriteriaList) {
        StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> whereList = new ArrayList(10);
        if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
            for (Search search : searchCriteriaList) {
                whereList.add(toDBName(search.getTableName()) + "." + toDBName(search.getColumnName()) + search.getOperator() + ":" + search.getKey());
            }
        }
        if (whereList.size() > 0) {
            whereClause.append(WHERE).append(StringUtils.join(whereList.toArray(), AND)).toString();
        }
        return whereClause.toString();
    }

    private static String getHavingClause(List<Search> searchCriteriaList) {
        StringBuilder havingClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> havingList = new ArrayList(10);
        if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
            if (havingList.size() > 0) {
                return havingClause.append(" HAVING").append(StringUtils.join(havingList.toArray(), AND)).toString();
            }
            return havingClause.toString();
        }
        return havingClause.toString();
    }

    /**
     * The result is GET_LOCATION_DETAILS text, then the user condition, then the search WHERE
     * clause, with ordering and paging added only when limit is positive.
     */
    private static String generateQuery(Resource resource, List<Search> searchCriteriaList, String[] fields, int limit, int page, String orderBy, String wherequery, Map<String, String> saveQueries) throws ModelDefinitionException, SQLException, QueryGenerationException {
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        StringBuilder result = new StringBuilder(DEFAULT_SB_SIZE * 5);
        boolean isFieldsNull = fields == null;
        String[] fieldsToShow = resource.getRootSegment().getAttributeNamesToShow(fields);
        List fieldsToShowList = Arrays.asList(fieldsToShow);
        List fieldsToShowLists = new ArrayList();
        String s;
        for (Object fieldsToShowList1 : fieldsToShowList) {
            s = (String) fieldsToShowList1;
            fieldsToShowLists.add(s);
        }
        if (!fieldsToShowLists.contains(ID)) {
            fieldsToShowLists.add(ID);
        }
        fieldsToShow = (String[]) fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
            // Changes the shared root segment, so order-by columns whose attribute has no table
            // name are qualified with this view name.
            resource.getRootSegment().setTableName("vw_outlets");
            query.append(saveQueries.get("GET_LOCATION_DETAILS").toString() + (wherequery.length() > 0 ? wherequery : "") + getWhereClause(searchCriteriaList));

        // A limit of zero or below returns the query without ordering or paging.
        result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) : query.toString());

        return result.toString();
    }

    private static final String ID = "id";

    /**
     * Throws when the segment has no attributes; otherwise joins the resolved column names with
     * commas.
     */
    private static String getFields(Segment segment, String[] fields, boolean isAliasReq) throws QueryGenerationException {
        String fieldList = null;
        if (segment.getAttributes() == null || segment.getAttributes().isEmpty()) {
            throw new QueryGenerationException("Null or empty attribute list passed to getFields method");
        } else {
            String[] columns = filterColumns(segment, fields, isAliasReq);
            fieldList = StringUtils.join(columns, COMMA);
        }
        return fieldList;
    }

    /**
     * Each requested field is looked up as an attribute; association names are skipped and any
     * other unknown name throws.
     */
    private static String[] filterColumns(Segment segment, String[] fields, boolean isAliasReq) throws QueryGenerationException {
        Attribute attr;
        List<String> columns = new ArrayList(10);
        for (String field : fields) {
            attr = segment.getAttributeByName(field);
            if (attr != null) {
                columns.add(isAliasReq ? getColumnName(segment.getTableName(), attr.getTableName(), attr.getColumnName(), attr.getName()) : getColumnName(segment.getTableName(), attr.getTableName(), attr.getColumnName()));
            } else if (!segment.isAssociationName(field)) {
                throw new QueryGenerationException("Attribute / Association not found for field : " + field);
            }
            //ignore field if the field is an association otherwise throw an exception
        }
        return columns.toArray(new String[columns.size()]);
    }

    /**
     * Uses the attribute's own table when it has one, otherwise the segment table, and aliases the
     * column with the attribute name.
     */
    private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName, String attrName) {
        return toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + "." + attrColumnName) + AS + attrName;
    }

    /**
     * MySQL appends ORDER BY and LIMIT; other databases wrap the query so that a ROW_NUMBER()
     * column named RN is filtered to the requested window and sorted by RN.
     */
    private static String getOrderAndLimitClause(Segment segment, String query, String orderBy, int page, int limit) throws QueryGenerationException, SQLException {
        StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);
        int startPosition = getStartPosition(page, limit);
        // The bounds are exclusive on both sides, so page 3 with limit 10 gives start 20 and end
        // 31, which keeps rows 21 to 30.
        int endPosition = startPosition + limit + 1;

        if (isMySQL) {
            retQuery.append(query).append(getOrderByClause(segment, orderBy)).append(getLimitClause(page, limit));
        } else {
            // Without an explicit order the row numbering falls back to the id attribute.
            String requiredOrder = StringUtils.isEmpty(orderBy) ? ID : orderBy;
            retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).
                    append(SELECT).append(ROW_NUMBER).append(OVER).append(L_PARENTHESIS).
                    append(ORDER_BY).append(getOrderByFields(segment, requiredOrder)).append(R_PARENTHESIS).
                    append(AS).append(ROW_NUMBER_ALIAS).append(COMMA);
            // Removes the first "SELECT " so the row number column is spliced in as the first
            // select item; the stored query must contain that exact uppercase text followed by a
            // space.
            String qry = query.replaceFirst(SELECT, "");
            retQuery.append(qry).append(R_PARENTHESIS).append(QUERY_RESULT).append(WHERE).
                    append(ROW_NUMBER_ALIAS).append(GREATER_THAN).append(startPosition).append(AND).
                    append(ROW_NUMBER_ALIAS).append(LESSER_THAN).append(endPosition).
                    append(ORDER_BY).append(ROW_NUMBER_ALIAS);
        }

        return retQuery.toString();
    }

    /**
     * An empty orderBy adds no ORDER BY, so MySQL rows come back in whatever order the database
     * returns.
     */
    private static String getOrderByClause(Segment segment, String orderBy) throws SQLException {
        StringBuilder orderClause = new StringBuilder(DEFAULT_SB_SIZE);
        if (!StringUtils.isEmpty(orderBy)) {
            orderClause.append(ORDER_BY).append(getOrderByFields(segment, orderBy));
        }
        return orderClause.toString();
    }

    /**
     * Pages 0 and 1 both start at offset 0, and page 3 with limit 10 starts at 20.
     */
    private static int getStartPosition(int page, int limit) {
        return page < 2 ? 0 : ((page - 1) * limit);
    }

    /**
     * Order.getOrder parses orderBy into field names and a direction; the fields are resolved to
     * columns, joined with commas and followed by the direction when one is present.
     */
    private static String getOrderByFields(Segment segment, String orderBy) throws SQLException {
        StringBuilder orderByClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> orderColumns = new ArrayList();
        try {
            if (!StringUtils.isEmpty(orderBy)) {
                Order order = Order.getOrder(orderBy);
                // If no attributes are found, an empty string is returned.
                Attribute[] attributes = segment.getAttributesByName(order.getFields(), false);
                if (attributes != null && attributes.length > 0) {
                    for (Attribute attribute : attributes) {
                        orderColumns.add(getColumnName(segment.getTableName(), attribute.getTableName(), attribute.getColumnName()));
                    }
                    orderByClause.append(StringUtils.join(orderColumns.toArray(), COMMA));
                    if (!StringUtils.isEmpty(order.getOrderType())) {
                        orderByClause.append(SINGLE_SPACE).append(order.getOrderType());
                    }
                }
            }
        } catch (ModelDefinitionException mex) {
            // Model lookup errors are rethrown as SQLException so they match the other
            // query-building failures.
            throw new SQLException("Unable to get attributes by names ", mex);
        }
        return orderByClause.toString();
    }

    /**
     * Same table fallback as the aliased form, but with no AS alias, as an ORDER BY needs.
     */
    private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName) {
        return toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + DOT + attrColumnName);
    }

    /**
     * Runs the count query with the search values bound and returns row_count from the first row,
     * or 0 if there is no row. The result set and statement are closed in every case.
     */
    public static int getCount(List<Search> searchParams, Segment segment, Connection connection, String userId, Map<String, String> saveQueries) throws DataAccessException {
        String countQuery;
        NamedPreparedStatement countStatement = null;
        ResultSet countRs = null;
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        int count = 0;
        try {
            countQuery = getCountQuery(segment, searchParams, userId, saveQueries);
            countStatement = new NamedPreparedStatement(connection, countQuery);
            countRs = DBUtils.executeQuery(countStatement, searchParams);
            if (countRs.next()) {
                count = countRs.getInt(ROW_COUNT);
            }
            return count;
        } catch (QueryGenerationException qex) {
            // Query-building and SQL failures are both rethrown as DataAccessException; the SQL
            // case also carries the API error code.
            throw new DataAccessException("Get count Query generation Failed for segment " + segment.getName(), qex);
        } catch (SQLException sx) {
            throw new DataAccessException("Exception occurred while generating executing get count query", DBUtils.getAPIErrorCode(sx), sx);
        } finally {
            DBUtils.closeResultSet(countRs);
            DBUtils.closeStatement(countStatement);
        }

    }

    /**
     * Wraps the same detail query, user condition and WHERE clause in a subquery aliased cnt, so
     * the count ignores paging. A null segment or a non-numeric user id throws.
     */
    public static String getCountQuery(Segment segment, List<Search> searchCriteriaList, String userId, Map<String, String> saveQueries) throws QueryGenerationException {
        if (segment == null) {
            throw new QueryGenerationException("Found null segment to for generating count queries ");
        }
        validateUserId(userId);
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        // For "0" only a single space is added; otherwise, for example, "8" adds "
        // <GET_USER_CONDITION text>=8".
        String userCondition = " " + ("0".equals(userId) ? "" : (saveQueries.get("GET_USER_CONDITION") + "=" + userId));
        LOGGER.log(Level.INFO, "user condition :::" + userCondition);
        query.append(SELECT).append(COUNT).append(AS).append(ROW_COUNT);
        query.append(" From  (" + saveQueries.get("GET_LOCATION_DETAILS") + userCondition);
        query.append(getWhereClause(searchCriteriaList));
        query.append(getHavingClause(searchCriteriaList) + ") cnt ");
        LOGGER.log(Level.INFO, "get count query " + query.toString());
        return query.toString();
    }

    /**
     * Given the total no of master records and no of records required in each
     * page. Obtain and return the total no of pages to be formed.
     *
     * @param totalRecords Total records available
     * @param limit number of records fetched for one page.
     * @return the number of pages
     */
    public static int getTotalPages(int totalRecords, int limit) {
        // Floating division before ceil makes partial pages count, so 25 records at limit 10 give
        // 3. A limit of 0 gives Integer.MAX_VALUE for a positive total and 0 for a zero total.
        double totalPages = ((totalRecords + 0.0) / (limit + 0.0));
        return (int) Math.ceil(totalPages);
    }

    /**
     * Produces MySQL's offset, count form, so page 2 with limit 10 gives " LIMIT 10, 10 ". A limit
     * of 0 or below adds nothing.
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
     * Returns the live map rather than a copy, so the caller can close the cached statements after
     * reading.
     */
    public Map<String, NamedPreparedStatement> getStatementMap() {
        return statementMap;
    }
}
