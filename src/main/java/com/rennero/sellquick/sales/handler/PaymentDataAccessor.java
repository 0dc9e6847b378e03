/*
 * Builds the SQL text for reading payments and runs it through named prepared statements.
 * getParentSegmentData checks the user id, has generateQuery produce the page query, and binds
 * each search value under its key; getCount wraps a supplied count query with the same filters. On
 * MySQL, the supplied payment query gets the filters, an ORDER BY and a LIMIT. On other databases,
 * rows are paged by wrapping the query in a ROW_NUMBER() window. The statement map is per-instance
 * state: the page statement is cached there on the first call, and the caller closes it through
 * getStatementMap.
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

/**
 * Builds and runs the payment queries.
 *
 */
public class PaymentDataAccessor {

    /**
     * Logger Object
     */
    private static final Logger LOGGER = Logger.getLogger("PaymentDataAccessor.class");

    /**
     * Used by toDBName to match each literal dot in a table or column name.
     */
    private static final Pattern PATTERN_LITERAL_DOT = Pattern.compile("\\.");

    /**
     * User ids are put into the query text, so only numeric ones are accepted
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
     * Alias of the count column; getCount reads the result by this same name, so the two must stay
     * equal.
     */
    private static final String ROW_COUNT = "row_count";

    private static final String COUNT = " count(0) ";

    private static final String ROW_NUMBER = " ROW_NUMBER() ";

    private static final String OVER = " OVER ";

    /**
     * Alias shared by the inner ROW_NUMBER() column and the outer range filter and ordering, so
     * all three uses must match.
     */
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

    private static final String NOT_EQUALS = "<>";

    private static final int DEFAULT_SB_SIZE = 100;

    /**
     * Always added to the selected and grouped fields, and used as the default ordering when no
     * orderBy is given on non-MySQL databases.
     */
    private static final String ID = "id";

    /**
     * Key name
     */
    private static final String ITEMS = "items";
    
    private static final String ADDONS = "addons";
    
    /**
     * Holds the page statement under the ITEMS key for the life of this accessor; PaymentRead
     * closes every entry after writing the response.
     */
    private Map<String, NamedPreparedStatement> statementMap = new HashMap<String, NamedPreparedStatement>();

    /**
     * Read once when the class loads, so every instance uses the same SQL dialect for the life of
     * the JVM.
     */
    private static final boolean isMySQL = (ConnectionUtil.getDatabaseTypeName()).equalsIgnoreCase("MYSQL");


    /**
     * @param request
     * @param conn
     * @param searchCriteriaList
     * @param userId
     * @param userPaymentQuery
     * @param tableName
     * @return
     * @throws DataAccessException
     * @throws ModelDefinitionException
     * @throws SQLException
     */
    public ResultSet getParentSegmentData(APIRequest request, Connection conn, List<Search> searchCriteriaList, String userId, String userPaymentQuery, String tableName)
                                            throws DataAccessException, ModelDefinitionException, SQLException {
        // Adds the user filter when a user id is given, builds the page query from the request's
        // fields, limit, page and order, and returns the open result set. The returned result set
        // is the caller's to close.
        try {
            String whereQuery ="";
            if(userId!=null){
                // The id is trimmed and must be an optionally negative run of digits, so "42" and
                // "-7" pass and "4a" is rejected. That keeps non-numeric text out of the
                // concatenated condition.
                if (!USER_ID_PATTERN.matcher(userId.trim()).matches()) {
                    throw new SQLException("Invalid user id");
                }
                whereQuery = " user_id ="+ userId;
            }
            NamedPreparedStatement namedPreparedStatement = null;
            String query = generateQuery(request.getResource(), searchCriteriaList, request.getFields(), request.getLimit(), request.getPage(), request.getOrderBy(), userPaymentQuery,whereQuery,tableName);
            LOGGER.log(Level.INFO, "query details ::::" + query);
            // The statement is prepared only on the first call for this accessor; later calls
            // reuse the cached statement and ignore the newly generated query text.
            if (statementMap.get(ITEMS) == null) {
                namedPreparedStatement = new NamedPreparedStatement(conn, query);
                statementMap.put(ITEMS, namedPreparedStatement);
            }
            // Each ":key" placeholder written by getWhereClause is bound here from the search
            // entry with the same key.
            return SalesCommonUtil.getResultSet(statementMap.get(ITEMS), prepareParams(searchCriteriaList));
        } catch (QueryGenerationException qge) {
            throw new SQLException("problem in query generation", qge);
        }
    }

