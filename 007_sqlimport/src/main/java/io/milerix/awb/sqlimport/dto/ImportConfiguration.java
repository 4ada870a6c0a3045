/*
 * Holds the two import settings read from and written to JSON under quoted_identifier and
 * sql_dialect, an identifier-quoting choice and a SQL dialect name, both kept as plain strings.
 */
package io.milerix.awb.sqlimport.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImportConfiguration {

    /**
     * Public so the same key text serves both the annotations below and any code that builds or
     * reads this JSON by key.
     */
    public static final String QUOTING_KEY = "quoted_identifier";
    public static final String CONFORMANCE_KEY = "sql_dialect";
    @JsonProperty(QUOTING_KEY)
    private String quoting;
    @JsonProperty(CONFORMANCE_KEY)
    private String sqlConformnace;

    public String getQuoting() {
        return quoting;
    }

    public void setQuoting(String quoting) {
        this.quoting = quoting;
    }

    public String getSqlConformnace() {
        return sqlConformnace;
    }

    public void setSqlConformnace(String sqlConformnace) {
        this.sqlConformnace = sqlConformnace;
    }
}
