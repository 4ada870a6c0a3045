/*
 * Carries per-node state as plain fields with getters and setters that do no checks, so every
 * object field is null, portId 0 and withFlagDummyFilter false until set. Subclasses add the
 * fields of their node kind. The subclasses in this package extend the raw type, so for them T is
 * erased and parents and alias-map keys are typed as Object.
 */
package io.milerix.awb.sdk.migrator.impl;

import io.milerix.awb.sdk.migrator.api.SqlConverterUtils;

import java.util.List;
import java.util.Map;

/**
 * State handed to a node's NodeConfig phases while SQL is turned into a pipeline: node and port
 * ids, parents (of node type T), their aliases, the SQL formatter and flags.
 */
public abstract class NodeContext<T> {

    /**
     * Integer rather than int, so an unset node id reads as null, while an unset portId reads as
     * 0.
     */
    private Integer nodeId;

    private int portId;

    private List<T> parents;

    /**
     * Keyed by the same T values as parents; the getter hands back the stored map itself, so
     * changes made through it are seen by every holder of this context.
     */
    private Map<T, String> nodeToAliasMap;

    private SqlConverterUtils sqlConverterUtils;

    private String name;

    private boolean withFlagDummyFilter;

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public int getPortId() {
        return portId;
    }

    public void setPortId(int portId) {
        this.portId = portId;
    }

    public List<T> getParents() {
        return parents;
    }

    public void setParents(List<T> parents) {
        this.parents = parents;
    }

    public Map<T, String> getNodeToAliasMap() {
        return nodeToAliasMap;
    }

    public void setNodeToAliasMap(Map<T, String> nodeToAliasMap) {
        this.nodeToAliasMap = nodeToAliasMap;
    }

    public SqlConverterUtils getSqlConverterUtils() {
        return sqlConverterUtils;
    }

    public void setSqlConverterUtils(SqlConverterUtils sqlConverterUtils) {
        this.sqlConverterUtils = sqlConverterUtils;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isWithFlagDummyFilter() {
        return withFlagDummyFilter;
    }

    public void setWithFlagDummyFilter(boolean withFlagDummyFilter) {
        this.withFlagDummyFilter = withFlagDummyFilter;
    }
}