    /**
     * Lists the add-on codes supported for one vendor, exposing ADDONCODE under the alias
     * productCode. The int code is formatted with %d, so only a number can enter the text. Any
     * failure is logged and rethrown as a SQLException.
     */
    public ResultSet getSupportedAddonsData(Connection conn, int vendorCode) throws SQLException {
        try {
            String selectQuery = String.format("select VENDORCODE, ADDONCODE as productCode from MED_PAYMENT_SUPPORTED_PRODUCTS where VENDORCODE = %d", vendorCode);
            NamedPreparedStatement namedPreparedStatement = new NamedPreparedStatement(conn, selectQuery);
            return SalesCommonUtil.getResultSet(namedPreparedStatement, new HashMap<String, Object>());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error occurred in getSupportedAddons method");
            throw new SQLException("Problem in query processing", ex);
        }
    }

    /**
     * Maps each search key to its value for binding. When two searches share a key, the later
     * value replaces the earlier one.
     */
    private static Map<String, Object> prepareParams(List<Search> searchCriteriaList) {
        Map<String, Object> params = new HashMap<String, Object>(searchCriteriaList.size());
        for (Search search : searchCriteriaList) {
            params.put(search.getKey(), search.getValue());
        }
        return params;
    }

    /**
     * Null or empty names become an empty string. Otherwise the name is wrapped in BACK_QUOTE
     * after its dots pass through the replacement pattern.
     */
    private static String toDBName(String name) {
        if (StringUtils.isEmpty(name)) {
            return "";
        }

        StringBuilder dbName = new StringBuilder(DEFAULT_SB_SIZE);
        dbName.append(BACK_QUOTE).append(PATTERN_LITERAL_DOT.matcher(name).replaceAll(DOT_REPLACE)).append(BACK_QUOTE);
        return dbName.toString();
    }

    private static String getWhereClause(List<Search> searchCriteriaList) {
        return getWhereClause(searchCriteriaList, "");
    }

