/*
 * Serializes a layout resource: one page of root rows from the resource's root segment, each
 * followed by its requested child segments, with Content-Range and summary data when the result is
 * a list. read drives the flow, pulling root rows through a cached DataAccessor and, for each row,
 * calling readChildSegment for every requested child. The layoutFields child is read through
 * hand-written SQL whose prepared statements are kept in statementMap by segment name, while other
 * children go through their own DataAccessor. Both caches share one Connection, and close should
 * be called after read to release the accessors.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.DataAccessor;
import com.rennero.smart.api.db.NamedPreparedStatement;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;

public class LayoutDataAccessor {

    /**
     * Written raw after the record name when a single-record read finds no row but the resource
     * asks for an empty row.
     */
    private static final String EMPTY_OBJECT = ":{}";
    /**
     * Content-Range value sent when no rows match.
     */
    private static final String EMPTY_CONTENT_RANGE = "0-0/0";
    private final transient Resource resource;
    private final transient Connection conn;
    /**
     * DataAccessors keyed by segment name and mode, so each segment's accessor is built once per
     * instance and reused across root rows.
     */
    private final transient Map<String, DataAccessor> daCache;
    private static final String CONTENT_RANGE = "Content-Range";
    private static final String HYPHEN = "-";
    private static final String FORWARD_SLASH = "/";
    private static final String LAYOUT_FIELDS = "layoutFields";
    private static final String REGISTER_ID = "registerId";
    private static final String ID = "id";
    private static final String LAYOUT_ID = "layoutId";
    /**
     * Prepared layoutFields statements keyed by segment name, filled lazily by findAll.
     */
    private Map<String, NamedPreparedStatement> statementMap = new HashMap<String, NamedPreparedStatement>();
    /**
     * When non-null, layoutFields rows are read with the register-aware query instead of the plain
     * one.
     */
    private String registerId;
    /**
     * When true, every child segment read first runs UPDATE_LAYOOUT_POSITION on the connection.
     */
    private boolean discountApplicable;
    /**
     * Reads a layout's fields with the register row joined in. The derived table b counts the
     * layout's active fields for the register as cnt. When
     * VIEW_LAYOUT_FIELDS.isLivestockApplicable or config_value is 1 and the layout id is 1,
     * widthRatio becomes 1.0/cnt, so with 4 active fields each gets 0.25; otherwise the stored
     * WIDTH_RATIO is kept.
     */
    private static final String LAYOUT_SEGMENT_REG_QUERY = "select VIEW_LAYOUT_FIELDS.ID as id,LAYOUT_ID as layoutId,GROUP_ID as groupId,"
            + "VIEW_LAYOUT_FIELDS.NAME as name,FIELD as field,FIELDTYPE as fieldType,case when ((VIEW_LAYOUT_FIELDS.isLivestockApplicable = 1 or config_value = 1) and LAYOUT_ID = 1) then 1.0/cnt else WIDTH_RATIO end width"
            + "Ratio,POSITION as position,GROUP_ID as groupId, VIEW_LAYOUT_FIELDS.SYNC_TS as syncTS,IS_SEGMENT as isSegment,COLUMN_NAME as columnName, VIEW_LAYOUT_FIELDS.STATUS status FROM"
            + " VIEW_LAYOUT_FIELDS left join vw_Registers on vw_Registers.id =:registerId inner join (select count(*) cnt from VIEW_LAYOUT_FIELDS where register_id =:registerId and LAYOUT_ID = :layoutId and VIEW_LAYOUT_FIELDS.STATUS = 'A') b on 1=1 where LAYOUT_ID = :layoutId and register_id = :registerId ";
    /**
     * Register-free variant that returns a layout's fields with their stored width ratios,
     * filtered only by layout id.
     */
    private static final String LAYOUT_SEGMENT_QUERY = "select LAYOUT_FIELDS.ID as id,LAYOUT_ID as layoutId,GROUP_ID as groupId,LAYOUT_FIELDS.NAME as name,"
            + "FIELD as field,FIELDTYPE as fieldType,LAYOUT_FIELDS.WIDTH_RATIO as widthRatio,POSITION as position,GROUP_ID as groupId, LAYOUT_FIELDS.SYNC_TS as syncTS,"
            + "IS_SEGMENT as isSegment,COLUMN_NAME as columnName, STATUS as status FROM LAYOUT_FIELDS where LAYOUT_ID = :layoutId ";
    /**
     * Sets fixed positions on a fixed set of layout_fields rows and marks them active; it runs
     * only when discountApplicable is true.
     */
    private static final String UPDATE_LAYOOUT_POSITION = "UPDATE layout_fields SET    POSITION = CASE id WHEN 12 THEN 4 WHEN 13 THEN 6 WHEN 14 THEN 5 WHEN 19 THEN 3 END,"
            + "STATUS = 'A' WHERE  id IN (12, 13, 14, 19)";
    /**
     * Its result, read as an int by SalesCommonUtil.getId, decides whether
     * UPDATE_PHARMACY_STATUS_QUERY runs.
     */
    private static final String GET_VERTICAL_ID_QUERY = "select MTM_TYPE_CODE from MED_TYPE_MASTER where MTM_TYPE_ACTIVE = 'Y'";
    private static final String UPDATE_PHARMACY_STATUS_QUERY = "UPDATE layout_fields SET STATUS = 'A'"
            + "WHERE id IN (31, 32)";
    private static final Logger LOGGER = Logger.getLogger("LayoutDataAccessor.class");

    /**
     * The data-accessor cache is sized to the resource's segment count plus one. Because discount
     * is unboxed into a boolean field, a null value throws NullPointerException.
     */
    public LayoutDataAccessor(Resource resource, Connection conn, String registerId, Boolean discount) {
        this.resource = resource;
        this.conn = conn;
        this.daCache = new HashMap<String, DataAccessor>(resource.getSegments().size() + 1);
        this.registerId = registerId;
        this.discountApplicable = discount;

    }

    /**
     * Streams matching root rows and their children to the serializer and returns the total record
     * count, which stays 0 unless the result is written as an array. Output is an array unless
     * isSearchById is set and at most one row came back. A single result is named with the
     * singularized resource name or alias.
     */
    public int read(SerializerInterface serializer, List<Search> searchList, final String[] fields, final String orderBy, final int page,
            final int limit, final boolean isSearchById, final String alias, final String timeZoneId, APIResponse response) throws IOException,
            SQLException, DataAccessException, ModelDefinitionException {
        ResultSet rootRS = null;
        Segment rootSegment = resource.getRootSegment();
        DataAccessor rootDA = getDataAccessor(rootSegment, RequestData.MODES.READ);
        String resourceName = StringUtils.isEmpty(alias) ? resource.getId() : alias;
        boolean isReturnEmptyRow = resource.getReturnEmptyRow();
        int count = 0;
        int totalPages = 0;
        int totalRecords = 0;
        List<Segment> children = resource.getSegments(fields);
        String[] searchFields = resource.getRootSegment().getAttributeNamesToShow(fields);
        try {
            rootRS = rootDA.findAll(searchFields, searchList, orderBy, page, limit);
            // Moving to the last row and reading its number counts the fetched rows, giving 0 when
            // empty. beforeFirst then resets the cursor so the first next() lands on row one,
            // which requires a scrollable result set.
            rootRS.last();
            int rowCount = rootRS.getRow();
            rootRS.beforeFirst();
            boolean isArray = !isSearchById || ((isSearchById) && (rowCount > 1));
            boolean hasRecords = rootRS.next();

            // With no rows, the NO_RECORDS code is written instead of a record unless the resource
            // asks for an empty row.
            if (!hasRecords && !isReturnEmptyRow) {
                serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
                response.setHeader(CONTENT_RANGE, EMPTY_CONTENT_RANGE);
            } else {
                String name = (isArray ? resourceName : Inflector.singularize(resourceName));
                serializer.writeRecordStart(name);
                if (isArray) {
                    serializer.writeArrayStart();
                    // The total comes from a separate count query over the same search criteria,
                    // not from the fetched page.
                    totalRecords = rootDA.getCount(searchList);
                    totalPages = getTotalPages(totalRecords, limit);
                    int startLimit = APIUtils.getStartPosition(page, limit);
                    // endCount is capped at totalRecords. With startLimit 20, limit 10 and 25
                    // records it is 25, giving the header 21-25/25.
                    int endCount = (startLimit + limit) > totalRecords ? totalRecords : startLimit + limit;
                    if (hasRecords) {
                        response.setHeader(CONTENT_RANGE, (startLimit + 1) + HYPHEN + endCount + FORWARD_SLASH + totalRecords);
                    } else {
                        response.setHeader(CONTENT_RANGE, EMPTY_CONTENT_RANGE);
                    }
                } else if (!hasRecords) {
                    serializer.writeRaw(EMPTY_OBJECT);
                }
                // Each root row is written and its child segments are read from that row's values
                // before the cursor advances.
                while (hasRecords) {
                    serializer.writeRecord(rootRS, resource.getRootSegment(), searchFields, timeZoneId, false);
                    readChildSegments(resource.getRootSegment(), children, rootRS, serializer, timeZoneId);
                    count++;
                    hasRecords = rootRS.next();
                    serializer.writeRecordEnd(name);
                }

                if (isArray) {
                    serializer.writeArrayEnd();
                    serializer.writeSummary(count, totalRecords, page, limit, totalPages);
                }
                serializer.writeRecordEnd(name);
            }
        } catch (SQLException se) {
            throw new DataAccessException("Error occurred while trying to read data", se);
        } finally {
            DBUtils.closeResultSet(rootRS);
        }
        return totalRecords;
    }

    /**
     * Reads every requested child segment for the current parent row, in list order.
     */
    private void readChildSegments(Segment parent, List<Segment> children, ResultSet rootRS, SerializerInterface serializer,
            final String timeZoneId) throws IOException, SQLException, DataAccessException {
        for (Segment child : children) {
            readChildSegment(parent, child, rootRS, serializer, timeZoneId);
        }
    }

    /**
     * Writes one child segment for the parent row at parentRs's current position. The discount and
     * status updates run before the query, so they execute once per child per root row and the
     * following select sees their effect.
     */
    private void readChildSegment(Segment parent, Segment child, ResultSet parentRs, SerializerInterface serializer,
            final String timeZoneId) throws IOException, SQLException, DataAccessException {
        ResultSet childRS = null;
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            DataAccessor childDA = getDataAccessor(child, RequestData.MODES.READ);
            serializer.writeSegmentStart(child.getName(), child.getHasMany());
            if (discountApplicable) {
                SalesCommonUtil.executeUpdate(conn, UPDATE_LAYOOUT_POSITION);
            }
            if (getVerticalId()) {
                SalesCommonUtil.executeUpdate(conn, UPDATE_PHARMACY_STATUS_QUERY);
            }
            // layoutFields uses its own queries, bound with the parent row's id as layoutId; other
            // children are found through their DataAccessor from the parent row.
            if (LAYOUT_FIELDS.equals(child.getName())) {
                params.put(LAYOUT_ID, parentRs.getInt(ID));
                if (registerId != null) {
                    params.put(REGISTER_ID, registerId);
                    childRS = findAll(child, LAYOUT_SEGMENT_REG_QUERY, params);
                } else {
                    childRS = findAll(child, LAYOUT_SEGMENT_QUERY, params);
                }
            } else {
                childRS = childDA.findAll(parent, parentRs);
            }
            boolean hasRecords = childRS.next();
            if (hasRecords) {
                while (hasRecords) {
                    serializer.writeRecord(childRS, child, timeZoneId);
                    hasRecords = childRS.next();
                }
            }
            serializer.writeSegmentEnd(child.getName(), child.getHasMany());
        } finally {
            DBUtils.closeResultSet(childRS);
        }
    }
    
    // Statements are prepared once per segment name and reused for later calls
    public ResultSet findAll(Segment segment, String selectQuery, Map<String, Object> searchKeys) throws DataAccessException {
        try {
            NamedPreparedStatement stmt = null;
            // The statement is keyed only by segment name, so once it is cached, later calls reuse
            // it and ignore the selectQuery argument. Within one instance registerId is fixed, so
            // the same query is chosen each time.
            if (statementMap.get(segment.getName()) == null) {
                stmt = new NamedPreparedStatement(conn, selectQuery);
                statementMap.put(segment.getName(), stmt);
            }
            return SalesCommonUtil.getResultSet(statementMap.get(segment.getName()), searchKeys);
        } catch (SQLException sx) {
            throw new DataAccessException("Exception occurred while executing find all (child) query", DBUtils.getAPIErrorCode(sx), sx);
        }

    }
    /**
     * Returns the cached accessor for the segment and mode, creating it on first use, and fails
     * first if there is no connection.
     */
    private DataAccessor getDataAccessor(Segment segment, RequestData.MODES mode) throws DataAccessException {
        checkConnection();
        String cacheKey = DBUtils.getCacheKey(segment.getName(), mode.toString());
        DataAccessor retDA = daCache.get(cacheKey);
        if (retDA == null) {
            retDA = new DataAccessor(segment, conn, mode.toString());
            daCache.put(cacheKey, retDA);
        }
        return retDA;
    }

    /**
     * Returns true only when the vertical-id query yields exactly 1; the value is logged on every
     * call.
     */
    private boolean getVerticalId() {
        int vid = 0;
        vid = SalesCommonUtil.getId(conn, GET_VERTICAL_ID_QUERY);

        LOGGER.log(Level.INFO, "Value ::::::::::::::::" + vid);
        if (vid == 1) {
            return true;
        }
        return false;
    }

    private void checkConnection() throws DataAccessException {
        if (conn == null) {
            throw new DataAccessException("Null connection found while trying to get a data accessor");
        }
    }

    /**
     * Rounds up: 25 records with limit 10 gives 2.5, so 3 pages. With limit 0 the double division
     * gives Infinity, which casts to Integer.MAX_VALUE, or NaN, which casts to 0 when totalRecords
     * is also 0.
     */
    private int getTotalPages(final int totalRecords, final int limit) {
        double totalPages = (totalRecords + 0.0) / (limit + 0.0);
        return (int) Math.ceil(totalPages);
    }

    /**
     * Closes each cached DataAccessor.
     */
    public void close() {
        for (Map.Entry<String, DataAccessor> daMap : daCache.entrySet()) {
            daMap.getValue().close();
        }
    }

     /**
      * Returns the live map itself, so changes made by the caller affect later findAll calls.
      */
     public Map<String, NamedPreparedStatement> getStatementMap() {
        return statementMap;
    }
     private void close(Map<String, NamedPreparedStatement> statementMap) {
        for (Map.Entry<String, NamedPreparedStatement> stmtMap : statementMap.entrySet()) {
            DBUtils.closeStatement(stmtMap.getValue());
        }
    }
}
