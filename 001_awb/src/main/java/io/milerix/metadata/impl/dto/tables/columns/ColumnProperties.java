/*
 * Holds one column's name, type, SQL type code, precision, size and flags, with getters for the
 * descriptive values and setters only for position and audit flag.
 */
package io.milerix.metadata.impl.dto.tables.columns;

/**
 * A column of a table document; "at" is its 1-based position.
 */
public class ColumnProperties {

    private String name;
    private String type;
    private Integer sqlType;
    private Integer precision;
    private Boolean predictionColumn;
    private Integer size;
    /**
     * A primitive int, so a column whose setAt was never called holds 0, outside the 1-based
     * range; no constructor sets it.
     */
    private int at;
    private boolean auditColumn;

    public ColumnProperties() {
    }

    public ColumnProperties(String name) {
        this.name = name;
    }

    /**
     * Leaves at and auditColumn at their defaults of 0 and false; the boxed arguments may be null.
     */
    public ColumnProperties(String name, String type, Integer sqlType, Integer precision, Boolean predictionColumn, Integer size) {
        this.name = name;
        this.type = type;
        this.sqlType = sqlType;
        this.precision = precision;
        this.predictionColumn = predictionColumn;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Integer getSqlType() {
        return sqlType;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Boolean getPredictionColumn() {
        return predictionColumn;
    }

    public Integer getSize() {
        return size;
    }

    public void setAt(int at) {
        this.at = at;
    }

    public void setAuditColumn(boolean auditColumn) {
        this.auditColumn = auditColumn;
    }
}
