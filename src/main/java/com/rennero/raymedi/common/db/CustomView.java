package com.rennero.raymedi.common.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The shape of a query's result: its column names and types and its number of rows. A scrollable
 * result set is left before its first row again.
 */
public class CustomView {

	private final String[] columnNames;
	private final int[] columnTypes;
	private int totalRecords = 0;

	public CustomView(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		columnNames = new String[md.getColumnCount()];
		columnTypes = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			// The label is used, so a column alias from the query wins over the column name. JDBC
			// columns count from 1.
			columnNames[i] = md.getColumnLabel(i + 1);
			columnTypes[i] = md.getColumnType(i + 1);
		}
		// Counting walks the whole result set. A forward-only set is left after its last row and
		// cannot be read again.
		while (rs.next()) {
			totalRecords++;
		}
		// Only a scrollable set can be rewound. On a forward-only set beforeFirst would throw.
		if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
			rs.beforeFirst();
		}
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * @return the java.sql.Types of the columns
	 */
	public int[] getColumnTypes() {
		return columnTypes;
	}

	public int getTotalRecords() {
		return totalRecords;
	}
}
