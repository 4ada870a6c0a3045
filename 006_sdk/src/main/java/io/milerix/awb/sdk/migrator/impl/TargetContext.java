/*
 * Describes where a node writes its result: schema, table and location, a column list, a reference
 * table id, select expressions, an anonymous-column map, a mode string, a pipeline id and audit
 * columns. Every field is private with a plain getter and setter, so each value starts null and is
 * kept exactly as passed, with no validation or defaults.
 */
package io.milerix.awb.sdk.migrator.impl;

import java.util.List;
import java.util.Map;

public class TargetContext extends NodeContext {

    private String schemaName;

    private String tableName;

    /**
     * Read and written only through getHdfsLoc and setHdfsLoc; nothing here checks it against
     * schemaName or tableName.
     */
    private String hdfsLoc;

    private List<String> columnList;

    private String referenceTableId;

    private Map<String, String> selectExpression;

    private Map<String, String> anonymousColumnMap;

    /**
     * A free-form string; no set of allowed values is enforced here.
     */
    private String mode;

    private String pipelineId;

    private List<String> auditColumns;

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getColumnList() {
        return columnList;
    }

    /**
     * List and map setters keep the caller's reference, so changes the caller makes later show
     * through the getters.
     */
    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public String getHdfsLoc() {
        return hdfsLoc;
    }

    public void setHdfsLoc(String hdfsLoc) {
        this.hdfsLoc = hdfsLoc;
    }

    public String getReferenceTableId() {
        return referenceTableId;
    }

    public void setReferenceTableId(String referenceTableId) {
        this.referenceTableId = referenceTableId;
    }

    public Map<String, String> getSelectExpression() {
        return selectExpression;
    }

    public void setSelectExpression(Map<String, String> selectExpression) {
        this.selectExpression = selectExpression;
    }

    public Map<String, String> getAnonymousColumnMap() {
        return anonymousColumnMap;
    }

    public void setAnonymousColumnMap(Map<String, String> anonymousColumnMap) {
        this.anonymousColumnMap = anonymousColumnMap;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPipelineId() {
        return pipelineId;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public List<String> getAuditColumns() {
        return auditColumns;
    }

    /**
     * The parameter is spelled auditcolumns but it is assigned to the auditColumns field.
     */
    public void setAuditColumns(List<String> auditcolumns) {
        this.auditColumns = auditcolumns;
    }
}
