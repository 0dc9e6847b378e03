package com.rennero.common.rfw.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Writes rows as delimited text: each value in the quote character (none when it is '\u0000'), a quote
 * inside a value doubled, the values joined by the delimiter, each row ended by lineEnd.
 */
public class CSVWriter {

	private static final char NO_QUOTE = '\u0000';

	private final PrintWriter writer;
	private final String delimiter;
	private final char quote;
	private final String lineEnd;
	private TimeZone timeZone = null;

	public CSVWriter(Writer writer, String delimiter, char quote, String lineEnd) {
		this.writer = new PrintWriter(writer);
		this.delimiter = delimiter;
		this.quote = quote;
		this.lineEnd = lineEnd;
	}

	/**
	 * Date-time values (stored in UTC) are written in this time zone.
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = TimeZone.getTimeZone(timeZone);
	}

	/**
	 * Writes the rows of the result set, with the column labels first when header is true.
	 * @param skipFields labels of the columns to leave out (may be null)
	 * @param jasperProp the report's layout properties: a column's title "<label>_TITLE" heads it when given
	 */
	public void writeAll(ResultSet rs, boolean header, Set skipFields, Hashtable jasperProp) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		List<Integer> columns = new ArrayList<Integer>();
		List<String> titles = new ArrayList<String>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i);
			if (skipFields == null || !(skipFields.contains(label) || skipFields.contains(label.toUpperCase()))) {
				columns.add(i);
				Object title = jasperProp == null ? null : jasperProp.get(label + "_TITLE");
				titles.add(title == null ? label : title.toString());
			}
		}
		if (header) {
			writeNext(titles.toArray(new String[0]));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (timeZone != null) {
			format.setTimeZone(timeZone);
		}
		while (rs.next()) {
			String[] row = new String[columns.size()];
			for (int i = 0; i < row.length; i++) {
				Object value = rs.getObject(columns.get(i));
				row[i] = value instanceof Timestamp && timeZone != null ? format.format((Timestamp) value)
						: rs.getString(columns.get(i));
			}
			writeNext(row);
		}
		writer.flush();
	}

	public void writeNext(String[] values) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				line.append(delimiter);
			}
			String value = values[i] == null ? "" : values[i];
			if (quote == NO_QUOTE) {
				line.append(value);
			} else {
				line.append(quote).append(value.replace(String.valueOf(quote), "" + quote + quote)).append(quote);
			}
		}
		writer.write(line.append(lineEnd).toString());
	}

	public void close() throws IOException {
		writer.close();
	}
}
