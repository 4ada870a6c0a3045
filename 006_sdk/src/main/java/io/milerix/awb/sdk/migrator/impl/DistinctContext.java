/*
 * Holds a distinct node's list of column names, kept and returned as given and null until set.
 */
package io.milerix.awb.sdk.migrator.impl;

import java.util.List;

public class DistinctContext extends NodeContext {

    List<String> distinctColumns;

    public List<String> getDistinctColumns() {
        return distinctColumns;
    }

    public void setDistinctColumns(List<String> distinctColumns) {
        this.distinctColumns = distinctColumns;
    }
}
