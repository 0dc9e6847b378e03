/*
 * Maps a resource, a root segment with child segments, onto its tables through one DataAccessor
 * per segment, each created on first use and all sharing one connection. read streams the JSON
 * reply through the serializer row by row and queries each child segment for every root row.
 * create inserts the root row, then the child rows with the root's id. update changes the root row
 * only. close must be called to release the statements the accessors hold.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;

/**
 * Reads and saves a whole resource as its model maps it: the root segment and its child segments.
 */
public class ResourceDataAccessor {

    private static final String EMPTY_OBJECT = ":{}";
    private static final String EMPTY_CONTENT_RANGE = "0-0/0";
    private static final String CONTENT_RANGE = "Content-Range";

    private final Resource resource;
    private final Connection conn;
    private final Map<String, DataAccessor> accessors = new HashMap<>();

    public ResourceDataAccessor(Resource resource, Connection conn) {
        this.resource = resource;
        this.conn = conn;
    }

    /**
     * Writes one page of the resource: {"&lt;resource&gt;":[{...,"&lt;child&gt;":[...]}],&lt;summary&gt;} with the
     * Content-Range header, {"&lt;singular&gt;":{...}} for a read by id, or the NO_RECORDS error when nothing
     * matches. Returns the total number of records.
     */
    public int read(SerializerInterface serializer, List<Search> searchList, String[] fields, String orderBy, int page,
            int limit, boolean isSearchById, String alias, String timeZoneId, APIResponse response)
            throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        Segment rootSegment = resource.getRootSegment();
        DataAccessor rootDA = getDataAccessor(rootSegment);
        String resourceName = StringUtils.isEmpty(alias) ? resource.getId() : alias;
        List<Segment> children = resource.getSegments(fields);
        String[] searchFields = rootSegment.getAttributeNamesToShow(fields);
        int count = 0;
        int totalRecords = 0;
        ResultSet rootRS = null;
        try {
            // rootRS must be scrollable: last() and getRow() give the row count, and beforeFirst()
            // rewinds it before reading.
            rootRS = rootDA.findAll(searchFields, searchList, orderBy, page, limit);
            rootRS.last();
            int rowCount = rootRS.getRow();
            rootRS.beforeFirst();
            // A read by id that finds at most one row is written as a single object under the
            // singular name, e.g. users becomes user; more rows give an array.
            boolean isArray = !isSearchById || rowCount > 1;
            boolean hasRecords = rootRS.next();

            // With no rows and no empty-row setting, the NO_RECORDS error text is written instead
            // of any record, and 0 is returned.
            if (!hasRecords && !resource.getReturnEmptyRow()) {
                serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
                response.setHeader(CONTENT_RANGE, EMPTY_CONTENT_RANGE);
                return 0;
            }
            String name = isArray ? resourceName : Inflector.singularize(resourceName);
            serializer.writeRecordStart(name);
            if (isArray) {
                serializer.writeArrayStart();
                // The total is counted only for arrays, so a single-object read returns 0.
                totalRecords = rootDA.getCount(searchList);
                int startLimit = APIUtils.getStartPosition(page, limit);
                int endCount = Math.min(startLimit + limit, totalRecords);
                // Example: a start position of 20, a limit of 10 and 25 matches give 21-25/25;
                // with no rows the header is 0-0/0.
                response.setHeader(CONTENT_RANGE,
                        hasRecords ? (startLimit + 1) + "-" + endCount + "/" + totalRecords : EMPTY_CONTENT_RANGE);
            } else if (!hasRecords) {
                // A single-object read with no rows writes an empty object, :{}, after the name.
                serializer.writeRaw(EMPTY_OBJECT);
            }
            while (hasRecords) {
                serializer.writeRecord(rootRS, rootSegment, searchFields, timeZoneId, false);
                for (Segment child : children) {
                    readChildSegment(rootSegment, child, rootRS, serializer, timeZoneId);
                }
                count++;
                hasRecords = rootRS.next();
                serializer.writeRecordEnd(name);
            }
            if (isArray) {
                serializer.writeArrayEnd();
                // The page count rounds up: 25 matches with a limit of 10 give 3.
                serializer.writeSummary(count, totalRecords, page, limit,
                        (int) Math.ceil((totalRecords + 0.0) / (limit + 0.0)));
            }
            serializer.writeRecordEnd(name);
        } finally {
            DBUtils.closeResultSet(rootRS);
        }
        return totalRecords;
    }

    private void readChildSegment(Segment parent, Segment child, ResultSet parentRs, SerializerInterface serializer,
            String timeZoneId) throws IOException, SQLException, DataAccessException {
        // This runs one query per parent row; the same SQL text reuses the child accessor's cached
        // statement, and the result set is closed after each row.
        ResultSet childRS = getDataAccessor(child).findAll(parent, parentRs);
        try {
            serializer.writeSegmentStart(child.getName(), child.getHasMany());
            while (childRS.next()) {
                serializer.writeRecord(childRS, child, timeZoneId);
            }
            serializer.writeSegmentEnd(child.getName(), child.getHasMany());
        } finally {
            DBUtils.closeResultSet(childRS);
        }
    }

    /**
     * Inserts the root record, then the records of each child segment found in the data (a list, or one
     * object), each with the id of the root. Returns the id: the root's id attribute, else the generated key.
     */
    @SuppressWarnings("unchecked")
    public String create(RequestData requestData) throws DataAccessException {
        Segment rootSegment = resource.getRootSegment();
        Map<String, Object> data = requestData.getData();
        Object key = getDataAccessor(rootSegment).insert(data);
        String idName = rootSegment.getIdAttributeName();
        Object id = idName == null ? null : data.get(idName);
        // A caller-supplied id wins; otherwise the generated key is used and written back into the
        // data under the id attribute.
        if (id == null && key != null) {
            id = key;
            if (idName != null) {
                data.put(idName, key);
            }
        }
        for (Segment child : resource.getSegments(null)) {
            Object value = data.get(child.getName());
            // A list gives one row per element, a single value one row, and a missing key none.
            List<Object> rows = value instanceof List ? (List<Object>) value : value == null ? List.of() : List.of(value);
            for (Object row : rows) {
                Map<String, Object> childData = (Map<String, Object>) row;
                if (child.getForeignAttributeName() != null) {
                    // Each child row is tied to the root by its foreign attribute, set to the root
                    // id, which is null if neither an id nor a key was found.
                    childData.put(child.getForeignAttributeName(), id);
                }
                getDataAccessor(child).insert(childData);
            }
        }
        return id == null ? null : id.toString();
    }

    /**
     * Updates the root record of the request's id with the attributes in the data.
     */
    public String update(RequestData requestData) throws DataAccessException {
        Object id = requestData.getId();
        // Zero matched rows means no record has that id, reported as INVALID_RECORD_ID;
        // String.valueOf turns a null id into "null".
        if (getDataAccessor(resource.getRootSegment()).update(requestData.getData(), id) == 0) {
            throw new DataAccessException("No " + resource.getId() + " record of id " + id,
                    APIErrorCodes.Errors.INVALID_RECORD_ID, null);
        }
        return String.valueOf(id);
    }

    public void close() {
        for (DataAccessor accessor : accessors.values()) {
            accessor.close();
        }
        accessors.clear();
    }

    private DataAccessor getDataAccessor(Segment segment) {
        // Accessors are keyed by segment name and always created in READ mode, including those
        // used for inserts.
        return accessors.computeIfAbsent(segment.getName(),
                k -> new DataAccessor(segment, conn, RequestData.MODES.READ.toString()));
    }
}
