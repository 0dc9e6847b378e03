/*
 * Builds the JSON of a read in a buffer from a sequence of start and end calls, and writes it to
 * the servlet response only on close. A stack of one-element flags, one per open array or child
 * segment, records whether that container already holds an element, so every element after the
 * first is preceded by a comma. nameOpen marks a record name just written, whose value comes next.
 * recordHasContent tells whether the current record needs a comma before a child segment. reset
 * empties the buffer and the stack so that an error can replace the partial reply.
 */
package com.rennero.smart.api.serializer;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.rennero.smart.api.metamodel.Segment;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

/**
 * The JSON writer of the Smart API. It keeps the reply until close(), so that an error met on the way can
 * still be sent instead. Numbers and booleans are written as such, date-times as "yyyy-MM-dd HH:mm:ss" in
 * the given time zone, everything else as text.
 */
public class JSONSerializer implements SerializerInterface {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final HttpServletResponse response;
    private final StringBuilder out = new StringBuilder(1024);
    /** One entry per open array or child segment: whether an element was written in it. */
    private final Deque<boolean[]> containers = new ArrayDeque<>();
    /**
     * True between writeRecordStart and the next element or raw text; the next record is then
     * written as the value of that name.
     */
    private boolean nameOpen;
    /**
     * Whether the record last opened by writeRecord has a member, so writeSegmentStart knows to
     * put a comma first.
     */
    private boolean recordHasContent;
    private boolean closed;

    public JSONSerializer(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void writeRaw(String text) {
        nameOpen = false;
        out.append(text);
    }

    @Override
    public void writeRecordStart(String name) {
        out.append('{').append(quote(name));
        nameOpen = true;
    }

    @Override
    public void writeRecordEnd(String name) {
        out.append('}');
    }

    @Override
    public void writeArrayStart() {
        // The colon makes the array the value of the name from writeRecordStart, e.g. {"data":[ .
        out.append(":[");
        nameOpen = false;
        containers.push(new boolean[1]);
    }

    @Override
    public void writeArrayEnd() {
        out.append(']');
        containers.pop();
    }

    @Override
    public void writeRecord(ResultSet rs, Segment segment, String[] fields, String timeZoneId, boolean close)
            throws SQLException {
        startElement();
        out.append('{');
        // Without fields, every column is written under its label. With fields, each name must be
        // a column label of the result set, because getObject reads it by that name.
        String[] names = fields == null ? getColumnLabels(rs) : fields;
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(quote(names[i])).append(':').append(value(rs.getObject(names[i]), timeZoneId));
        }
        recordHasContent = names.length > 0;
        // With close false, the record stays open so child segments can still be written into it;
        // a later '}' must close it.
        if (close) {
            out.append('}');
        }
    }

    @Override
    public void writeRecord(ResultSet rs, Segment segment, String timeZoneId) throws SQLException {
        // A nested record overwrites recordHasContent; restoring it keeps the parent's comma state
        // for its next child segment.
        boolean parentHasContent = recordHasContent;
        writeRecord(rs, segment, null, timeZoneId, true);
        recordHasContent = parentHasContent;
    }

    @Override
    public void writeSummary(int count, int totalRecords, int page, int limit, int totalPages) {
        out.append(",\"count\":").append(count).append(",\"totalRecords\":").append(totalRecords)
                .append(",\"page\":").append(page).append(",\"limit\":").append(limit)
                .append(",\"totalPages\":").append(totalPages);
    }

    @Override
    public void writeSegmentStart(String name, boolean hasMany) {
        if (recordHasContent) {
            out.append(',');
        }
        recordHasContent = true;
        out.append(quote(name)).append(':');
        if (hasMany) {
            out.append('[');
        }
        containers.push(new boolean[1]);
    }

    @Override
    public void writeSegmentEnd(String name, boolean hasMany) {
        // A single (non-hasMany) child with no record becomes null, e.g. "address":null, while an
        // empty list stays [].
        boolean written = containers.pop()[0];
        if (hasMany) {
            out.append(']');
        } else if (!written) {
            out.append("null");
        }
    }

    /**
     * Sends what was written as application/json, once.
     */
    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            // An empty buffer, as after reset, sets no content type and writes nothing.
            if (out.length() > 0) {
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(out.toString());
            }
        }
    }

    /**
     * Drops what was written so far (the reply becomes an error).
     */
    public void reset() {
        out.setLength(0);
        containers.clear();
        nameOpen = false;
    }

    public boolean isClosed() {
        return closed;
    }

    private void startElement() {
        if (nameOpen) {
            // This is the first value after a record name, so the colon joins them and no comma is
            // needed.
            out.append(':');
            nameOpen = false;
        } else if (!containers.isEmpty()) {
            boolean[] written = containers.peek();
            if (written[0]) {
                out.append(',');
            }
            written[0] = true;
        }
    }

    private static String[] getColumnLabels(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        String[] labels = new String[metaData.getColumnCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = metaData.getColumnLabel(i + 1);
        }
        return labels;
    }

    private static String value(Object value, String timeZoneId) {
        if (value == null) {
            return "null";
        }
        if (value instanceof java.math.BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
            return ((java.math.BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Timestamp) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
            // Without a zone id the JVM default zone is used; an unknown id gives GMT.
            if (timeZoneId != null) {
                format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            }
            return quote(format.format(value));
        }
        return quote(value.toString());
    }

    private static String quote(String text) {
        // JsonStringEncoder escapes quotes, backslashes and control characters; the surrounding
        // quotes are added here.
        return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(text)) + '"';
    }
}
