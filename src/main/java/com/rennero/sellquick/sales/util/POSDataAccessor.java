/*
 * Runs paged and counted queries over a caller-supplied SQL text, which is wrapped as derived
 * table a. A WHERE clause is built from Search filters. findAll and getCount both bind salesManId
 * plus one searchValueN parameter per filter through SalesCommonUtil.getResultSet. getWhereClause
 * and getSearchParams number the filters in the same list order, so each :searchValueN placeholder
 * matches its parameter key.
 */
package com.rennero.sellquick.sales.util;

import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.Search;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class POSDataAccessor {

    private static final Logger LOGGER = Logger.getLogger("POSDataAccessor.class");

    private static final String ORDER_BY = " order by ";
    private static final String WHERE = " where ";
    private static final String AND = " and ";
    private static final String COUNT = "count";

    /**
     * Filters are applied by attribute name against the outer derived table, and the order falls
     * back to idField when orderBy is null. A limit of zero or less omits paging. Otherwise page 3
     * with limit 20 yields "limit 20 offset 40". The statement and result set are not closed in
     * this method; the returned ResultSet stays open for the caller.
     */
    public static ResultSet findAll(List<Search> searchList, String orderBy, int page, int limit,
        String idField, String dataQuery, String salesManId, Connection connection) throws SQLException {

        NamedPreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        String query = "select * from (" + dataQuery + " ) a " + getWhereClause(searchList, "name")
            + ORDER_BY + getOrderBy(orderBy, idField)
            + (limit > 0 ? " limit " + limit + " offset " + getStartPosition(page, limit) : "");
        LOGGER.log(Level.INFO, "Query ::: " + query);

        Map<String, Object> params = new HashMap<>(2);
        params.put("salesManId", salesManId);
        params.putAll(getSearchParams(searchList));
        Map<String, NamedPreparedStatement> statementMap = new HashMap<>();
        statementMap.put("salesManId", preparedStatement);

        preparedStatement = new NamedPreparedStatement(connection, query);

        resultSet = SalesCommonUtil.getResultSet(preparedStatement, params);

        return resultSet;
    }

    /**
     * Counts rows of the wrapped query under the same filters as findAll, without order or paging.
     * Returns the count column, or 0 if no row comes back, and closes the statement and result set
     * in finally.
     */
    public static int getCount(List<Search> searchList, String dataQuery,
        String salesManId, Connection connection) throws SQLException {
        String query = null;
        NamedPreparedStatement namedPreparedStatement = null;
        ResultSet resultSet = null;
        query = "select count(*) count from (" + dataQuery + " ) a " + getWhereClause(searchList, "name");
        LOGGER.log(Level.INFO, "Query ::: " + query);
        try {
            namedPreparedStatement = new NamedPreparedStatement(connection, query);
            Map<String, Object> params = new HashMap<>(2);
            params.put("salesManId", salesManId);
            params.putAll(getSearchParams(searchList));
            Map<String, NamedPreparedStatement> statementMap = new HashMap<>();
            statementMap.put("salesManId", namedPreparedStatement);

            resultSet = SalesCommonUtil.getResultSet(namedPreparedStatement, params);
            if (resultSet.next()) {
                return resultSet.getInt(COUNT);
            } else {
                return 0;
            }
        } finally {
            if (namedPreparedStatement != null) {
                namedPreparedStatement.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    /**
     * Uses each Search's column name when type is "column", otherwise its attribute name. The
     * operator is placed directly between name and placeholder, so it must carry any spacing it
     * needs. For example, filters city "=" and age ">" give " where city=:searchValue0 and
     * age>:searchValue1". An empty or null list yields an empty string.
     */
    private static String getWhereClause(List<Search> searchList, String type) {
        StringBuilder whereClause = new StringBuilder(100);
        List<String> whereList = new ArrayList<>(10);
        String searchName = "";
        if (searchList != null) {
            int index = 0;
            for (Search search : searchList) {
                if ("column".equalsIgnoreCase(type)) {
                    searchName = search.getAttribute().getColumnName();
                } else {
                    searchName = search.getAttribute().getName();
                }
                // The value is bound as a named string parameter
                whereList.add(searchName + search.getOperator() + ":searchValue" + index++);
            }
        }
        if (whereList.size() > 0) {
            return whereClause.append(WHERE).append(StringUtils.join(whereList.toArray(), AND))
                .toString();
        } else {
            return "";
        }
    }

    /**
     * Every value is bound as text through String.valueOf, so a null value becomes the string
     * "null" and numbers are compared as strings.
     */
    private static Map<String, Object> getSearchParams(List<Search> searchList) {
        Map<String, Object> searchParams = new HashMap<>();
        if (searchList != null) {
            int index = 0;
            for (Search search : searchList) {
                searchParams.put("searchValue" + index++, String.valueOf(search.getValue()));
            }
        }
        return searchParams;
    }

    private static String getOrderBy(String orderBy, String id) {
        if (orderBy == null) {
            return id;
        } else {
            return orderBy;
        }
    }

    /**
     * Pages are 1-based. Page 0 or 1 starts at 0, and page 3 with limit 20 starts at 40.
     */
    private static int getStartPosition(int page, int limit) {
        if (page < 2) {
            return 0;
        } else {
            return (page - 1) * limit;
        }
    }

}
