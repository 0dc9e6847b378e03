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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Builds and runs the matrix EAN code queries. The main query text comes from the caller; this
 * class appends the WHERE clause, the ordering and the paging. Statements held in statementMap
 * stay open until the caller closes them through getStatementMap, while the count statement closes
 * itself.
 */
public class MatrixEancodeDataAccessor {

    private static final Logger LOGGER = Logger.getLogger("MatrixEancodeDataAccessor.class");
    private Map<String, NamedPreparedStatement> statementMap = new HashMap<String, NamedPreparedStatement>();
    private static final Pattern PATTERN_LITERAL_DOT = Pattern.compile("\\.");

    /**
     * Literals used in queries
     */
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
    /**
     * Default size of query string buffer
     */
    private static final int DEFAULT_SB_SIZE = 100;

    /***
     * constants used in directives
     */

    private static final String ID = "id";
    /**
     * Key under which the main statement is cached in statementMap.
     */
    private static final String MATRIX_EANCODES = "matrixEanCodes";
    //check for the database type
    private static final boolean isMySQL = ConnectionUtil.getDatabaseTypeName().equalsIgnoreCase("MYSQL");

    /**
     * Fetch the matrix EAN code records
     *
     * @param request            Object holding APIRequest details
     * @param connection         Connection that specifies a connection (session) with a specific database.
     * @param searchCriteriaList List of search criteria specified in request url
     * @param mainCategoryQuery  main query of the resource
     * @return parentRS          ResultSet returns from the executed query
     * @throws DataAccessException
     * @throws ModelDefinitionException
     * @throws SQLException
     */
    public ResultSet getSaleData(APIRequest request, Connection connection, List<Search> searchCriteriaList,
            String mainCategoryQuery)
            throws DataAccessException, ModelDefinitionException, SQLException {
        NamedPreparedStatement namedPreparedStatement = null;

        //Generate query for the parent resource specified in the URL
        String query = generateQuery(request.getResource(), searchCriteriaList, request.getFields(), request.getLimit(),
                request.getPage(), request.getOrderBy(), mainCategoryQuery);
        LOGGER.log(Level.INFO, "mainCategoryQuery  ::::" + query);
        //creates NamedPreparedStatement object if there is no value available for this segment in statement map
        if (statementMap.get(MATRIX_EANCODES) == null) {
            // Prepared once per accessor. A later call on the same accessor reuses this statement
            // with the query text of the first call and only binds new parameter values.
            namedPreparedStatement = new NamedPreparedStatement(connection, query);
            statementMap.put(MATRIX_EANCODES, namedPreparedStatement);
        }
        //gets the ResultSet for the executed query
        return SalesCommonUtil.getResultSet(statementMap.get(MATRIX_EANCODES), prepareParams(searchCriteriaList));
    }

    /**
     *  Formats the entity and attribute names, excluding ResultSet Aliases.
     *
     * @param name The name
     */
    private static String toDBName(String name) {
        if (StringUtils.isEmpty(name)) {
            return BACK_QUOTE;
        }
        StringBuilder dbName = new StringBuilder(DEFAULT_SB_SIZE);
        dbName.append(BACK_QUOTE).append(PATTERN_LITERAL_DOT.matcher(name).replaceAll(DOT_REPLACE))
                .append(BACK_QUOTE);
        return dbName.toString();
    }

