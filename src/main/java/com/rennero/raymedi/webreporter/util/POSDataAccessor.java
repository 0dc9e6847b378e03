package com.rennero.raymedi.webreporter.util;

import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.Order;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.util.APIUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the rows of a handler's own query as a Smart API read does: the searches, the order and the page
 * apply to the query's column names, which are the attribute names of the resource.
 */
public class POSDataAccessor {

	private static final Logger LOGGER = Logger.getLogger("POSDataAccessor.class");
	/**
	 * Plain SQL identifiers only. Order and id column names are checked against it because they
	 * are spliced into the query text, not bound.
	 */
	private static final String NAME = "[A-Za-z_][A-Za-z0-9_]*";

	/**
	 * One page of the rows of the query that match the searches, ordered by orderBy (names, then asc or
	 * desc) or else by the id column; limit 0 reads them all.
	 */
	public static ResultSet findAll(List<Search> searchList, String orderBy, int page, int limit, String idField,
			String dataQuery, Connection connection) throws SQLException {
		// The handler's query becomes a derived table, so where and order by can use its output
		// column names.
		StringBuilder query = new StringBuilder("select * from (").append(dataQuery).append(") a")
				.append(getWhereClause(searchList)).append(" order by ");
		if (orderBy == null || orderBy.trim().isEmpty()) {
			// Paging needs a fixed order, so the id column is the default.
			query.append(checkName(idField));
		} else {
			Order order = Order.getOrder(orderBy);
			List<String> columns = new ArrayList<String>();
			for (String field : order.getFields()) {
				// The single direction from order.getOrderType() applies to every field.
				columns.add(checkName(field) + " " + order.getOrderType());
			}
			query.append(String.join(", ", columns));
		}
		if (limit > 0) {
			// MySQL-style "limit offset, count"; APIUtils derives the offset from page and limit.
			query.append(" limit ").append(APIUtils.getStartPosition(page, limit)).append(", ").append(limit);
		}
		LOGGER.log(Level.FINE, query.toString());
		// The caller owns the returned result set and must close it. The statement is not closed
		// here.
		return DBUtils.executeQuery(new NamedPreparedStatement(connection, query.toString()), searchList);
	}

	/**
	 * The number of rows of the query that match the searches.
	 */
	public static int getCount(List<Search> searchList, String dataQuery, Connection connection) throws SQLException {
		NamedPreparedStatement statement = new NamedPreparedStatement(connection,
				"select count(*) from (" + dataQuery + ") a" + getWhereClause(searchList));
		ResultSet resultSet = null;
		try {
			resultSet = DBUtils.executeQuery(statement, searchList);
			// An empty result gives 0 rather than an exception.
			return resultSet.next() ? resultSet.getInt(1) : 0;
		} finally {
			DBUtils.closeResultSet(resultSet);
			DBUtils.closeStatement(statement);
		}
	}

	/**
	 * The searches as (AND terms) AND (OR terms), each value bound to the search's key.
	 */
	private static String getWhereClause(List<Search> searchList) {
		List<String> andTerms = new ArrayList<String>();
		List<String> orTerms = new ArrayList<String>();
		if (searchList != null) {
			for (Search search : searchList) {
				// Each value goes in as the named parameter :key, which DBUtils.executeQuery binds
				// from the same search list.
				String term = search.getAttribute().getName() + " " + search.getOperator().trim() + " :" + search.getKey();
				("OR".equals(search.getAndOrOperator()) ? orTerms : andTerms).add(term);
			}
		}
		// The OR searches form one parenthesised term, so they cannot loosen the AND terms: a and
		// b and (c OR d).
		if (!orTerms.isEmpty()) {
			andTerms.add("(" + String.join(" OR ", orTerms) + ")");
		}
		// A null or empty list gives no where clause at all.
		return andTerms.isEmpty() ? "" : " where " + String.join(" and ", andTerms);
	}

	private static String checkName(String name) throws SQLException {
		if (name == null || !name.matches(NAME)) {
			throw new SQLException("Invalid column name : " + name);
		}
		return name;
	}
}
