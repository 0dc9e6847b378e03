/*
 * Builds and runs filtered, paged SQL over a sale summary query that the caller supplies.
 * getSaleData appends a WHERE clause of named :key placeholders built from Search criteria. It
 * then adds ORDER BY and LIMIT on MySQL, or wraps the query in a ROW_NUMBER() subquery on other
 * databases, and binds each criterion's value by key through SalesCommonUtil. getCount wraps the
 * same filtered query in a count(0) subselect so the total matches the rows listed, and
 * getTotalPages turns that total into a page count. The only state is a per-instance map caching
 * the sale summary statement under one key.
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

public class SaleSummaryDataAccessor {

    private static final Logger LOGGER = Logger.getLogger("SaleSummaryDataAccessor.class");

    /**
     * Keyed by statement name; only SALES_SUMMARY is stored, and getStatementMap hands out this
     * same map instance.
     */
    private Map<String, NamedPreparedStatement> statementMap = new HashMap<>();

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
    private static final String SALES_SUMMARY = "saleSummary";
    /**
     * Evaluated once when the class loads; it chooses between LIMIT paging and ROW_NUMBER() paging
     * for every query built here.
     */
    private static final boolean isMySQL = ConnectionUtil.getDatabaseTypeName().equalsIgnoreCase("MYSQL");

    public ResultSet getSaleData(APIRequest request, Connection connection, List<Search> searchCriteriaList,String saleSummaryQuery) throws DataAccessException, ModelDefinitionException, SQLException {

        NamedPreparedStatement namedPreparedStatement = null;
        // Paging, ordering and the field list all come from the request, while the base SQL text
        // comes from the caller.
        String query = generateQuery(request.getResource(), searchCriteriaList, request.getFields(),
                request.getLimit(), request.getPage(), request.getOrderBy(),saleSummaryQuery);
        LOGGER.log(Level.INFO, "saleSummaryQuery  ::::" + query);

        // The statement is prepared once per accessor instance and reused afterwards
        if (statementMap.get(SALES_SUMMARY) == null) {
            // Once cached, later calls on this instance bind their parameters to this statement
            // even when generateQuery returns different text.
            namedPreparedStatement = new NamedPreparedStatement(connection, query);
            statementMap.put(SALES_SUMMARY, namedPreparedStatement);
        }
        // The parameter map keys are the Search keys, which must match the :key placeholders
        // written by getWhereClause.
        return SalesCommonUtil.getResultSet(statementMap.get(SALES_SUMMARY), prepareParams(searchCriteriaList));
    }

    /**
     * Returns an empty string for a null or empty name so callers can concatenate the result
     * without null checks.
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
     * Each criterion becomes table.column, then operator, then :key, so table s, column amount,
     * operator > and key minAmt give s.amount>:minAmt, with toDBName applied to both names. AND
     * terms are joined by AND, and OR terms form a parenthesised OR group that follows them after
     * another AND.
     */
    private static String getWhereClause(List<Search> searchCriteriaList) {

        StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);

        List<String> orWhereList = new ArrayList<String>(10);
        List<String> andWhereList = new ArrayList<String>(10);

        // A null or empty list yields an empty string, so the base query is left unfiltered.
        if ((searchCriteriaList == null) || searchCriteriaList.isEmpty()) {
            return whereClause.toString();
        }

        // Criteria whose andOr value is neither AND nor OR add no text here, but prepareParams
        // still binds their key.
        for (Search search : searchCriteriaList) {
            if (search.getAndOrOperator().equalsIgnoreCase("AND")) {
                andWhereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName())
                        + search.getOperator() + COLON + search.getKey());
            } else if (search.getAndOrOperator().equalsIgnoreCase("OR")) {
                orWhereList.add(toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName())
                        + search.getOperator() + COLON + search.getKey());
            }
        }
        whereClause.append(WHERE);
        
        if (!andWhereList.isEmpty()) {
            whereClause.append(StringUtils.join(andWhereList.toArray(), AND));
        }
        if (!orWhereList.isEmpty() && orWhereList.size() > 1) {
            if (!andWhereList.isEmpty()) {
                // The parentheses make the OR group act as one condition beside the AND terms.
                whereClause.append(AND + L_PARENTHESIS + StringUtils.join(orWhereList.toArray(), OR) + R_PARENTHESIS).toString();
            } else {
                whereClause.append(L_PARENTHESIS + StringUtils.join(orWhereList.toArray(), OR) + R_PARENTHESIS).toString();
            }
        }
        return whereClause.toString();
    }

    private static Map<String, Object> prepareParams(List<Search> searchCriteriaList) {

        // The list must be non-null. A duplicate key keeps only the last value, because
        // HashMap.put replaces it.
        Map<String, Object> params = new HashMap<String, Object>(searchCriteriaList.size());

        for (Search search : searchCriteriaList) {
            params.put(search.getKey(), search.getValue());
        }

        return params;
    }

    /**
     * With null fields the base query plus WHERE is used; otherwise the segment overload builds
     * it. Paging is added only when limit is positive, so limit 0 returns every row.
     */
    private static String generateQuery(Resource resource, List<Search> searchCriteriaList, String[] fields,
            int limit, int page, String orderBy,String saleSummaryQuery)
            throws ModelDefinitionException, SQLException {

        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        StringBuilder result = new StringBuilder(DEFAULT_SB_SIZE * 5);
        if (isMySQL) {
            if (fields == null) {
                query.append(saleSummaryQuery + getWhereClause(searchCriteriaList));
            } else {
                query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, saleSummaryQuery));
            }
            result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(),
                    query.toString(), orderBy, page, limit) : query.toString());
        } else {
            if (fields == null) {
                query.append(saleSummaryQuery + getWhereClause(searchCriteriaList));
            } else {
                query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, saleSummaryQuery));
            }
            result.append(limit > 0 ? getOrderAndLimitClause(resource.getRootSegment(),
                    query.toString(), orderBy, page, limit) : query.toString());
        }
        return result.toString();
    }

    private static String generateQuery(Segment segment, List<Search> searchCriteriaList, String[] fields,String saleSummaryQuery)
            throws ModelDefinitionException, SQLException {
        // getAttributeNamesToShow may throw ModelDefinitionException, which propagates out through
        // getSaleData.
        String fieldsToShow[] = segment.getAttributeNamesToShow(fields);
        List<String> fieldsToShowList = Arrays.asList(fieldsToShow);
        List<String> fieldsToShowLists = new ArrayList<>();
        for (Object s : fieldsToShowList) {
            fieldsToShowLists.add((String) s);
        }
        // id is added when absent because it is the default ROW_NUMBER() ordering column.
        if (!fieldsToShowLists.contains(ID)) {
            fieldsToShowLists.add(ID);
        }
        LOGGER.log(Level.INFO, "fieldsToShow   : " + StringUtils.join(fieldsToShow, ","));
        fieldsToShow = fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]);

        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        // The returned text is the base query plus the WHERE clause, the same shape as the
        // null-fields path.
        query.append(saleSummaryQuery + getWhereClause(searchCriteriaList));

        return query.toString();
    }

    /**
     * The start and end positions are exclusive bounds on RN. For page 3 and limit 10, start is 20
     * and end is 31, so RN > 20 AND RN < 31 keeps rows 21 to 30.
     */
    private static String getOrderAndLimitClause(Segment segment, String query,
            String orderBy, int page, int limit) throws SQLException {

        StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);

        int startPosition = getStartPosition(page, limit);
        int endPosition = startPosition + limit + 1;
        if (isMySQL) {
            retQuery.append(query);
            retQuery.append(getOrderByClause(segment, orderBy)).append(getLimitClause(page, limit)).toString();
        } else {
            String orderFields = getOrderByFields(segment, orderBy);
            // ROW_NUMBER() OVER requires an ORDER BY, so id is used when orderBy resolves to no
            // columns.
            String requiredOrder = StringUtils.isEmpty(orderFields) ? ID : orderFields;

            // Paging through ROW_NUMBER() for databases without LIMIT support
            retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT).append(ROW_NUMBER)
                    .append(OVER).append(L_PARENTHESIS).append(ORDER_BY).append(requiredOrder).append(R_PARENTHESIS)
                    .append(AS).append(ROW_NUMBER_ALIAS).append(COMMA);
            // Strips the first "SELECT " so the base query's column list follows "RN ,". This
            // needs the base query to begin with that exact uppercase text; otherwise nothing is
            // removed.
            String qry = query.replaceFirst(SELECT, "");
            retQuery.append(qry).append(R_PARENTHESIS).append(QUERY_RESULT).append(WHERE).append(ROW_NUMBER_ALIAS)
                    .append(GREATER_THAN).append(startPosition).append(AND).append(ROW_NUMBER_ALIAS).append(LESSER_THAN)
                    .append(endPosition).append(ORDER_BY).append(ROW_NUMBER_ALIAS);

        }
        return retQuery.toString();
    }

    /**
     * Emits MySQL's offset-then-count form; page 2 with limit 25 gives " LIMIT 25, 25 ".
     */
    private static String getLimitClause(int page, int limit) {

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
     * Pages are 1-based, and page 0 or 1 maps to offset 0; page 4 with limit 15 gives 45.
     */
    private static int getStartPosition(int page, int limit) {

        return (page < 2) ? 0 : ((page - 1) * limit);
    }

    /**
     * Order.getOrder parses orderBy, and the requested fields are resolved against the segment's
     * attributes. Their names are joined with ", ", followed by the order type if there is one.
     * When no attribute matches, it returns an empty string, which makes the ROW_NUMBER path fall
     * back to id.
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
            // Wrapping the exception lets the paging helpers declare only SQLException.
            throw new SQLException("Unable to get attributes by names ", mex);
        }
        return orderByClause.toString();
    }

    /**
     * Prepares a fresh statement on every call, unlike the cached one in getSaleData, and closes
     * the result set and statement in finally. Returns 0 when no row comes back. Query-generation
     * failures and SQL errors both become DataAccessException, and SQL errors also carry an API
     * error code from DBUtils.
     */
    public static int getCount(List<Search> searchParams, Segment segment, Connection connection, APIRequest request,String saleSummaryQuery) throws DataAccessException {

        NamedPreparedStatement countStatement = null;
        ResultSet countRs = null;
        int count = 0;
        try {

            String countQuery = getCountQuery(segment, searchParams,saleSummaryQuery);
            countStatement = new NamedPreparedStatement(connection, countQuery);

            countRs = SalesCommonUtil.getResultSet(countStatement, prepareParams(searchParams));
            if (countRs.next()) {
                // The row_count alias set in getCountQuery is the column read here.
                count = countRs.getInt(ROW_COUNT);
            }

        } catch (QueryGenerationException qex) {
            throw new DataAccessException("Get count Query generation Failed for segment " + segment.getName(), qex);
        } catch (SQLException sx) {
            throw new DataAccessException("Exception occurred while generating executing get count query",
                    DBUtils.getAPIErrorCode(sx), sx
            );
        } finally {
            DBUtils.closeResultSet(countRs);
            DBUtils.closeStatement(countStatement);
        }

        return count;
    }


    /**
     * Produces SELECT count(0) AS row_count from (base query + WHERE) view_sales_summary. Because
     * it uses the same criteria keys, prepareParams output binds both this query and the data
     * query.
     */
    public static String getCountQuery(Segment segment, List<Search> searchCriteriaList,String saleSummaryQuery)
            throws QueryGenerationException {

        if (segment == null) {
            // Rejects a null segment, which getCount reports together with the segment's name.
            throw new QueryGenerationException("Found null segment to for generating count queries ");
        }
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        query.append(SELECT).append(COUNT).append(AS).append(ROW_COUNT).append(" from (" +saleSummaryQuery + getWhereClause(searchCriteriaList)+") view_sales_summary");
        LOGGER.log(Level.INFO, "count query ::: {0}", query.toString());
        return query.toString();
    }

    /**
     * Ceiling division in double: 45 records with limit 10 gives 4.5, which rounds up to 5. With
     * limit 0, the division gives Infinity, which the int cast turns into Integer.MAX_VALUE, or
     * NaN when totalRecords is 0, which becomes 0.
     */
    public static int getTotalPages(int totalRecords, int limit) {
        double totalPages = (totalRecords + 0.0) / (limit + 0.0);
        return (int) Math.ceil(totalPages);
    }


    
    /**
     * Returns the live map, so a caller's changes affect which statement getSaleData reuses.
     */
    public Map<String, NamedPreparedStatement> getStatementMap() {
		return statementMap;
	}

}
