/*
 * Builds SQL for the table of one segment from the model's attributes and runs it through
 * named-parameter statements on a connection the caller owns. Reads go through query(), which
 * keeps one statement per distinct SQL text open for reuse until close(). The caller owns and must
 * close the result sets it returns. Inserts and updates build a fresh statement each time and
 * close it before returning. Search values, the parent id and data values are bound as parameters,
 * while table and column names are written into the SQL text.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Order;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the table of one segment, as the model maps its attributes (column AS attribute name).
 * Result sets are scrollable. The statements are kept until close().
 */
public class DataAccessor {

    private static final Logger LOGGER = Logger.getLogger("DataAccessor.class");
    /**
     * Parameter name for the parent's id in child reads; it is bound on every read query, as null
     * for top-level ones.
     */
    private static final String PARENT_ID = "parentId";
    /**
     * Parameter name for the record id in the WHERE clause of an update, kept apart from the
     * attribute names.
     */
    private static final String RECORD_ID = "_id";

    private final Segment segment;
    private final Connection connection;
    private final String mode;
    /**
     * Read statements keyed by their full SQL text, so a repeated query, such as a child read per
     * parent row, reuses one statement.
     */
    private final Map<String, NamedPreparedStatement> statements = new HashMap<>();

    public DataAccessor(Segment segment, Connection connection, String mode) {
        this.segment = segment;
        this.connection = connection;
        this.mode = mode;
    }

    public DataAccessor(Segment segment, Connection connection) {
        this(segment, connection, RequestData.MODES.READ.toString());
    }

    /**
     * The rows of the segment's table that match the searches, with the given attributes, in order, one page.
     */
    public ResultSet findAll(String[] fields, List<Search> searchList, String orderBy, int page, int limit)
            throws DataAccessException {
        StringBuilder sql = new StringBuilder("SELECT ").append(getColumns(fields)).append(" FROM ")
                .append(segment.getTableName()).append(getWhereClause(searchList)).append(getOrderByClause(orderBy));
        // A limit of zero or less returns every matching row; otherwise the offset comes from
        // APIUtils.getStartPosition for the page.
        if (limit > 0) {
            sql.append(" LIMIT ").append(APIUtils.getStartPosition(page, limit)).append(", ").append(limit);
        }
        return query(sql.toString(), searchList, null);
    }

    /**
     * The rows of this (child) segment that belong to the current row of the parent: its foreign attribute
     * equals the parent's id attribute.
     */
    public ResultSet findAll(Segment parent, ResultSet parentRs) throws DataAccessException {
        Attribute foreign = segment.getAttributeByName(segment.getForeignAttributeName());
        if (foreign == null) {
            throw new DataAccessException("No foreign attribute in segment " + segment.getName());
        }
        // Example: foreign attribute orderId on column order_id gives SELECT ... FROM <table>
        // WHERE order_id = :parentId ORDER BY <id column>.
        StringBuilder sql = new StringBuilder("SELECT ").append(getColumns(null)).append(" FROM ")
                .append(segment.getTableName()).append(" WHERE ").append(foreign.getColumnName())
                .append(" = :").append(PARENT_ID).append(getOrderByClause(null));
        try {
            // The parent's id is read by attribute name, which works because every read selects
            // its columns AS attribute names.
            return query(sql.toString(), null, parentRs.getObject(parent.getIdAttributeName()));
        } catch (SQLException se) {
            throw new DataAccessException("Unable to read the parent id of segment " + segment.getName(), se);
        }
    }

    /**
     * The number of rows that match the searches.
     */
    public int getCount(List<Search> searchList) throws DataAccessException {
        ResultSet rs = query("SELECT COUNT(*) FROM " + segment.getTableName() + getWhereClause(searchList),
                searchList, null);
        try {
            // COUNT(*) always returns one row, so the result of next() is not checked. Only the
            // result set is closed; the statement stays cached.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException se) {
            throw new DataAccessException("Unable to count the rows of segment " + segment.getName(), se);
        } finally {
            DBUtils.closeResultSet(rs);
        }
    }

