package com.rennero.ecommerce.util;

import com.rennero.ecommerce.queryGen.QueryGenFactory;
import com.rennero.ecommerce.queryGen.QueryGenInterface;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.metamodel.Search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * Purpose: Used for retrieving the data from database based on given search(where), order by and limit condition for location specific and location
 * non specific scenarios.*
 */
public class AccessDataUtil {

	private static final Logger LOGGER = Logger.getLogger("AccessDataUtil.class");

	private static final String ORDER_BY = " order by ";
	private static final String WHERE = " where ";
	private static final String AND = " and ";
	private static final String COUNT = "count";
	private static final String SELECT = "SELECT ";
	private static final String FROM = " FROM ";
	private static final String ROW_NUMBER = " ROW_NUMBER() ";
	private static final String ROW_NUMBER_MYSQL = " @rownum:=@rownum+1 ";
	private static final String OVER = " OVER ";
	private static final String ROW_NUMBER_ALIAS = " RN ";
	private static final String QUERY_RESULT = " QR ";
	private static final String LESSER_THAN = " < ";
	private static final String GREATER_THAN = " > ";
	private static final String COMMA = ", ";
	private static final String AS = " AS ";
	private static final String L_PARENTHESIS = " (";
	private static final String R_PARENTHESIS = ") ";
	private static final String STAR = " * ";

	private static final String B_ITEM_ID = "b.itemId";
	private static final String B_ITEM_NAME = "b.itemName";
	private static final String B_ITEM_REF = "b.itemReferenceCode";
	private static final String B_ITEM_TIME_STAMP = "b.itemTimeStamp";

	private static final String ITEM_ID = "itemId";
	private static final String ITEM_NAME = "itemName";
	private static final String ITEM_REFERENCE_CODE = "itemReferenceCode";
	private static final String ITEM_TIME_STAMP = "itemTimeStamp";

	private static final String QUERY = "Query : ";
	private final static String ALIAS = " ) a1 ";

	/**
	 * This method is used to get all the items with associated category information in a page.
	 *
	 * @param searchList
	 *            pass the search conditions specified by user
	 * @param orderBy
	 *            pass the column name for sorting
	 * @param page
	 *            pass a page number
	 * @param limit
	 *            pass the page limit count
	 * @param userId
	 *            pass the userId
	 * @param connection
	 *            pass the Connection object
	 * @param selectAll
	 *            is this parameter to fetch all the rows
	 * @param version
	 *            the version of the item views
	 * @return
	 *            result set which contains all items with associated category information
	 * @throws SQLException
	 * @exception SQLException 
	 * 
	 */
	public static ResultSet findAll(List<Search> searchList, String orderBy, int page, int limit, String userId, Connection connection, Boolean selectAll, String version)
		throws SQLException {

		String isLocationSpec = EcommerceUtil.getIsLocationSpec(userId, connection);
		int location = EcommerceUtil.getUserLocation(userId, connection);
		PreparedStatement preparedStatement = null;
		LOGGER.log(Level.INFO, "inside access dat util:::::::" + version);
		QueryGenInterface queryGenInterface = QueryGenFactory.getDBTypeObj(version);
		String query = queryGenInterface.getQuery(isLocationSpec);
		LOGGER.log(Level.INFO, "Query:::::: " + query);

		if ("Y".equals(isLocationSpec)) {
		    query = query + getWhereClause(searchList, selectAll, queryGenInterface) + " and b.locationid= ? " + queryGenInterface.getGroupBy();
		    query =
			limit > 0 ? getOrderAndLimitClause(query, orderBy, page, limit) : SELECT + query;
		    preparedStatement = connection.prepareStatement(query);
		    preparedStatement.setInt(1, location);
		    preparedStatement.setInt(2, location);
		    preparedStatement.setInt(3, location);
		    preparedStatement.setInt(4, location);
		    preparedStatement.setInt(5, location);
		    preparedStatement.setInt(6, location);
		    preparedStatement.setInt(7, location);
		    if (ConnectionUtil.databaseType == 2) {
		        preparedStatement.setInt(8, location);
		    }
		    LOGGER.log(Level.INFO, "Location Specific Query is :::" + QUERY + query);
		} else if ("N".equals(isLocationSpec)) {
		    query = query + getWhereClause(searchList, selectAll, queryGenInterface) + queryGenInterface.getGroupBy();
		    query =
			limit > 0 ? getOrderAndLimitClause(query, orderBy, page, limit) : SELECT + query;
		    LOGGER.log(Level.INFO, QUERY + query);
		    preparedStatement = connection.prepareStatement(query);
		}
		return preparedStatement.executeQuery();
	}

