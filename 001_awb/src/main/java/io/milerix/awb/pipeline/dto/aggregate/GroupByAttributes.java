/*
 * Holds the settings of an aggregate (group-by) node as they are read from JSON: a mode, a
 * distinct flag, a function name and a column name, each bound to the key given in its annotation.
 * When references are resolved, only the mode is checked, through the validator passed in. The
 * function name and column name are not checked there. The hash combines all four fields.
 */
package io.milerix.awb.pipeline.dto.aggregate;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.CustomAttributes;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.utils.config.AwbUtil;

public class GroupByAttributes implements CustomAttributes {

    private static final String AGGREGATE_DISTINCT_KEY = "aggregate_is_distinct";
    private static final String AGGREGATE_FUNCTION_KEY = "aggregate_function";
    private static final String AGGREGATE_COLUMN_KEY = "aggregate_column_name";

    @JsonProperty("mode")
    private PipelineNode.Mode mode;

    @JsonProperty(AGGREGATE_DISTINCT_KEY)
    private boolean isDistinct;

    @JsonProperty(AGGREGATE_FUNCTION_KEY)
    private String functionName;

    @JsonProperty(AGGREGATE_COLUMN_KEY)
    private String columnName;

    @Override
    public void resolveReferences(Validator validator, PipelineNode node, JobContext jobContext) {
        // Only mode is validated; the distinct flag, function name and column name are accepted as
        // given.
        validator.checkNotNullAndNotEmpty("mode", mode);
    }

    public PipelineNode.Mode getMode() {
        return mode;
    }

    public void setMode(PipelineNode.Mode mode) {
        this.mode = mode;
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public void setDistinct(boolean distinct) {
        isDistinct = distinct;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public int hashCode() {
        // Calls name() on mode, so mode must be non-null here. A distinct aggregate adds 31, and
        // each of the other three fields adds 31 times its own hash, with int overflow wrapping.
        // For example, with distinct false and mode, function and column hashing to 1, 2 and 3,
        // the result is 0 + 31 + 62 + 93 = 186.
        return (isDistinct?31:0) + 31 * mode.name().hashCode()
                + 31 * AwbUtil.hashCode(functionName) + 31 * AwbUtil.hashCode(columnName);
    }
}
