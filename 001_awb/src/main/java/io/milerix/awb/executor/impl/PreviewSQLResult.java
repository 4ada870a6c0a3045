package io.milerix.awb.executor.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of a preview SQL request: the query generated for the viewed node.
 */
public class PreviewSQLResult implements InteractiveResult {

    /**
     * The JSON field name under which the query is returned.
     */
    @JsonProperty("query")
    private String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