	/**
	 * This method is to find the Product Sets Details
	 * 
	 * @param itemId
	 *            pass the itemCode
	 * @param connection
	 *            pass the Connection object
	 * @return
	 *            list which contains the product sets related to itemCode
	 * 
	 */
	public static List<Map<String, Object>> getItemProdset(String itemId,
		Connection connection) {
	    ResultSet resultSet = null;
	    List<Map<String, Object>> productSets = new ArrayList<Map<String, Object>>();
	    Map<String, Object> productSet = new HashMap<String, Object>();
	    PreparedStatement preparedStatement = null;
	    String query =
			    "select itemCode, prodSetItemCode, configQty from vuEcommerceProductSet where itemCode = ?";
		LOGGER.log(Level.INFO, "Query:::::: " + query);

	    try {
		preparedStatement = connection.prepareStatement(query);
		preparedStatement.setString(1, itemId);
		LOGGER.log(Level.INFO, QUERY + query);
		resultSet = preparedStatement.executeQuery();
		while (resultSet.next()) {
		    LOGGER.log(Level.INFO, resultSet.getString("prodSetItemCode"));
		    productSet.put(ITEM_ID, resultSet.getString("prodSetItemCode"));
		    productSet.put("configQty", resultSet.getString("configQty"));
		    productSets.add(productSet);
		    productSet = new HashMap<String, Object>();
		}

	    } catch (SQLException se) {
		LOGGER.log(Level.SEVERE, "Exception while getting product set", se);
	    } finally {
		try {
		    if (resultSet != null)
			resultSet.close();
		    if (preparedStatement != null)
			preparedStatement.close();
		} catch (SQLException se) {
		    LOGGER.log(Level.SEVERE, "Exception while closing resultset");
		}
	    }

	    return productSets;

	}

