/*
 * Streams a resource's root rows and their child segments through a serializer, writing paging
 * headers and a summary when the output is a list. read queries the root segment; for each root
 * row, while the cursor is still on that row, readChildSegment loads every requested child
 * segment. The orderItems child uses a fixed query on vuSalesOrderDtlBatch keyed by that row's
 * orderPk and onlineReferenceNo, while other children go through DataAccessor. Prepared statements
 * for the fixed query are cached in statementMap by segment name and reused across rows.
 */
package com.rennero.ecommerce.handler;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;

public class SalesOrderReadBatch {

    private static final Logger LOGGER = Logger.getLogger("SalesOrderReadBatch.class");

    /**
     * Written after the record start when a single object is requested, no row matched and empty
     * rows are allowed.
     */
    private static final String EMPTY_OBJECT = ":{}";

    /**
     * Content-Range value for an empty result, sent both with the NO_RECORDS body and with an
     * empty array.
     */
    private static final String EMPTY_CONTENT_RANGE = "0-0/0";

    private final transient Resource resource;

    private final transient Connection conn;

    private static final String CONTENT_RANGE = "Content-Range";

    private static final String HYPHEN = "-";

    private static final String FORWARD_SLASH = "/";

    private static final String READ = "read";

    private static final String ORDER_ITEMS = "orderItems";
    
    private static final String ORDER_PK = "orderPk";
    
    private static final String ONLINE_REF_NO = "onlineReferenceNo";
    
    private static final String ID = "id";

    /**
     * Keyed by segment name. Once a statement is stored for a name, later findAll calls for that
     * name reuse it and ignore their selectQuery argument.
     */
    private Map<String, NamedPreparedStatement> statementMap = new HashMap<>();

    /**
     * The named parameters :orderPk and :id are bound from the parent row's orderPk and
     * onlineReferenceNo columns.
     */
    private static final String ORDER_DLT_WITH_BATCH = "select rowNo,ID,itemId,itemName,Item_Reference_code as itemReferenceCode,salePrice,quantity,suppliedQuantity as suppliedQty,itemAmount,iBarU,taxPerc as taxPercentage,discountPercentage,itemRemarks,itemMarketPrice,freeQty,orderPK,batchId FROM vuSalesOrderDtlBatch where orderPK = :orderPk and ID =:id ";

    public SalesOrderReadBatch(Resource resource, Connection conn) {
        this.resource = resource;
        this.conn = conn;
    }

