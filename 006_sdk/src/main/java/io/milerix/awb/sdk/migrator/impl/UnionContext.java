/*
 * Holds a union node's column names, a left-node flag and a union type string.
 */
package io.milerix.awb.sdk.migrator.impl;

import java.util.List;

public class UnionContext extends NodeContext {

    /**
     * Package-private; starts null, and the setter keeps the caller's list reference.
     */
    List<String> columnNames;

    /**
     * False by default.
     */
    boolean leftNode;

    String unionType;

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public boolean isLeftNode() {
        return leftNode;
    }

    public void setLeftNode(boolean leftNode) {
        this.leftNode = leftNode;
    }

    public String getUnionType() {
        return unionType;
    }

    public void setUnionType(String unionType) {
        this.unionType = unionType;
    }

}
