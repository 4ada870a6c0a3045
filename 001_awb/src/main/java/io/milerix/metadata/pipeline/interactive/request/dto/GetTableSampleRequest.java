package io.milerix.metadata.pipeline.interactive.request.dto;

/**
 * Request for sample rows of a table of the metadata store.
 */
public class GetTableSampleRequest {

    /**
     * No JsonProperty, so the key is tableId in camel case, unlike the snake_case keys of the
     * other requests.
     */
    private String tableId;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }
}
