package io.milerix.awb.sdk.migrator.impl;

import java.util.Set;

/**
 * Context for a source node: the table id and the columns read from it.
 */
public class SourceContext extends NodeContext {

    /**
     * A set, so a column read several times is listed once. The caller's set decides the iteration
     * order.
     */
    Set<String> inputColumns;
    String tableId;

    public Set<String> getInputColumns() {
        return inputColumns;
    }

    public void setInputColumns(Set<String> inputColumns) {
        this.inputColumns = inputColumns;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }
}
