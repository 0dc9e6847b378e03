package com.rennero.smart.api.metamodel;

/**
 * An attribute of a segment: its JSON name and the column that holds it (YAML keys name, columnName and,
 * when the column is not in the segment's table, tableName).
 */
public class Attribute {

    private String name;
    private String columnName;
    /**
     * Null or empty means the column is in the segment's own table; Search then uses the segment's
     * table, or the table it was given.
     */
    private String tableName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