    /**
     * Builds the where clause from the search criteria
     *
     * @param searchCriteriaList List of search criteria specified in request url
     * @return where clause of the query
     */
    private static String getWhereClause(List<Search> searchCriteriaList) {
        StringBuilder whereClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> orWhereList = new ArrayList<String>(10);
        List<String> andWhereList = new ArrayList<String>(10);
        // With no criteria the clause is empty, and the main query runs unfiltered.
        if ((searchCriteriaList == null) || (searchCriteriaList.isEmpty())) {
            return whereClause.toString();
        }
        for (Search search : searchCriteriaList) {
            // Criteria whose operator is neither AND nor OR (case ignored) add no condition. The
            // operator text is inserted as given between column and ":key", so a word operator
            // such as LIKE must carry its own surrounding spaces.
            if (search.getAndOrOperator().equalsIgnoreCase("AND")) {
                andWhereList.add(
                        toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName()) + search.getOperator()
                                + COLON + search.getKey());
            } else if (search.getAndOrOperator().equalsIgnoreCase("OR")) {
                orWhereList.add(
                        toDBName(search.getTableName()) + DOT + toDBName(search.getColumnName()) + search.getOperator()
                                + COLON + search.getKey());
            }
        }
        // Because WHERE is appended here, the main query must not have a WHERE clause of its own.
        whereClause.append(WHERE);
        if (!andWhereList.isEmpty()) {
            whereClause.append(StringUtils.join(andWhereList.toArray(), AND));
        }
        if (!orWhereList.isEmpty() && orWhereList.size() > 1) {
            if (!andWhereList.isEmpty()) {
                // OR terms are grouped in parentheses and joined to the AND terms with AND, e.g. "
                // WHERE a=:k1 AND b=:k2 AND ( c=:k3 OR d=:k4) ".
                whereClause.append(AND + L_PARENTHESIS + StringUtils.join(orWhereList.toArray(), OR) + R_PARENTHESIS)
                        .toString();
            } else {
                whereClause.append(L_PARENTHESIS + StringUtils.join(orWhereList.toArray(), OR) + R_PARENTHESIS).toString();
            }
        }
        return whereClause.toString();

    }

    /**
     * Prepare params for executing query
     *
     * @param searchCriteriaList List of search criteria specified in request url
     * @return search query params
     */
    private static Map<String, Object> prepareParams(List<Search> searchCriteriaList) {
        // Parameter names are the same keys that getWhereClause writes after the colon; a
        // duplicate key keeps the last value put.
        Map<String, Object> params = new HashMap<String, Object>(searchCriteriaList.size());
        for (Search search : searchCriteriaList) {
            params.put(search.getKey(), search.getValue());
        }
        return params;    // NOPMD
    }

    /**
     * Generates the record query from the main query and the search criteria,
     * adding the 'order by' and 'limit' clauses when a limit is given
     *
     * @param resource           Type of the resource to be fetched
     * @param searchCriteriaList List of search criteria specified in request url
     * @param fields             attributes of the resource requested in the request url
     * @param limit              the maximum number of records to fetch from the database
     * @param page               current page number
     * @param orderBy            names if the attributes on which sorting to be done
     * @throws ModelDefinitionException
     * @throws SQLException
     */

    private static String generateQuery(Resource resource, List<Search> searchCriteriaList, String[] fields, int limit,
            int page, String orderBy, String mainCategoryQuery)
            throws ModelDefinitionException, SQLException {
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        StringBuilder result = new StringBuilder(DEFAULT_SB_SIZE * 5);

        // isMySQL is fixed once at class load from ConnectionUtil. Both branches build the same
        // base text; the dialect only changes the paging in getOrderAndLimitClause. A limit of 0
        // or less returns the query without ordering or paging.
        if (isMySQL) {
            if (fields == null) {
                query.append(mainCategoryQuery + getWhereClause(searchCriteriaList));
            } else {
                query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, mainCategoryQuery));
            }
            result.append(limit > 0 ?
                    getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) :
                    query.toString());
        } else {
            if (fields == null) {
                query.append(mainCategoryQuery + getWhereClause(searchCriteriaList));
            } else {
                query.append(generateQuery(resource.getRootSegment(), searchCriteriaList, fields, mainCategoryQuery));
            }

            result.append(limit > 0 ?
                    getOrderAndLimitClause(resource.getRootSegment(), query.toString(), orderBy, page, limit) :
                    query.toString());
        }
        return result.toString();
    }

    /**
     * Generates the record query; the requested attributes are only logged
     *
     * @param segment            segment used to generate query
     * @param searchCriteriaList List of search criteria specified in request url
     * @param fields             attributes of the resource requested in the request url
     * @throws ModelDefinitionException
     * @throws SQLException
     */
    private static String generateQuery(Segment segment, List<Search> searchCriteriaList, String[] fields,
            String mainCategoryQuery)
            throws ModelDefinitionException, SQLException {
        String[] fieldsToShow = segment.getAttributeNamesToShow(fields);
        List<String> fieldsToShowList = Arrays.asList(fieldsToShow);
        List<String> fieldsToShowLists = new ArrayList<String>();
        for(Iterator i = fieldsToShowList.iterator(); i.hasNext();){
            fieldsToShowLists.add((String) i.next());
        }
        if(!fieldsToShowLists.contains(ID)){
            fieldsToShowLists.add(ID);
        }
        //log the requested fields
        LOGGER.log(Level.INFO, "fieldsToShow   : " +  StringUtils.join(fieldsToShow, ","));
        fieldsToShow = (String[]) (fieldsToShowLists.toArray(new String[fieldsToShowLists.size()]));
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        query.append(mainCategoryQuery + getWhereClause(searchCriteriaList));
        return query.toString();
    }

    /**
     * The 'order by' and 'limit' clauses are set here.
     *
     * @param query query to be modified with 'order by' and 'limit' clauses
     * @param page  current page number
     * @param limit number of records to be fetched
     * @throws SQLException
     */
    private static String getOrderAndLimitClause(Segment segment, String query, String orderBy, int page, int limit)
            throws SQLException {
        StringBuilder retQuery = new StringBuilder(DEFAULT_SB_SIZE);
        //Calculate the start and end positions
        int startPosition = getStartPosition(page, limit);
        // Exclusive upper bound for the row-number filter. Page 3 with limit 10 gives start 20 and
        // end 31, which selects RN 21 to 30.
        int endPosition = startPosition + limit + 1;
        if (isMySQL) {
            retQuery.append(query);
            // In the MySQL form, ORDER BY is added only when orderBy is given, followed by "LIMIT
            // offset, count", e.g. LIMIT 20, 10 for page 3.
            retQuery.append(getOrderByClause(segment, orderBy)).append(getLimitClause(page, limit)).toString();
        } else {
            // only attribute names of the segment are placed in the query
            String orderFields = getOrderByFields(segment, orderBy);
            // The ROW_NUMBER window always gets an ordering; id is used when orderBy resolves to
            // no attribute of the segment.
            String requiredOrder = StringUtils.isEmpty(orderFields) ? ID : orderFields;
            //The entire query is built as the oder by clause and limit clause can come anywhere in the query
            retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT)
                    .append(ROW_NUMBER).append(OVER).append(L_PARENTHESIS).append(ORDER_BY).append(requiredOrder)
                    .append(R_PARENTHESIS).append(AS).append(ROW_NUMBER_ALIAS).append(COMMA);
            //'query' consists the select clause which will be given for limit and order clause specification
            String qry = query.replaceFirst(SELECT, "");
            // The first "SELECT " (upper case, with its trailing space) was cut from the main
            // query so that RN joins its column list, which requires the main query to start that
            // way. The result reads SELECT * FROM ( SELECT ROW_NUMBER() OVER (ORDER BY id) AS RN,
            // <columns> FROM ... ) QR WHERE RN > 20 AND RN < 31 ORDER BY RN.
            retQuery.append(qry).append(R_PARENTHESIS).append(QUERY_RESULT).append(WHERE).append(ROW_NUMBER_ALIAS)
                    .append(GREATER_THAN).append(startPosition).append(AND).append(ROW_NUMBER_ALIAS)
                    .append(LESSER_THAN).append(endPosition).append(ORDER_BY).append(ROW_NUMBER_ALIAS);
        }
        return retQuery.toString();
    }

    /**
     * Building the limit clause
     *
     * @param page  current page number
     * @param limit number of records to be fetched
     */
    private static String getLimitClause(int page, int limit) {
        StringBuilder limitQuery = new StringBuilder(DEFAULT_SB_SIZE);
        //Calculate the start position
        int startLimit = getStartPosition(page, limit);
        // A limit of 0 or less gives an empty clause.
        if (limit > 0) {
            limitQuery.append(LIMIT).append(startLimit).append(COMMA).append(limit).append(SINGLE_SPACE);
        }
        return limitQuery.toString();
    }

    /**
     * Building the Order by clause
     *
     * @param orderBy names if the attributes on which sorting to be done
     * @throws SQLException
     */
    private static String getOrderByClause(Segment segment, String orderBy)
            throws SQLException {
        StringBuilder orderClause = new StringBuilder(DEFAULT_SB_SIZE);
        if (!StringUtils.isEmpty(orderBy)) {
            orderClause.append(ORDER_BY).append(getOrderByFields(segment, orderBy));
        }
        return orderClause.toString();
    }

    /**
     * Calculating the start position
     *
     * @param page  current page number
     * @param limit number of records to be fetched
     */
    private static int getStartPosition(int page, int limit) {
        // Pages below 2, including 0 and negatives, start at row 0; page 3 with limit 10 starts at
        // 20.
        return (page < 2) ? 0 : (page - 1) * limit;
    }

    /**
     * Fetches the order by fields
     *
     * @param segment a list of nodes to group the attributes
     * @param orderBy names if the attributes on which sorting to be done
     * @return attributes names on which sorting is done
     * @throws SQLException
     */
    private static String getOrderByFields(Segment segment, String orderBy) throws SQLException {
        StringBuilder orderByClause = new StringBuilder(DEFAULT_SB_SIZE);
        List<String> orderColumns = new ArrayList<String>();
        try {
            if (!StringUtils.isEmpty(orderBy)) {
                //Fetches the order object
                Order order = Order.getOrder(orderBy);
                //Fetches the attributes from the segment
                Attribute[] attributes = segment.getAttributesByName(order.getFields(), false);
                // Only names that resolve to attributes of the segment are used; when none
                // resolve, the result is empty.
                if (attributes != null && attributes.length > 0) {
                    for (Attribute attribute : attributes) {
                        //add the attributesName to the orderColumns list
                        orderColumns.add(attribute.getName());
                    }
                    orderByClause.append(StringUtils.join(orderColumns.toArray(), COMMA));
                    // A single direction is appended after the whole joined list, e.g. "name, code
                    // DESC".
                    if (!StringUtils.isEmpty(order.getOrderType())) {
                        orderByClause.append(SINGLE_SPACE).append(order.getOrderType());
                    }
                }
            }
        } catch (ModelDefinitionException mex) {
            // Wrapped so that callers only have to handle SQLException.
            throw new SQLException("Unable to get attributes by names ", mex); //NOPMD preserve stack trace
        }
        return orderByClause.toString();
    }

    /**
     * Gets the Table count for the query intiated
     *
     * @param segment      Type of the segment to be fetched
     * @param searchParams List of search criteria specified in request url
     * @param connection   Connection that specifies a connection (session) with a specific database.
     * @return count Number of records
     * @throws DataAccessException
     */
    public static int getCount(List<Search> searchParams, Segment segment, Connection connection, APIRequest request,
            String mainCategoryQuery)
            throws DataAccessException {
        NamedPreparedStatement countStatement = null;
        ResultSet countRs = null;
        int count = 0;
        try {
            String countQuery = getCountQuery(segment, searchParams, mainCategoryQuery);
            // A fresh statement for each call, closed in the finally below and not kept in
            // statementMap.
            countStatement = new NamedPreparedStatement(connection, countQuery);
            countRs = SalesCommonUtil.getResultSet(countStatement, prepareParams(searchParams));
            // count stays 0 when the query returns no row.
            if (countRs.next()) {
                count = countRs.getInt(ROW_COUNT);
            }
        } catch (QueryGenerationException qex) {
            throw new DataAccessException("Get count Query generation Failed for segment " + segment.getName(), qex);
        } catch (SQLException sx) {
            // SQL failures are rethrown as DataAccessException carrying the API error code derived
            // from the SQLException.
            throw new DataAccessException("Exception occurred while generating executing get count query",
                    DBUtils.getAPIErrorCode(sx), sx);
        } finally {
            DBUtils.closeResultSet(countRs);
            DBUtils.closeStatement(countStatement);
        }
        return count;
    }

    /**
     * Generates query which gives the number of records available for the query
     * initiated.
     *
     * @param segment            Type of the segment to be fetched
     * @param searchCriteriaList List of search criteria specified in request url
     * @param mainCategoryQuery  main query of the resource
     * @return count query
     * @throws QueryGenerationException
     */
    public static String getCountQuery(Segment segment, List<Search> searchCriteriaList, String mainCategoryQuery)
            throws QueryGenerationException {
        if (segment == null) {
            throw new QueryGenerationException("Found null segment to for generating count queries ");
        }
        StringBuilder query = new StringBuilder(DEFAULT_SB_SIZE);
        // The main query with its WHERE clause is wrapped as a subquery, so the count ignores
        // ordering and paging. The alias must match ROW_COUNT, which getCount reads.
        query.append(SELECT).append(COUNT).append(AS).append(ROW_COUNT)
                .append(" from ("  + mainCategoryQuery + getWhereClause(searchCriteriaList)+") view_matrix_eancode");
        LOGGER.log(Level.INFO, "count query :::", query.toString());
        return query.toString();
    }

    /**
     * Calculates and returns total number of pages
     *
     * @param totalRecords total record count
     * @param limit        number of records to be fetched
     */
    public static int getTotalPages(int totalRecords, int limit) {
        // Rounded up, so 45 records at limit 10 give 4.5 and therefore 5 pages. With
        // floating-point division a limit of 0 does not throw: it yields Integer.MAX_VALUE when
        // records exist and 0 when there are none, since NaN casts to 0.
        double totalPages = (totalRecords + 0.0) / (limit + 0.0);
        return (int) Math.ceil(totalPages);
    }

    /**
     * Returns the live map so the reader can close the cached statements once its ResultSets are
     * done.
     */
    public Map<String, NamedPreparedStatement> getStatementMap() {
        return statementMap;
    }


}
