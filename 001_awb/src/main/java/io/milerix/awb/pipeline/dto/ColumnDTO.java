/*
 * Holds one column id read from the column_id JSON property; resolveReferences returns the
 * validator's verdict on whether that id is present and non-empty.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.pipeline.errors.Validator;

public class ColumnDTO{
    private static final String COLUMN_ID = "column_id";

    @JsonProperty(COLUMN_ID)
    private String columnId;

    public ColumnDTO() {
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public boolean resolveReferences(Validator validator) {
        return validator.checkNotNullAndNotEmpty(columnId, COLUMN_ID);
    }

    @Override
    public String toString() {
        return "ColumnDTO{" + COLUMN_ID + "=" + columnId +
                '}';
    }
}