    /**
     * Inserts the attributes present in the data as one row and returns the generated key, if any.
     */
    public Object insert(Map<String, Object> data) throws DataAccessException {
        List<String> columns = new ArrayList<>();
        List<String> params = new ArrayList<>();
        // Only attributes present in the data get a column and a parameter, as getAttributesIn
        // selects them.
        for (Attribute attribute : getAttributesIn(data)) {
            columns.add(attribute.getColumnName());
            params.add(":" + attribute.getName());
        }
        String sql = "INSERT INTO " + segment.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", params) + ")";
        NamedPreparedStatement statement = new NamedPreparedStatement(connection, sql);
        ResultSet keys = null;
        try {
            statement.prepare(Statement.RETURN_GENERATED_KEYS);
            bind(statement, data);
            statement.executeUpdate();
            keys = statement.getGeneratedKeys();
            // Returns the first column of the first generated key row, or null when the driver
            // returns none, for example when the id was supplied.
            return keys.next() ? keys.getObject(1) : null;
        } catch (SQLException se) {
            throw new DataAccessException("Unable to insert into " + segment.getTableName(), se);
        } finally {
            DBUtils.closeResultSet(keys);
            DBUtils.closeStatement(statement);
        }
    }

    /**
     * Updates the attributes present in the data on the row of the given id; returns the number of rows found.
     */
    public int update(Map<String, Object> data, Object id) throws DataAccessException {
        Attribute idAttribute = segment.getAttributeByName(segment.getIdAttributeName());
        List<String> sets = new ArrayList<>();
        for (Attribute attribute : getAttributesIn(data)) {
            // The id attribute is left out of SET, so the key is never rewritten; it only selects
            // the row.
            if (attribute != idAttribute) {
                sets.add(attribute.getColumnName() + " = :" + attribute.getName());
            }
        }
        // With no id attribute or nothing else to set there is no valid statement, so EMPTY_VALUE
        // is raised before any SQL runs.
        if (idAttribute == null || sets.isEmpty()) {
            throw new DataAccessException("Nothing to update in " + segment.getName(),
                    APIErrorCodes.Errors.EMPTY_VALUE, null);
        }
        String sql = "UPDATE " + segment.getTableName() + " SET " + String.join(", ", sets) + " WHERE "
                + idAttribute.getColumnName() + " = :" + RECORD_ID;
        NamedPreparedStatement statement = new NamedPreparedStatement(connection, sql);
        try {
            statement.prepare();
            bind(statement, data);
            statement.setObject(RECORD_ID, id);
            // ResourceDataAccessor.update checks this count to report a missing record.
            return statement.executeUpdate();
        } catch (SQLException se) {
            throw new DataAccessException("Unable to update " + segment.getTableName(), se);
        } finally {
            DBUtils.closeStatement(statement);
        }
    }

    public void close() {
        for (NamedPreparedStatement statement : statements.values()) {
            DBUtils.closeStatement(statement);
        }
        // Clearing the map lets later reads prepare new statements instead of reusing closed ones.
        statements.clear();
    }

    private List<Attribute> getAttributesIn(Map<String, Object> data) {
        List<Attribute> present = new ArrayList<>();
        for (Attribute attribute : segment.getAttributes()) {
            Object value = data.get(attribute.getName());
            // containsKey lets an explicit null set the column to NULL; Map and List values are
            // child segment data and get no column.
            if (data.containsKey(attribute.getName()) && !(value instanceof Map) && !(value instanceof List)) {
                present.add(attribute);
            }
        }
        return present;
    }

    private static void bind(NamedPreparedStatement statement, Map<String, Object> data) throws SQLException {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            statement.setObject(entry.getKey(), entry.getValue());
        }
    }

    private ResultSet query(String sql, List<Search> searchList, Object parentId) throws DataAccessException {
        LOGGER.log(Level.FINE, sql);
        try {
            NamedPreparedStatement statement = statements.get(sql);
            if (statement == null) {
                statement = new NamedPreparedStatement(connection, sql, mode);
                statements.put(sql, statement);
            }
            // prepare() runs on every call, for a cached statement or a new one, before the values
            // are bound.
            statement.prepare();
            statement.setObject(PARENT_ID, parentId);
            if (searchList != null) {
                for (Search search : searchList) {
                    statement.setObject(search.getKey(), search.getValue());
                }
            }
            return statement.executeQuery();
        } catch (SQLException se) {
            throw new DataAccessException("Unable to read segment " + segment.getName() + ": " + sql, se);
        }
    }

    private String getColumns(String[] fields) throws DataAccessException {
        List<String> columns = new ArrayList<>();
        try {
            for (Attribute attribute : fields == null ? segment.getAttributes()
                    : Arrays.asList(segment.getAttributesByName(fields, false))) {
                // Example: attribute firstName on column first_name gives first_name AS firstName.
                columns.add(attribute.getColumnName() + " AS " + attribute.getName());
            }
        } catch (ModelDefinitionException mde) {
            // A ModelDefinitionException from the field lookup is reported as INVALID_FIELD_LIST.
            throw new DataAccessException(mde.getMessage(), APIErrorCodes.Errors.INVALID_FIELD_LIST, mde);
        }
        return String.join(", ", columns);
    }

    /**
     * The searches joined as (AND terms) AND (OR terms).
     */
    private static String getWhereClause(List<Search> searchList) {
        List<String> andTerms = new ArrayList<>();
        List<String> orTerms = new ArrayList<>();
        for (Search search : searchList == null ? Collections.<Search>emptyList() : searchList) {
            // Any and/or operator other than exactly OR, null included, puts the term in the AND
            // group.
            String term = search.getColumnName() + " " + search.getOperator().trim() + " :" + search.getKey();
            ("OR".equals(search.getAndOrOperator()) ? orTerms : andTerms).add(term);
        }
        if (!orTerms.isEmpty()) {
            // Example: a = :k1 (AND), b = :k2 (OR) and c = :k3 (OR) give WHERE a = :k1 AND (b =
            // :k2 OR c = :k3); a null or empty list gives no WHERE.
            andTerms.add("(" + String.join(" OR ", orTerms) + ")");
        }
        return andTerms.isEmpty() ? "" : " WHERE " + String.join(" AND ", andTerms);
    }

    private String getOrderByClause(String orderBy) throws DataAccessException {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            // With no order given, rows are sorted by the id column so pages stay stable; a
            // segment with no id attribute gets no ORDER BY.
            Attribute id = segment.getAttributeByName(segment.getIdAttributeName());
            return id == null ? "" : " ORDER BY " + id.getColumnName();
        }
        Order order = Order.getOrder(orderBy);
        List<String> columns = new ArrayList<>();
        try {
            for (Attribute attribute : segment.getAttributesByName(order.getFields(), false)) {
                // Every field gets the same order type, taken once from the parsed Order.
                columns.add(attribute.getColumnName() + " " + order.getOrderType());
            }
        } catch (ModelDefinitionException mde) {
            throw new DataAccessException(mde.getMessage(), APIErrorCodes.Errors.INVALID_FIELD_LIST, mde);
        }
        return " ORDER BY " + String.join(", ", columns);
    }
}
