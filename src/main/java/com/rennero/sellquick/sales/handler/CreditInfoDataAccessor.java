/*
 * Builds and runs the SQL for one customer's outstanding and overdue credit figures, taking the
 * base query text from a map of saved queries supplied at construction. getParentSegmentData takes
 * the saved GET_OUTSTANDING_QRY text and, when a limit is set, wraps it with ordering and paging.
 * It prepares the statement once per instance and executes it with the customer parameter map
 * through SalesCommonUtil. getCount wraps GET_OUTSTANDING_COUNT_QRY in a count query and returns
 * its row_count. The saved-query map is static, so every instance and the static count methods
 * share it, and an instance must be constructed before getCountQuery can find its text.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CreditInfoDataAccessor {

    private static final Logger LOGGER = Logger.getLogger("CreditInfoDataAccessor.class");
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
     * Static, yet every constructor call replaces it, so the most recently constructed instance
     * decides which query text all instances and the static getCountQuery use.
     */
    private static Map<String, String> saveQueries = new HashMap<>();
    /**
     * Per-instance statement cache keyed by ITEMS. The caller must close its entries through
     * getStatementMap once the rows have been read.
     */
    private Map<String, NamedPreparedStatement> statementMap = new HashMap<>();

    /**
     * Evaluated once when the class loads, so the database type is fixed for the life of the
     * class. It chooses between LIMIT paging and ROW_NUMBER paging.
     */
    private static final boolean isMySQL = ConnectionUtil.getDatabaseTypeName().equalsIgnoreCase("MYSQL");
    private static final String OVERDUE_QUERY = "select customer_code as customerCode,sum(bill_amount) as overDueAmount,company_id as companyId from view_customer_overdue ";
    private static final String OVERDUE_QUERY_GROUP = " GROUP BY customer_code,company_id";
    
    /**
     * Assigns the caller's map by reference, so later changes to that map are visible to every
     * instance and to the static methods.
     */
    public CreditInfoDataAccessor(Map<String, String> map) {
        this.saveQueries = map;
    }

    /**
     * The rows come from the statement cached under ITEMS. Only the first call on an instance
     * prepares a statement from the generated query, and later calls run that same statement with
     * the new parameter values. Both the statement and the returned result set stay open for the
     * caller to close. A QueryGenerationException is rethrown as SQLException.
     */
    public ResultSet getParentSegmentData(APIRequest request, Connection connection,
            List<Search> searchCriteriaList, Map<String, Object> customerDataMap) throws DataAccessException, ModelDefinitionException, SQLException {
        NamedPreparedStatement namedPreparedStatement = null;
        try {
            Map<String, Object> params = new HashMap<>();
            StringBuilder constructWhereQuery = new StringBuilder(DEFAULT_SB_SIZE);
            String whereQuery = getWhereQuery(constructWhereQuery, customerDataMap);
            String query = generateQuery(request.getResource(), searchCriteriaList, request.getFields(),
                    request.getLimit(), request.getPage(), request.getOrderBy(), customerDataMap, whereQuery);
            LOGGER.log(Level.INFO, "query details ::::" + query);

            // The statement is prepared once per accessor and stays in statementMap so the caller
            // can close it through getStatementMap.
            if (statementMap.get(ITEMS) == null) {
                namedPreparedStatement = new NamedPreparedStatement(connection, query);
                statementMap.put(ITEMS, namedPreparedStatement);
            }
        
            return SalesCommonUtil.getResultSet(statementMap.get(ITEMS), customerDataMap);
            
        } catch (QueryGenerationException qge) {
            throw new SQLException("problem in query generation", qge);
        }
    }

    /**
     * Appends ' key=value and ' for each entry, in unspecified HashMap iteration order, and leaves
     * a trailing ' and '. For example, {actype=1} adds ' actype=1 and ' to the builder.
     */
    private static String getWhereQuery(StringBuilder whereQuery, Map<String, Object> customerDataMap) throws DataAccessException {
        for (String key : customerDataMap.keySet()) {
            whereQuery.append(SINGLE_SPACE + key + "=" + customerDataMap.get(key));
            whereQuery.append(" and ");
        }
        return whereQuery.toString();
    }

    private static Map<String, Object> prepareParams(List<Search> searchCriteriaList) {
        Map<String, Object> params = new HashMap<>(searchCriteriaList.size());
        for (Search search : searchCriteriaList) {
            params.put(search.getKey(), search.getValue());
        }
        return params;
    }

    private static String toDBName(String name) {
        if (StringUtils.isEmpty(name)) {
            return BACK_QUOTE;
        } else {
            StringBuilder dbName = new StringBuilder(DEFAULT_SB_SIZE);
            dbName.append(BACK_QUOTE).append(PATTERN_LITERAL_DOT.matcher(name).replaceAll(DOT_REPLACE)).append(BACK_QUOTE);
            return dbName.toString();
        }
    }

    private static String getWhereClause(List<Search> searchCriteriaList) {
        StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> whereList = new ArrayList<>(10);

        if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
            for (Search search : searchCriteriaList) {
                whereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName()) + search.getOperator() + COLON + search.getKey());
            }
        }
        if (whereList.size() > 0) {
            whereClause.append(WHERE).append(StringUtils.join(whereList.toArray(), AND)).toString();
        }
        whereClause.append(getWhereCond(whereClause));
        return whereClause.toString();
    }

    private static String getWhereCond(StringBuilder whereClause) {
        String whereCondition = "";
        if (whereClause.length() > 0) {
            whereCondition = " and " + whereCondition;
        } else {
            whereCondition = " Where " + whereCondition;
        }
        return whereCondition;
    }

    private static String getHavingClause(List<Search> searchCriteriaList) {
        StringBuilder havingClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> havingList = new ArrayList<>(10);

        if (searchCriteriaList != null && !searchCriteriaList.isEmpty()) {
         
            if (havingList.size() > 0) {
                havingClause.append(" HAVING").append(StringUtils.join(havingList.toArray(), AND)).toString();
            }
            return havingClause.toString();
        }
        return havingClause.toString();
    }

    /**
     * The SQL comes only from the saved GET_OUTSTANDING_QRY text. Ordering and paging are appended
     * only when limit is positive; otherwise the saved text is returned unchanged.
     */
    private static String generateQuery(Resource resource, List<Search> searchCriteriaList,
            String[] fields, int limit, int page, String orderBy, Map<String, Object> customerData
            , String wherQuery) throws ModelDefinitionException, SQLException, QueryGenerationException {

        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        StringBuilder result = new StringBuilder(500);

        if (isMySQL) {
                // Retargets the shared Resource's root segment, so ORDER BY columns whose
                // attribute has no table of its own are qualified with view_customer_overdue.
                resource.getRootSegment().setTableName("view_customer_overdue");
                LOGGER.log(Level.INFO, "mysql ::::" +isMySQL);
                // If the key is missing, StringBuilder.append adds the text 'null', so the saved
                // queries must contain GET_OUTSTANDING_QRY.
                query.append(saveQueries.get("GET_OUTSTANDING_QRY"));
                LOGGER.log(Level.INFO, "mysql query ::::" +query);
            // A limit of 0 or below skips paging entirely and returns every row the saved query
            // yields.
            result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit): query.toString());
           
        } else {
            resource.getRootSegment().setTableName("view_customer_overdue");
            query.append(saveQueries.get("GET_OUTSTANDING_QRY"));
            result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) : query.toString());
        }
        return result.toString();
    }

    private static String getJoin(String locationCode) {
        String sJoin = " INNER ";
        if ("0".equalsIgnoreCase(locationCode)) {
            sJoin = " LEFT ";
        }
        return sJoin;
    }

    private static String generateQuery(Segment segment, List<Search> searchCriteriaList,
            String[] fields) throws ModelDefinitionException, SQLException {

        String[] fieldsToShow = segment.getAttributeNamesToShow(fields);
        
        List fieldsToShowList = Arrays.asList(fieldsToShow);
        List fieldsToShowLists = new ArrayList();
       
        for (Object s : fieldsToShowList) {
            fieldsToShowLists.add(s);
        }

        if (!fieldsToShowLists.contains(ID)) {
            fieldsToShowLists.add(ID);
        }

        fieldsToShow = (String[]) fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
        LOGGER.log(Level.INFO, "fieldsToShow   : "+StringUtils.join(fieldsToShow, ","));

        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        try {
            query.append(SELECT);
            query.append(getFields(segment, fieldsToShow, true));
            query.append(FROM).
                    append("view_customer_overdue ");

            query.append(getWhereClause(searchCriteriaList));

            //agregation
            fieldsToShow = (String[]) fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);
            query.append(" GROUP BY "
                    + getFields(segment, fieldsToShow, false) + getHavingClause(searchCriteriaList));

        } catch (QueryGenerationException qge) {
            throw new SQLException("problem in query generation", qge);
        }
        return query.toString();
    }

    private static String getFields(Segment segment, String[] fields, boolean isAliasReq)
            throws QueryGenerationException {
        if (segment.getAttributes() != null && !segment.getAttributes().isEmpty()) {
            String[] columns = filterColumns(segment, fields, isAliasReq);
            return StringUtils.join(columns, COMMA);
        } else {
            throw new QueryGenerationException("Null or empty attribute list passed to "
                    + "getFields method");
        }
    }

    private static String[] filterColumns(Segment segment, String[] fields, boolean isAliasReq)
            throws QueryGenerationException {

        List<String> columns = new ArrayList<>(10);
        for (String field : fields) {
            Attribute attr = segment.getAttributeByName(field);
            if (attr != null) {
                columns.add(isAliasReq
                        ? getColumnName(segment.getTableName(), attr.getTableName(),
                                attr.getColumnName(), attr.getName())
                        : getColumnName(segment.getTableName(), attr.getTableName(),
                                attr.getColumnName()));
            } else if (!segment.isAssociationName(field)) {
                throw new QueryGenerationException("Attribute / Association not found for field : "
                        + field);
            }
        }
        return columns.toArray(new String[columns.size()]);
    }

    private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName, String attrName) {
        return (toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName)
                + DOT + attrColumnName) + AS + attrName);
    }

    /**
     *
     * This methods formats the query generated for fetching a page
     * @throws com.rennero.smart.api.querygenerator.QueryGenerationException
     */
    private static String getOrderAndLimitClause(Segment segment, String query, String orderBy,
            int page, int limit) throws QueryGenerationException, SQLException {
        // Both branches page from the same start offset. MySQL appends ORDER BY only when orderBy
        // is given, followed by ' LIMIT start, limit '. Other databases wrap the query so that a
        // ROW_NUMBER column can be filtered.
        StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);
        int startPosition = getStartPosition(page, limit);
        // Exclusive upper bound on the row number. Page 3 with limit 10 gives start 20 and end 31,
        // so RN > 20 AND RN < 31 selects rows 21 to 30.
        int endPosition = startPosition + limit + 1;

        if (isMySQL) {
            retQuery.append(query).append(getOrderByClause(segment, orderBy)).append(getLimitClause(page, limit));
        } else {
            String orderByFields = getOrderByFields(segment, orderBy);
            // ROW_NUMBER() OVER needs an ORDER BY, so ledgercode is the fallback when orderBy
            // resolves to no columns. That column must therefore exist in the saved query's
            // output.
            String requiredOrder = (StringUtils.isEmpty(orderByFields) ? "ledgercode" : orderByFields);
            // Produces SELECT * FROM (SELECT ROW_NUMBER() OVER (ORDER BY cols) AS RN, <query minus
            // its first 'SELECT '>) QR WHERE RN > start AND RN < end ORDER BY RN.
            retQuery.append(SELECT).
                    append(STAR).
                    append(FROM).
                    append(L_PARENTHESIS).
                    append(SELECT).
                    append(ROW_NUMBER).
                    append(OVER).
                    append(L_PARENTHESIS).
                    append(ORDER_BY).
                    append(requiredOrder).
                    append(R_PARENTHESIS).
                    append(AS).
                    append(ROW_NUMBER_ALIAS).
                    append(COMMA);

            //Removing select from main query and adding the select before over clause to avoid the
            //ambiguity of geneating * in query
            String qry = query.replaceFirst(SELECT, "");
            // The saved query must begin with uppercase 'SELECT ', because replaceFirst matches
            // that exact text case-sensitively and removes its first occurrence wherever it
            // appears.
            retQuery.append(qry).
                    append(R_PARENTHESIS).
                    append(QUERY_RESULT).
                    append(WHERE).
                    append(ROW_NUMBER_ALIAS).
                    append(GREATER_THAN).
                    append(startPosition).
                    append(AND).
                    append(ROW_NUMBER_ALIAS).
                    append(LESSER_THAN).
                    append(endPosition).
                    append(ORDER_BY).
                    append(ROW_NUMBER_ALIAS);

        }

        return retQuery.toString();
    }

    /**
     * Returns an empty string when orderBy is empty; otherwise ' ORDER BY ' followed by the
     * columns resolved by getOrderByFields.
     */
    private static String getOrderByClause(Segment segment, String orderBy) throws SQLException {
        StringBuilder orderClause = new StringBuilder(DEFAULT_SB_SIZE);
        if (!StringUtils.isEmpty(orderBy)) {
            orderClause.append(ORDER_BY).append(getOrderByFields(segment, orderBy));
        }
        return orderClause.toString();
    }

    /**
     * Gives a zero-based row offset. Pages 0, 1 and negative pages all map to 0, and page 3 with
     * limit 10 gives 20. A large page times limit can overflow int.
     */
    private static int getStartPosition(int page, int limit) {
        return (page < 2) ? 0 : (page - 1) * limit;
    }

    /**
     * Order.getOrder parses orderBy into field names and one order type. Each field is resolved to
     * an Attribute and qualified as table.column, and the columns are joined with ', '. The single
     * order type is appended after the last column, so in SQL it applies to that column only.
     * Returns an empty string when orderBy is empty or no attributes are found, and rethrows
     * ModelDefinitionException as SQLException.
     */
    private static String getOrderByFields(Segment segment, String orderBy) throws SQLException {
        StringBuilder orderByClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> orderColumns = new ArrayList<>();
        try {
            if (!StringUtils.isEmpty(orderBy)) {
                Order order = Order.getOrder(orderBy);
                Attribute[] attributes = segment.getAttributesByName(order.getFields(), false);
                if (attributes != null && attributes.length > 0) {
                    for (Attribute attribute : attributes) {
                        orderColumns.add(
                                getColumnName(segment.getTableName(), attribute.getTableName(),
                                        attribute.getColumnName()));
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
     * Qualifies the column with the attribute's own table when it has one, otherwise with the
     * segment's table, then passes the result through toDBName. The four-argument overload also
     * appends ' AS name' for select lists.
     */
    private static String getColumnName(String segmentTableName, String attrTableName, String attrColumnName) {
        return (toDBName((StringUtils.isEmpty(attrTableName) ? segmentTableName : attrTableName)
                + DOT + attrColumnName));
    }

    /**
     * Prepares a fresh count statement on every call and returns row_count from the first row, or
     * 0 when no row comes back. The result set and the statement are closed in finally even on
     * failure. Generation failures and SQL errors are both rethrown as DataAccessException, the
     * SQL ones with an API error code from DBUtils.
     */
    public static int getCount(List<Search> searchParams, Segment segment, Connection connection, Map<String, Object> customerData)
            throws DataAccessException {
        NamedPreparedStatement countStatement = null;
        ResultSet countRs = null;
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        int count = 0;
        try {
            String countQuery = getCountQuery(segment, searchParams);

            countStatement = new NamedPreparedStatement(connection, countQuery);
          
                countRs = SalesCommonUtil.getResultSet(countStatement, customerData);
                if (countRs.next()) {
                    count = countRs.getInt(ROW_COUNT);
                }
            
        } catch (QueryGenerationException qex) {
            throw new DataAccessException("Get count Query generation Failed for segment "
                    + segment.getName(), qex);
        } catch (SQLException sx) {
            throw new DataAccessException("Exception occurred while generating executing get count query",
                    DBUtils.getAPIErrorCode(sx), sx);
        } finally {
            DBUtils.closeResultSet(countRs);
            DBUtils.closeStatement(countStatement);

        }
        return count;
    }

    /**
     * Wraps the saved GET_OUTSTANDING_COUNT_QRY as a derived table named cnt: SELECT count(0) AS
     * row_count From ( <saved> ) cnt. The segment is only checked for null. The text comes from
     * the static saved-query map, which stays empty until an instance is constructed; in that case
     * the word null is embedded in the query.
     */
    public static String getCountQuery(Segment segment, List<Search> searchCriteriaList)
            throws QueryGenerationException {
        if (segment == null) {
            throw new QueryGenerationException("Found null segment to for generating count queries ");
        }
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        query.append(SELECT).
                append(COUNT).
                append(AS).
                append(ROW_COUNT);     

        query.append(" From ( " + saveQueries.get("GET_OUTSTANDING_COUNT_QRY") + ") cnt ");
      
        LOGGER.log(Level.INFO, "get count query "+query.toString());

        return query.toString();
    }

    /**
     * Divides in floating point, then takes the ceiling: 25 records at limit 10 gives 2.5, so 3
     * pages, and 0 records gives 0. With limit 0 the division yields Infinity, which casts to
     * Integer.MAX_VALUE, or NaN for 0/0, which casts to 0.
     */
    public static int getTotalPages(int totalRecords, int limit) {
        double totalPages = ((totalRecords + 0.0) / (limit + 0.0));
        return (int) Math.ceil(totalPages);
    }

    /**
     * Builds the MySQL offset,count form, so page 2 with limit 50 gives ' LIMIT 50, 50 '. Returns
     * an empty string when limit is not positive.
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
     * Returns the live map, not a copy, so the caller can close every cached statement after
     * reading the result set.
     */
    public Map<String, NamedPreparedStatement> getStatementMap() {
        return statementMap;
    }
}
