/*
 * Holds the outcome of running a pipeline up to one end vertex: named entity columns for
 * temporary, input and output entities, a row count, and error state. Jackson serializes the maps
 * and the count under snake_case names and excludes the viewing node, table name, errors and
 * void-column flag. Subclasses fill in data using viewingNode and tableName, and
 * getExecutionErrors folds the void-column flag into the reported errors.
 */
package io.milerix.awb.executor.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.sdk.executor.TaskOutput;
import io.milerix.awb.sdk.pipeline.EndVertex;

import java.util.List;
import java.util.Map;

public class ExecutionResult implements TaskOutput, InteractiveResult {

    @JsonProperty("temporary_entities")
    protected Map<String, EntityResponse> temporaryEntities = Maps.newHashMap();

    @JsonProperty("input_entities")
    protected Map<String, EntityResponse> inputEntities = Maps.newHashMap();

    @JsonProperty("output_entities")
    protected Map<String, EntityResponse> outputEntities = Maps.newHashMap();

    @JsonProperty("row_count")
    long count;

    @JsonIgnore
    protected final PipelineNode viewingNode;

    @JsonIgnore
    protected final String tableName;

    @JsonIgnore
    protected PipelineExecutionException executionErrors;

    @JsonIgnore
    protected boolean hasVoidColumns;

    /**
     * One serialized column: its name, its data type and its values as strings, with one value
     * appended per row through addToData.
     */
    public static class EntityResponse {
        @JsonProperty("name")
        private final String name;

        @JsonProperty("data_type")
        private final String type;

        @JsonProperty("data")
        private List<String> data = Lists.newArrayList();

        public EntityResponse(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public List<String> getData() {
            return data;
        }

        public void setData(List<String> data) {
            this.data = data;
        }

        public void addToData(String rowData) {
            data.add(rowData);
        }

        @Override
        public String toString() {
            return "EntityResponse{" +
                    " name='" + name + '\'' +
                    ", type='" + type + '\'' +
                    ", data=" + data +
                    '}';
        }
    }

    public Map<String, EntityResponse> getTemporaryEntities() {
        return temporaryEntities;
    }

    public Map<String, EntityResponse> getOutputEntities() {
        return outputEntities;
    }

    public void setOutputEntities(Map<String, EntityResponse> outputEntities) {
        this.outputEntities = outputEntities;
    }

    public Map<String, EntityResponse> getInputEntities() {
        return inputEntities;
    }

    public void setInputEntities(Map<String, EntityResponse> inputEntities) {
        this.inputEntities = inputEntities;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getCount() {
        return count;
    }


    public PipelineNode getViewingNode() {
        return viewingNode;
    }

    public boolean isHasVoidColumns() {
        return hasVoidColumns;
    }

    public ExecutionResult(EndVertex targetNode) {

        // An injected vertex is replaced by the node it references, and results are attached to
        // that node.
        this.viewingNode = targetNode.isInjected() ? (PipelineNode) targetNode.getReference() : (PipelineNode) targetNode;
        // Lower-cased so that it can be stripped from result column names, as ExecutionGraphResult
        // does.
        this.tableName = targetNode.getId().toLowerCase();
        this.hasVoidColumns = false; //by default do not set
    }

    public String getTableName() {
        return tableName;
    }


    public void setHasVoidColumns(boolean hasVoidColumns) {
        this.hasVoidColumns = hasVoidColumns;
    }


    public void setExecutionErrors(PipelineExecutionException executionErrors) {
        this.executionErrors = executionErrors;
    }


    /**
     * Not a plain getter. When void columns were found, it creates an exception naming the viewing
     * node, or adds the node to the offending nodes of the existing exception, and it does this
     * again on each call.
     */
    public PipelineExecutionException getExecutionErrors() {
        if (this.hasVoidColumns) {
            if (this.executionErrors == null) {
                this.executionErrors = new PipelineExecutionException(Sets.newHashSet(this.viewingNode));
            } else {
                executionErrors.getOffendingNodes().add(this.viewingNode);
            }
        }
        return executionErrors;
    }


    @Override
    public String toString() {
        return "ExecutionResult{" +
                "tempEntities=" + temporaryEntities +
                ", outputEntities=" + outputEntities +
                ", viewingNode=" + viewingNode +
                ", tableName='" + tableName + '\'' +
                ", executionErrors=" + executionErrors +
                ", hasVoidColumns=" + hasVoidColumns +
                ", count=" + count +
                '}';
    }
}
