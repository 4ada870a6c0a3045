/*
 * Holds three plain strings, an inner column, an outer column and a type, as settable state.
 */
package io.milerix.awb.sdk.migrator.impl;

public class InNotInContext extends NodeContext {

    /**
     * These fields are package-private and start null; the accessors read and write them with no
     * checks, so null or empty values pass through.
     */
    String innerColumn;
    String outerColumn;
    String type;

    /**
     * @return the innerColumn
     */
    public String getInnerColumn() {
        return innerColumn;
    }

    /**
     * @param innerColumn the innerColumn to set
     */
    public void setInnerColumn(String innerColumn) {
        this.innerColumn = innerColumn;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOuterColumn() {
        return outerColumn;
    }

    public void setOuterColumn(String outerColumn) {
        this.outerColumn = outerColumn;
    }
}
