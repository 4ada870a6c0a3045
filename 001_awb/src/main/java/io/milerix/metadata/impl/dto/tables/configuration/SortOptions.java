package io.milerix.metadata.impl.dto.tables.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * A sort column of a target, in the pipeline JSON ("sort_by_columns") and in the table document.
 */
public class SortOptions {

    @JsonProperty("column_name")
    private String columnName;
    @JsonProperty("order_type")
    private String orderType;

    /**
     * The no-argument constructor lets Jackson build instances when reading.
     */
    public SortOptions() {
    }

    public SortOptions(String columnName, String orderType) {
        this.columnName = columnName;
        this.orderType = orderType;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getOrderType() {
        return orderType;
    }

    /**
     * True when the list holds an option with the same column and order type.
     */
    public boolean containsInColumnList(List<SortOptions> sortOptions) {
        // Compares fields instead of calling List.contains, because the class does not override
        // equals. A null list gives false, and two null fields count as equal. For example, ("id",
        // "ASC") does not match ("id", "DESC").
        return sortOptions != null && sortOptions.stream().anyMatch(option ->
                Objects.equals(columnName, option.columnName) && Objects.equals(orderType, option.orderType));
    }
}
