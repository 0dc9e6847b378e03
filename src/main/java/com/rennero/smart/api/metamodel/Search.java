package com.rennero.smart.api.metamodel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One search term: column, SQL operator and value, joined to the others with AND or OR. Its value is bound
 * to the named parameter :key.
 */
public class Search {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final String tableName;
    private final Attribute attribute;
    private final String operator;
    private final Object value;
    private final String andOrOperator;
    private final String key;
    private Segment segment;

    public Search(String tableName, Attribute attribute, String operator, Object value, String andOrOperator) {
        this.tableName = tableName;
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
        // andOrOperator must not be null; upper-casing lets "and" and "or" match AND and OR.
        this.andOrOperator = andOrOperator.toUpperCase();
        // The JVM-wide sequence gives every term its own parameter, so two terms on one attribute
        // bind apart, e.g. rnNo_7 and rnNo_8.
        this.key = attribute.getName() + "_" + SEQUENCE.incrementAndGet();
    }

    /** A search in the table that segment has when the query is made, not when the search is made. */
    public Search(Segment segment, Attribute attribute, String operator, Object value, String andOrOperator) {
        // The (String) cast selects the table-name constructor instead of this one.
        this((String) null, attribute, operator, value, andOrOperator);
        this.segment = segment;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getColumnName() {
        return attribute.getColumnName();
    }

    public String getTableName() {
        // The attribute's own tableName wins. Otherwise the segment's table is read at this call,
        // and the given table is used only when there is no segment.
        return attribute.getTableName() == null || attribute.getTableName().isEmpty()
                ? (segment == null ? tableName : segment.getTableName()) : attribute.getTableName();
    }

    public String getOperator() {
        return operator;
    }

    public String getAndOrOperator() {
        return andOrOperator;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