    /**
     * Returns totalRecords, which is computed only for list output, so single-object and
     * NO_RECORDS responses return 0. SQL errors from the root query are rethrown as
     * DataAccessException, and the root result set is closed in finally.
     */
    public int read(SerializerInterface serializer, List<Search> searchList, String[] fields, String orderBy, int page,
            int limit, boolean isSearchById, String alias, String timeZoneId, APIResponse response) throws IOException,
            SQLException, DataAccessException, ModelDefinitionException {
        ResultSet rootRS = null;

        Segment rootSegment = this.resource.getRootSegment();
        DataAccessor rootDA = new DataAccessor(rootSegment, this.conn, READ);
        // A null or empty alias falls back to the resource id as the record name.
        String resourceName = StringUtils.isEmpty(alias) ? this.resource.getId() : alias;
        boolean isReturnEmptyRow = this.resource.getReturnEmptyRow();

        int count = 0;
        int totalPages = 0;
        int totalRecords = 0;

        // The segments selected by fields; each one is read, in this order, for every root row.
        List<Segment> children = this.resource.getSegments(fields);

        String[] searchFields = this.resource.getRootSegment().getAttributeNamesToShow(fields);

        try {
            rootRS = rootDA.findAll(searchFields, searchList, orderBy, page, limit);
            int rowCount = rootDA.getCount(searchList);

            // Output is an array unless the request searched by id and at most one row matched.
            // For example, searchById with rowCount 1 writes one object under the singularized
            // name, while rowCount 3 writes an array.
            boolean isArray = !isSearchById || (isSearchById && rowCount > 1);

            boolean hasRecords = rootRS.next();

            // With no rows and empty rows not allowed, only the NO_RECORDS text and an empty
            // Content-Range are written, with no record start or end.
            if (!hasRecords && !isReturnEmptyRow) {
                serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
                response.setHeader(CONTENT_RANGE, EMPTY_CONTENT_RANGE);
            } else {
                String name = isArray ? resourceName : Inflector.singularize(resourceName);
                serializer.writeRecordStart(name);

                if (isArray) {
                    serializer.writeArrayStart();

                    // Runs the same count query as rowCount a second time.
                    totalRecords = rootDA.getCount(searchList);
                    totalPages = getTotalPages(totalRecords, limit);
                    int startLimit = APIUtils.getStartPosition(page, limit);
                    // endCount is clamped to the total. For example, startLimit 20, limit 10 and
                    // totalRecords 25 give endCount 25 and a Content-Range of "21-25/25".
                    int endCount = ((startLimit + limit) > totalRecords) ? totalRecords : (startLimit + limit);
                    if (hasRecords) {
                        response.setHeader(CONTENT_RANGE,
                                (startLimit + 1) + HYPHEN + endCount + FORWARD_SLASH + totalRecords);
                    } else {
                        response.setHeader(CONTENT_RANGE, EMPTY_CONTENT_RANGE);
                    }
                } else if (!hasRecords) {
                    // Single-object mode with no matching row writes an empty object instead of a
                    // record.
                    serializer.writeRaw(EMPTY_OBJECT);
                }

                // Child segments must be read before rootRS.next(), because readChildSegment takes
                // its join values from the root row the cursor is on.
                while (hasRecords) {
                    serializer.writeRecord(rootRS, this.resource.getRootSegment(), searchFields, timeZoneId, false);
                    readChildSegments(this.resource.getRootSegment(), children, rootRS, serializer, timeZoneId);
                    count++;
                    hasRecords = rootRS.next();
                    serializer.writeRecordEnd(name);

                }
                if (isArray) {
                    serializer.writeArrayEnd();
                    // The summary gets the number of rows written on this page along with
                    // totalRecords and totalPages.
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

    private void readChildSegments(Segment parent, List<Segment> children, ResultSet rootRS,
            SerializerInterface serializer, String timeZoneId) throws IOException, SQLException, DataAccessException {
        // Each child is written as its own segment, in list order, for the current parent row.
        for (Segment child : children) {
            readChildSegment(parent, child, rootRS, serializer, timeZoneId);
        }
    }

    /**
     * The segment start and end are written even when the child has no rows, so every root record
     * carries every requested child segment. childRS is closed in finally.
     */
    private void readChildSegment(Segment parent, Segment child, ResultSet parentRs, SerializerInterface serializer,
            String timeZoneId) throws IOException, SQLException, DataAccessException {
        ResultSet childRS = null;
        Map<String, Object> params = new HashMap<String, Object>();

        try {
            DataAccessor childDA = new DataAccessor(child, this.conn, READ);
            serializer.writeSegmentStart(child.getName(), child.getHasMany());
            // orderItems bypasses DataAccessor and uses ORDER_DLT_WITH_BATCH; its id parameter is
            // filled from onlineReferenceNo.
            if (ORDER_ITEMS.equals(child.getName())) {
                params.put(ORDER_PK, parentRs.getString(ORDER_PK));
                params.put(ID, parentRs.getString(ONLINE_REF_NO));
                childRS = findAll(child, ORDER_DLT_WITH_BATCH,params);
            } else {
                // Every other child is read by DataAccessor using the parent segment and the
                // current parent row.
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

    /**
     * Binds each entry of searchKeys to the named parameter with the same key and returns the open
     * result set, which the caller must close. A null searchKeys runs the statement with no
     * bindings, and SQLExceptions are wrapped with the error code from DBUtils.
     */
    public ResultSet findAll(Segment segment, String selectQuery, Map<String, Object> searchKeys)
            throws DataAccessException {
        try {

            NamedPreparedStatement stmt = null;

            // statements are cached per segment name
            if (statementMap.get(segment.getName()) == null) {
                stmt = new NamedPreparedStatement(this.conn, selectQuery);
                statementMap.put(segment.getName(), stmt);
            }

            NamedPreparedStatement statement = statementMap.get(segment.getName());
            // prepare is called on every use, including reuse of a cached statement, before the
            // parameters are set.
            statement.prepare();

            if (searchKeys != null) {

                for (Iterator<String> iterator = searchKeys.keySet().iterator(); iterator.hasNext(); ) {

                    String param = iterator.next();

                    statement.setObject(param, searchKeys.get(param));

                }
            }

            return statement.executeQuery();

        } catch (SQLException sx) {
            throw new DataAccessException("Exception occurred while executing find all (child) query",
                    DBUtils.getAPIErrorCode(sx), sx);
        }

    }

    private DataAccessor getDataAccessor(Segment segment, RequestData.MODES mode)
            throws DataAccessException {

        LOGGER.log(Level.SEVERE, "Reading getDataAccessor of Sales order read class");
        return null;

    }


    private void checkConnection() throws DataAccessException {
        if (this.conn == null) {
            throw new DataAccessException("Null connection found while trying to get a data accessor");
        }
    }


    /**
     * Rounds up, so 25 records with limit 10 gives 2.5 and returns 3. Because the division is done
     * in double, limit 0 does not throw: a positive total returns Integer.MAX_VALUE and a zero
     * total returns 0.
     */
    private int getTotalPages(int totalRecords, int limit) {
        double totalPages = (totalRecords + 0.0) / (limit + 0.0);
        return (int) Math.ceil(totalPages);
    }


    public void close() {
    }


    /**
     * Returns the live cache rather than a copy, so callers see and can close the cached
     * statements.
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