	/**
	 * This method is used to get the count of items with associated category information .
	 *
	 * @param searchList
	 *            pass the search conditions specified by user
	 * @param userId
	 *            pass the userId
	 * @param connection
	 *            pass the Connection object
	 * @param selectAll
	 *            is this parameter to fetch all the rows
	 * @param version
	 *            the version of the item views
	 * @return
	 *            returns the total number of items with associated category information .
	 * @throws SQLException
	 * @exception SQLException 
	 * 
	 */
	public static int getCount(List<Search> searchList, String userId, Connection connection, Boolean selectAll, String version)
		throws SQLException {
		String query = null;

		String isLocationSpec = EcommerceUtil.getIsLocationSpec(userId, connection);

		QueryGenInterface queryGenInterface = QueryGenFactory.getDBTypeObj(version);
		PreparedStatement preparedStatement = null;

		if ("Y".equals(isLocationSpec)) {
		    query = queryGenInterface.getCountQuery(isLocationSpec) + getWhereClause(searchList, selectAll, queryGenInterface) + " and b.locationid= ? " + ALIAS;
			LOGGER.log(Level.INFO, QUERY + query);
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setInt(1, EcommerceUtil.getUserLocation(userId, connection));
		} else if ("N".equals(isLocationSpec)) {
		    query = queryGenInterface.getCountQuery(isLocationSpec) + getWhereClause(searchList, selectAll, queryGenInterface) + queryGenInterface.getGroupBy() + ALIAS;
			LOGGER.log(Level.INFO, QUERY + query);
			preparedStatement = connection.prepareStatement(query);
		}
		ResultSet resultSet = null;
		try {
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				return resultSet.getInt(COUNT);
			}
		} finally {
			if (resultSet != null)
				resultSet.close();
			if (preparedStatement != null)
				preparedStatement.close();
		}
		return 0;
	}

	/**
	 * This method is used to prepare Where Clause of the Query
	 *
	 * @param searchList
	 *            pass the search conditions specified by user
	 * @param selectAll
	 *            fetch all the data
	 * @param queryGenInterface 
	 *           the query generator in use
	 * @return
	 *            Where Clause String
	 * 
	 */
	private static String getWhereClause(List<Search> searchList, Boolean selectAll, QueryGenInterface queryGenInterface) {

		StringBuilder whereClause = new StringBuilder(100);
		List<String> whereList = new ArrayList<String>(10);
		Boolean appliesOnlineNo = false;
		Boolean appliesOnlineYes = false;

		String tableAlias = "b.";

		if (searchList == null || searchList.isEmpty()) {
			if (!selectAll) {
				whereList.add(tableAlias + "appliesOnline = 1");
				return whereClause.append(WHERE).append(StringUtils.join(whereList.toArray(), AND)).toString();

			} else {
				return whereClause.toString();
			}
		}

		for (Search search : searchList) {
			// quotes (and backslashes on MySQL) are escaped so the value stays inside the SQL literal
			String value = "'" + ConnectionUtil.getEscapeString(String.valueOf(search.getValue())) + "'";

			whereList.add(tableAlias + search.getColumnName() + search.getOperator() + value);

			if ("appliesOnline".equalsIgnoreCase(search.getColumnName().toString())) {
				if ("0".equalsIgnoreCase(search.getValue().toString())) {
					appliesOnlineNo = true;

				} else if ("1".equalsIgnoreCase(search.getValue().toString())) {
					appliesOnlineYes = true;
				}
			}
		}

		LOGGER.log(Level.INFO, selectAll + " " + appliesOnlineNo + " " + appliesOnlineYes);

		if (!selectAll && !appliesOnlineNo && !appliesOnlineYes) {
			whereList.add(tableAlias + "appliesOnline = 1");
		}
		return whereClause.append(WHERE).append(StringUtils.join(whereList.toArray(), AND)).toString();
	}

	/**
	 * This method is used to prepare Order by For the Query
	 *
	 * @param orderBy
	 *            pass the column name for sorting
	 * @return
	 *            Order by Information for the Given Column
	 * 
	 */
	private static String getOrderBy(String orderBy) {
		if (orderBy == null) {
			return B_ITEM_ID;
		}
		orderBy = orderBy.replace(ITEM_ID, B_ITEM_ID);
		orderBy = orderBy.replace(ITEM_NAME, B_ITEM_NAME);
		orderBy = orderBy.replace(ITEM_REFERENCE_CODE, B_ITEM_REF);
		orderBy = orderBy.replace(ITEM_TIME_STAMP, B_ITEM_TIME_STAMP);
		if (!orderBy.matches("\\s*[\\w.]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w.]+(\\s+(?i:asc|desc))?)*\\s*")) {
			return B_ITEM_ID;
		}
		return orderBy;
	}

	/**
	 * This method is used to prepare Order by and Limit information for the Query
	 *
	 * @param orderBy
	 *            pass the column name for sorting
	 * @param page
	 *            pass a page number
	 * @param limit
	 *            pass the page limit count
	 * @return
	 *            Order by and Limit Information for the Given Column
	 * 
	 */
	private static String getOrderAndLimitClause(String query, String orderBy, int page, int limit) {
		StringBuilder retQuery = new StringBuilder(100);
		int startPosition = getStartPosition(page, limit);
		int endPosition = startPosition + limit + 1;

		if(ConnectionUtil.databaseType == 0) {
			retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT)
									.append(ROW_NUMBER_MYSQL).append(AS).append(ROW_NUMBER_ALIAS).append(COMMA).append("t.*").append(FROM).append(L_PARENTHESIS).append(SELECT);
		} else {
			retQuery.append(SELECT).append(STAR).append(FROM).append(L_PARENTHESIS).append(SELECT)
			.append(ROW_NUMBER).append(OVER).append(L_PARENTHESIS).append(ORDER_BY).append(getOrderBy(orderBy)).append(R_PARENTHESIS)
			.append(AS).append(ROW_NUMBER_ALIAS).append(COMMA);
		}
		
		String qry = query.replaceFirst(SELECT, "");
		if (ConnectionUtil.databaseType == 0) {
			qry = qry + ORDER_BY + getOrderBy(orderBy) + ") t, (SELECT @rownum:=0) r";
		}

		retQuery.append(qry).append(R_PARENTHESIS).append(QUERY_RESULT).append(WHERE).append(ROW_NUMBER_ALIAS).append(GREATER_THAN)
				.append(startPosition).append(AND).append(ROW_NUMBER_ALIAS).append(LESSER_THAN).append(endPosition)
				.append(ORDER_BY).append(ROW_NUMBER_ALIAS);
		return retQuery.toString();

	}

	/**
	 * This method is to get start Position based on the Page number & limit of the page
	 *
	 * @param page
	 * @param limit
	 * @return
	 * 
	 */
	private static int getStartPosition(int page, int limit) {
		return (page < 2) ? 0 : (page - 1) * limit;
	}

}
