/*
 * Runs manufacturer and customer-mapping queries built from saved SQL. findAll wraps a supplied
 * data query in a derived table named a, filters it with conditions from search criteria bound as
 * named parameters, orders it, and optionally pages it. getCount counts the same filtered rows so
 * callers can compute pages. getSkuDetailsSegmentData runs the SELECT_CUST_MFR query for one
 * manufacturer code. The saved-query map is a static field, and each construction replaces it for
 * all instances.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.util.APIUtils;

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

public class ManufacturerDataAccess {
    private static final Logger LOGGER = Logger.getLogger("Manufacturers.class");
    private static final String SALESMANID = "salesManId";
    private static final String MFRMAPPEDCUSTOMERS = "mfrMappedCustomers";
    private Map<String, NamedPreparedStatement> statementMap;
    /**
     * Static, so every instance and static method sees the map from the most recent constructor
     * call.
     */
    private static Map<String, String> saveQueries = new HashMap<String, String>();
    private static final String COUNT = "count";
    private static final String WHERE = " where ";
    private static final String AND = " and ";

    public ManufacturerDataAccess(Map<String, String> saveQueries) {
        statementMap = new HashMap<String, NamedPreparedStatement>();
        ManufacturerDataAccess.saveQueries = saveQueries;
    }

    /**
     * Takes the SELECT_CUST_MFR text from the map passed in, not from the static field, and
     * appends the code as a literal inside Mfr_code = (...). The code is also put in the parameter
     * map under salesManId. The statement is stored under MFRMAPPEDCUSTOMERS, replacing any
     * earlier entry, and then executed.
     */
    public ResultSet getSkuDetailsSegmentData(final Connection connection, int salesManId,
            Map<String, String> saveQueries) throws SQLException {

        Map<String, Object> params = new HashMap<String, Object>(1);
        String salesManCond = "";
        String skewSelectClauseAppender = "";
        String skewGroupAppender = "";

        params.put(SALESMANID, salesManId);
        NamedPreparedStatement namedPreparedStatement = null;
        salesManCond = "  where Mfr_code = (" + salesManId + ")";

        namedPreparedStatement = new NamedPreparedStatement(connection,
                saveQueries.get("SELECT_CUST_MFR") + " " + salesManCond + " ");
        statementMap.put(MFRMAPPEDCUSTOMERS, namedPreparedStatement);
        return SalesCommonUtil.getResultSet(statementMap.get(MFRMAPPEDCUSTOMERS), params);
    }

    /**
     * Selects all columns of the wrapped query, filtered by attribute-name conditions. Rows are
     * ordered by orderBy, or by idField when orderBy is null. When limit is positive, the result
     * is paged with limit and an offset from APIUtils.getStartPosition. salesManName is bound to
     * salesManId, and each criterion value is bound in its String.valueOf form under its key.
     */
    public static ResultSet findAll(List<Search> searchList, String orderBy, int page, int limit,
            String idField, String dataQuery, String salesManId, Connection connection)
                    throws SQLException {
        NamedPreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        String query = "select * from (" + dataQuery + " ) a " + getWhereClause(searchList, "name")
                + " order by " + (orderBy == null ? idField : orderBy)
                + (limit > 0 ? " limit " + limit + " offset " + APIUtils.getStartPosition(page, limit) : "");
        LOGGER.log(Level.INFO, "Query ::: " + query);
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("salesManName", salesManId);
        if (searchList != null) {
            for (Search search : searchList) {
                params.put(search.getKey(), String.valueOf(search.getValue()));
            }
        }
        Map<String, NamedPreparedStatement> statementMap = new HashMap<String, NamedPreparedStatement>();
        statementMap.put("salesManName", preparedStatement);
        preparedStatement = new NamedPreparedStatement(connection, query);
        resultSet = SalesCommonUtil.getResultSet(preparedStatement, params);

        return resultSet;
    }

    /**
     * Counts the rows of the same filtered derived table as findAll, without ordering or paging,
     * and returns 0 when no row comes back. The count is read before the finally block closes the
     * statement and then the result set.
     */
    public static int getCount(List<Search> searchList, String dataQuery, String salesManId,
            Connection connection) throws SQLException {
        String query = null;
        NamedPreparedStatement namedPreparedStatement = null;
        ResultSet resultSet = null;

        query = "select count(*) " + COUNT + " from (" + dataQuery + " ) a "
                + getWhereClause(searchList, "name");
        LOGGER.log(Level.INFO, "Query ::: " + query);
        try {
            namedPreparedStatement = new NamedPreparedStatement(connection, query);
            Map<String, Object> params = new HashMap<String, Object>(2);
            params.put("salesManName", salesManId);
            if (searchList != null) {
                for (Search search : searchList) {
                    params.put(search.getKey(), String.valueOf(search.getValue()));
                }
            }
            Map<String, NamedPreparedStatement> statementMap = new HashMap<String, NamedPreparedStatement>();
            statementMap.put("salesManName", namedPreparedStatement);
            resultSet = SalesCommonUtil.getResultSet(namedPreparedStatement, params);
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(COUNT);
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
     * Builds " where " followed by conditions joined with " and ", each made of a name, the
     * operator, a colon and the key. When type is "column" the attribute's column name is used;
     * otherwise its attribute name is used. Both callers pass "name", so these names must match
     * columns of the derived table a. With operators = and >, two criteria give " where name=:k1
     * and price>:k2". A null or empty list gives an empty string.
     */
    private static String getWhereClause(List<Search> searchList, String type) {
        StringBuilder whereClause = new StringBuilder(100);
        List<String> whereList = new ArrayList<String>(10);
        String searchName = "";
        if (searchList != null) {
            for (Search search : searchList) {
                if ("column".equalsIgnoreCase(type)) {
                    searchName = search.getAttribute().getColumnName();
                } else {
                    searchName = search.getAttribute().getName();
                }
                // the value is bound as a named parameter under the search key
                whereList.add(searchName + search.getOperator() + ":" + search.getKey());
            }
        }

        if (whereList.size() > 0) {
            return whereClause.append(WHERE).append(StringUtils.join(whereList.toArray(), AND))
                    .toString();
        }
        return "";
    }

}
