package com.rennero.smart.api.serializer;

import com.rennero.smart.api.metamodel.Segment;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes the reply of a read piece by piece. A list reads writeRecordStart(name), writeArrayStart(), per
 * record writeRecord(...) [writeSegmentStart, child writeRecord..., writeSegmentEnd] writeRecordEnd, then
 * writeArrayEnd(), writeSummary(...) and writeRecordEnd(name); a single record leaves out the array.
 */
public interface SerializerInterface {

    /** Writes text as it is. */
    void writeRaw(String text) throws IOException;

    /** Opens the reply object and names its content. */
    void writeRecordStart(String name) throws IOException;

    /** Closes the record, or the reply object, last opened. */
    void writeRecordEnd(String name) throws IOException;

    /**
     * Follows writeRecordStart and opens the list of the records named there.
     */
    void writeArrayStart() throws IOException;

    void writeArrayEnd() throws IOException;

    /**
     * Writes the given attributes (all columns when fields is null) of the current row, leaving the record
     * open for its child segments unless close is true.
     */
    void writeRecord(ResultSet rs, Segment segment, String[] fields, String timeZoneId, boolean close)
            throws IOException, SQLException;

    /** Writes the current row of a child segment, every column, as a whole record. */
    void writeRecord(ResultSet rs, Segment segment, String timeZoneId) throws IOException, SQLException;

    /**
     * Written after writeArrayEnd, inside the reply object, before its writeRecordEnd.
     */
    void writeSummary(int count, int totalRecords, int page, int limit, int totalPages) throws IOException;

    /**
     * Called while the parent record is open (writeRecord with close false). hasMany gives a JSON
     * array; otherwise a single object, or null when no row is written.
     */
    void writeSegmentStart(String name, boolean hasMany) throws IOException;

    void writeSegmentEnd(String name, boolean hasMany) throws IOException;

    /** Sends what was written. */
    void close() throws IOException;
}