    /**
     * Each search becomes table.column, the operator, and a named placeholder. For example, table
     * "p", column "amount", operator ">" and key "amt" give "p.amount>:amt". The terms are joined
     * with AND after a leading WHERE, and the raw condition is then added.
     */
    private static String getWhereClause(List<Search> searchCriteriaList, String whereQuery) {
        StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> whereList = new ArrayList<String>(10);
        if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
            for (Search search : searchCriteriaList) {
                whereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName()) + search.getOperator() + COLON + search.getKey());
            }
        }

        if (whereList.size() > 0) {
            whereClause.append(WHERE).append(StringUtils.join(whereList.toArray(), AND)).toString();
        }
        // Run after the WHERE is written, so getWhereCond can see whether a WHERE is already
        // present.
        whereClause.append(getWhereCond(whereClause, whereQuery));
        return whereClause.toString();
    }

    /**
     * Both parts present gives " and user_id =5". No search terms gives " Where user_id =5". An
     * empty whereQuery adds nothing.
     */
    private static String getWhereCond(StringBuilder whereClause, String whereQuery) {
        String whereCondition = "";
        if ((whereClause.length() > 0) && (whereQuery.length() > 0)) {
            whereCondition = " and " + whereQuery;
        } else if ((whereClause.length() == 0) && (whereQuery.length() > 0)) {
            whereCondition = " Where " + whereQuery;
        }
        return whereCondition;
    }


    private static String getHavingClause(List<Search> searchCriteriaList) {
        StringBuilder havingClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> havingList = new ArrayList<String>(10);
        if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
            if (havingList.size() > 0) {
                return havingClause.append(" HAVING").append(StringUtils.join(havingList.toArray(), AND)).toString();
            } else {
                return havingClause.toString();
            }
        }
        return havingClause.toString();
    }


    /**
     * On MySQL, and on other databases when no fields are requested, the supplied payment query is
     * filtered as it stands. Otherwise a SELECT with GROUP BY is built from the root segment.
     * Paging and ordering are added only when limit is above zero.
     */
    private static String generateQuery(Resource resource, List<Search> searchCriteriaList, String[] fields, int limit, int page, String orderBy, String userPaymentQuery, String whereQuery, String tableName) throws ModelDefinitionException, SQLException, QueryGenerationException {
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        StringBuilder result = new StringBuilder(500);
        boolean isFieldsNull = (fields == null);        
        if (isMySQL) {
                // The root segment takes the view's table name, so order-by columns without their
                // own table are qualified with it.
                resource.getRootSegment().setTableName(tableName);
                LOGGER.log(Level.INFO, "mysql ::::" + isMySQL);
                query.append(userPaymentQuery + getWhereClause(searchCriteriaList,whereQuery));
                LOGGER.log(Level.INFO, "mysql query ::::" + query);
            result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) : query.toString());
        } else {
            if (isFieldsNull) {
                resource.getRootSegment().setTableName(tableName);                
                query.append(userPaymentQuery + getWhereClause(searchCriteriaList,whereQuery));
            } else {
                query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields,tableName, whereQuery));
            }
            result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) : query.toString());
        }
        return result.toString();
    }
    
    
    /**
     * LEFT for location code "0" (case-insensitive), INNER for anything else, null included.
     */
    private static String getJoin(String locationCode) {
        String sJoin = " INNER ";
        if ("0".equalsIgnoreCase(locationCode)) {
            sJoin = " LEFT ";
        }
        return sJoin;
    }

    /**
     * Selects the requested attributes with aliases from tableName, applies the filters, then
     * groups by the same columns without aliases.
     */
    private static String generateQuery(Segment segment, List<Search> searchCriteriaList,
                                        String[] fields, String tableName, String whereQuery) throws ModelDefinitionException, SQLException {
        String[] fieldsToShow = segment.getAttributeNamesToShow(fields);
        List fieldsToShowList = Arrays.asList(fieldsToShow);     
        List<String> fieldsToShowLists = new ArrayList<String>();
        for (Object s : fieldsToShowList) {
           fieldsToShowLists.add((String)s);
        }
        // Guarantees the id column is always part of both the select list and the GROUP BY.
        if (!fieldsToShowLists.contains(ID)) {
           fieldsToShowLists.add(ID);
        }
        fieldsToShow = (String[]) fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
        LOGGER.log(Level.INFO, "fieldsToShow   : " + StringUtils.join(fieldsToShow, ","));
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        try {
            query.append(SELECT);
            query.append(getFields(segment, fieldsToShow, true));
            query.append(FROM + tableName);
            query.append(getWhereClause(searchCriteriaList, whereQuery));
            fieldsToShow = (String[]) fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
            query.append(" GROUP BY " + getFields(segment, fieldsToShow, false) + getHavingClause(searchCriteriaList));
        } catch (QueryGenerationException qge) {
            throw new SQLException("problem in query generation", qge);
        }
        return query.toString();
    }

    /**
     * Throws when the segment has no attributes; otherwise joins the filtered columns with ", ".
     */
    private static String getFields(Segment segment, String[] fields, boolean isAliasReq) throws QueryGenerationException {
        if (segment.getAttributes() == null || segment.getAttributes().isEmpty()) {
            throw new QueryGenerationException("Null or empty attribute list passed to getFields method");
        }

        String[] columns = filterColumns(segment, fields, isAliasReq);
        return StringUtils.join(columns, COMMA);
    }

    /**
     * A field that is an attribute yields a column. A field that is only an association name is
     * skipped. A field that is neither throws QueryGenerationException.
     */
    private static String[] filterColumns(Segment segment, String[] fields, boolean isAliasReq) throws QueryGenerationException {
        Attribute attr = null;
        List<String> columns = new ArrayList<String>(10);
        for (String field : fields) {
            attr = segment.getAttributeByName(field);
            if (attr != null) {
                columns.add(isAliasReq ? getColumnName(segment.getTableName(), attr.getTableName(), attr.getColumnName(), attr.getName()) : getColumnName(segment.getTableName(), attr.getTableName(), attr.getColumnName()));
            } else {
                if (!segment.isAssociationName(field)) {
                    throw new QueryGenerationException("Attribute / Association not found for field : " + field);
                }
            }
        }
        return columns.toArray(new String[columns.size()]);
    }

    /**
     * The attribute's own table wins over the segment table. For example, segment table
     * "view_payments", no attribute table, column "AMT" and name "amount" give "view_payments.AMT
     * AS amount".
     */
    private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName, String attrName) {
        return toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + DOT + attrColumnName) + AS + attrName;
    }

    /**
     * For page 3 and limit 10, the start is 20 and the end is 31. MySQL gets " LIMIT 20, 10 ".
     * Elsewhere, the filter RN > 20 AND RN < 31 keeps rows 21 to 30.
     */
    private static String getOrderAndLimitClause(Segment segment, String query, String orderBy, int page, int limit) throws QueryGenerationException, SQLException {
        StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);
        int startPosition = getStartPosition(page, limit);
        int endPosition = startPosition + limit + 1;

        if (isMySQL) {
            retQuery.append(query).append(getOrderByClause(segment, orderBy)).append(getLimitClause(page, limit));
        } else { // pages through the rows numbered by ROW_NUMBER() in the requested order
            // ROW_NUMBER() needs an ORDER BY, so id is used when no order is given.
            String requiredOrder = StringUtils.isEmpty(orderBy) ? ID : orderBy;
            retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT).append(ROW_NUMBER)
                    .append(OVER).append(L_PARENTHESIS).append(ORDER_BY)
                    .append(getOrderByFields(segment, requiredOrder))
                    .append(R_PARENTHESIS).append(AS).append(ROW_NUMBER_ALIAS)
                    .append(COMMA);
            // Only the first uppercase "SELECT " is removed, so the query must begin with that
            // exact token for RN to be placed into its select list.
            String qry = query.replaceFirst(SELECT, "");
            retQuery.append(qry)
                    .append(R_PARENTHESIS).append(QUERY_RESULT)
                    .append(WHERE).append(ROW_NUMBER_ALIAS).append(GREATER_THAN)
                    .append(startPosition).append(AND).append(ROW_NUMBER_ALIAS)
                    .append(LESSER_THAN).append(endPosition).append(ORDER_BY)
                    .append(ROW_NUMBER_ALIAS);
        }

        return retQuery.toString();
    }

    /**
     * Empty when no order is given; otherwise " ORDER BY " plus the resolved columns.
     */
    private static String getOrderByClause(Segment segment, String orderBy) throws SQLException {
        StringBuilder orderClause = new StringBuilder(DEFAULT_SB_SIZE);
        if (!StringUtils.isEmpty(orderBy)) {
            orderClause.append(ORDER_BY).append(getOrderByFields(segment, orderBy));
        }
        return orderClause.toString();
    }

    /**
     * Pages 0, 1 and any negative page start at row 0; page 3 with limit 10 starts at 20.
     */
    private static int getStartPosition(int page, int limit) {
        return (page < 2) ? 0 : ((page - 1) * limit);
    }

    /**
     * Resolves the parsed order's field names to qualified columns, then appends the order type if
     * present. When no attribute matches, the result is an empty string.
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
                        orderColumns.add(getColumnName(segment.getTableName(), attribute.getTableName(), attribute.getColumnName()));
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
     * Same qualification as the aliased form but without " AS name", for use in ORDER BY and GROUP
     * BY.
     */
    private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName) {
        return toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName) + DOT + attrColumnName);
    }

    /**
     * Builds the count query, binds the same search parameters, and reads row_count. The result
     * set and statement are closed in every case.
     */
    public static int getCount(List<Search> searchParams, Segment segment, Connection conn,String userId, String tableName, String query) throws DataAccessException {
        NamedPreparedStatement countStatement = null;
        ResultSet countRs = null;
        StringBuilder countQuery = new StringBuilder(DEFAULT_SB_SIZE);
        int count = 0;
        try {
            countQuery.append(getCountQuery(segment, searchParams,userId,tableName,query));
            countStatement = new NamedPreparedStatement(conn, countQuery.toString());
            countRs = DBUtils.executeQuery(countStatement, searchParams);
            // A query that returns no row leaves the count at 0.
            if (countRs.next()) {
                count = countRs.getInt(ROW_COUNT);
            }
            return count;
        } catch (QueryGenerationException qex) {
            throw new DataAccessException("Get count Query generation Failed for segment " + segment.getName(), qex);
        } catch (SQLException sx) {
            throw new DataAccessException("Exception occurred while generating executing get count query", DBUtils.getAPIErrorCode(sx), sx);
        } finally {
            DBUtils.closeResultSet(countRs);
            DBUtils.closeStatement(countStatement);
        }

    }

    /**
     * The user id is checked before the segment. The result has the form "SELECT count(0) AS
     * row_count From (countQuery WHERE ... ) cnt", so the supplied query's rows are counted after
     * filtering.
     */
    public static String getCountQuery(Segment segment, List<Search> searchCriteriaList,String userId,String tableName,String countQuery) throws
                                                                                                                                              QueryGenerationException {
        String whereQuery ="";
        if(userId!=null){
            if (!USER_ID_PATTERN.matcher(userId.trim()).matches()) {
                throw new QueryGenerationException("Invalid user id");
            }
            whereQuery = " user_id ="+ userId;
        }
        if (segment == null) {
            throw new QueryGenerationException("Found null segment to for generating count queries ");
        }
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);        
            query.append(SELECT).append(COUNT).append(AS).append(ROW_COUNT);
                query.append(" From ("+countQuery+getWhereClause(searchCriteriaList,whereQuery));
                query.append(getHavingClause(searchCriteriaList)+ ")"+" cnt ");
                
        LOGGER.log(Level.INFO, "get count query " + query.toString());
        return query.toString();
    }

    /**
     * Rounds up, so 25 records with limit 10 give 3 pages. A limit of 0 divides by zero in double
     * arithmetic: 0 records give NaN, which casts to 0, and more records give Infinity, which
     * casts to Integer.MAX_VALUE.
     */
    public static int getTotalPages(int totalRecords, int limit) {

        double totalPages = (totalRecords + 0.0) / (limit + 0.0);
        return (int) Math.ceil(totalPages);
    }

    /**
     * Emits MySQL's offset-and-count form, such as " LIMIT 20, 10 " for page 3, and nothing when
     * the limit is 0 or less.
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
     * Exposes the live map so the caller can close the cached statements.
     */
    public Map<String, NamedPreparedStatement> getStatementMap() {
        return statementMap;
    }
}
