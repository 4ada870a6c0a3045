/*
 * Describes a filter step in a pipeline. It is built from a FilterContext in three calls, then
 * validated and queried like other pipeline nodes. preConfigure must come first, because it
 * assigns the id, name, input port and input columns that postConfigure copies into the output
 * columns. configure, called between them, stores the condition text in Properties.
 * resolveReferences later translates that text with a parser chosen for this node and job, and
 * saves the translated form, an analytics flag and the referenced columns; getExpression,
 * isInteractiveCutPoint, the checksum and setEntitiesUsedFromParent read these. The output columns
 * match the input columns, so the node leaves the column set unchanged.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.FilterContext;
import io.milerix.awb.sql.ExpressionParser;
import io.milerix.awb.sql.ExpressionParserFactory;
import io.milerix.awb.utils.column.ColumnUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterNode extends PipelineNode implements NodeConfig<FilterContext> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterNode.class);

    /**
     * Holds the JSON-bound mode and condition text, plus values derived from them during reference
     * resolution. Jackson ignores the derived fields, which stay null or false until
     * resolveReferences runs.
     */
    public static class Properties {
        public enum FILTER_MODE {
            simple,
            advanced;
        }

        private static final String MODE_KEY = "mode";
        private static final String EXPRESSION_KEY = "expression";

        @JsonProperty(MODE_KEY)
        private FilterNode.Properties.FILTER_MODE filterMode;
        @JsonProperty(EXPRESSION_KEY)
        private String originalExpression;

        @JsonIgnore
        private ExpressionParser.SubstitutedExpression expression;
        @JsonIgnore
        private boolean usesAnalyticsFunctions;
        @JsonIgnore
        private Set<Entity> expressionEntities;

        public void setExpression(String expression) {
            this.originalExpression = expression;
        }

        public void setFilterMode(FILTER_MODE filterMode) {
            this.filterMode = filterMode;
        }

        public FILTER_MODE getFilterMode() {
            return filterMode;
        }

        /**
         * Only a non-empty condition is translated. A parse failure is logged and reported to the
         * validator as a syntax error on the expression field instead of being thrown. The derived
         * fields are then left unset, so a failed node reports no analytics use and no referenced
         * columns. expressionEntities keeps only the columns the parser recorded for this node.
         */
        private void resolveReferences(Validator validator, FilterNode node, JobContext jobContext) {

            if (!Strings.isNullOrEmpty(originalExpression)) {
                ExpressionParser expressionParser = ExpressionParserFactory.getParser(node, jobContext);
                try {
                    this.expression = expressionParser.translateExpression(originalExpression);
                    this.usesAnalyticsFunctions = expressionParser.usesAnalyticsFunction();
                    this.expressionEntities = expressionParser.getExpressionEntities().get(node);
                } catch (Exception e) {
                    LOGGER.info("Error translating expression:\n{}", Throwables.getStackTraceAsString(e));
                    validator.addThrowable(e, Code.SYNTAX_ERROR, EXPRESSION_KEY);
                }
            } else {
                // With no condition there is nothing to translate, so expression and
                // expressionEntities stay null.
                this.usesAnalyticsFunctions = false;
            }
        }

        private long getChecksum() {
            // The translated expression holds the values of the pipeline parameters it reads.
            return AwbUtil.hashCode(expression != null ? expression.get() : originalExpression);
        }
    }

    private FilterNode.Properties properties;

    public FilterNode.Properties getProperties() {
        return properties;
    }

    public void setProperties(FilterNode.Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns null before resolveReferences has run, when the condition is empty, or when
     * translation failed.
     */
    public String getExpression() {
        return properties.expression != null ? properties.expression.get() : null;
    }

    @Override
    public void resolveReferences(io.milerix.awb.pipeline.errors.Validator validator, JobContext jobContext) {
        validator.checkingField("properties");
        properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
    }

    @Override
    public long getChecksum() {
        // Mixes the base node checksum with the condition's hash, so a change in the condition, or
        // in the parameter values substituted into it, changes the node checksum.
        return super.getChecksum() + 31 * properties.getChecksum();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        // A filter is a cut point only when its translated condition uses analytics functions.
        return properties.usesAnalyticsFunctions;
    }

    public boolean hasAnalyticsFunctions() {
        return properties.usesAnalyticsFunctions;
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // Only the first parent is considered. The columns the condition refers to are recorded
        // against it, and nothing is recorded when no columns were resolved.
        PipelineNode parent = parents.get(0);

        if (properties.expressionEntities != null) {
            setEntitiesUsedFromParent(parent, properties.expressionEntities);
        }

    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        // Filters derive no columns from properties, so no id resolves to one.
        return null;
    }

    public String getOriginalExpression() {
        return properties.originalExpression;
    }


    @Override
    public void preConfigure(FilterContext filterContext) {
        // Exactly two parents are required. Index 0 supplies the data and the input port; index 1
        // is the node whose column names decide how each input column is mapped.
        Preconditions.checkState(filterContext.getParents() != null && filterContext.getParents().size() == 2, "parent node can not be null");
        final PipelineNode parent = (PipelineNode) filterContext.getParents().get(0);
        final PipelineNode fromNode = (PipelineNode) filterContext.getParents().get(1);
        Preconditions.checkNotNull(filterContext.getNodeId(), "Node id can not be null");
        // For a node id of 7 this gives the id FILTER_7 and the name Where7.
        setId(String.format("%s_%d", "FILTER", filterContext.getNodeId()));
        setName("Where" + filterContext.getNodeId());

        Port input_port = ColumnUtils.getPort("P0", parent);
        this.addInputPort(input_port.getId(), input_port);

        // Each non-excluded parent column becomes an input column. The boolean passed to getColumn
        // is false when the second parent has a column with the same given name, and true
        // otherwise. The second parent's name list is rebuilt for every column.
        List<Entity> entities = parent.getOutputEntities().stream().filter(i -> !i.shouldExclude()).map(
                i -> fromNode.getOutputEntities().stream().map(column -> column.getGivenName()).collect(Collectors.toList()).contains(i.getGivenName())
                        ? ColumnUtils.getColumn(i.getGivenName(), false, parent, this, Entity.Mapping.REFERENCE_TYPE.PORT)
                        : ColumnUtils.getColumn(i.getGivenName(), true, parent, this, Entity.Mapping.REFERENCE_TYPE.PORT)
        ).collect(Collectors.toList());
        this.setInputEntities(entities);
    }

    @Override
    public void configure(FilterContext filterContext) {
        FilterNode.Properties properties = new FilterNode.Properties();
        // A dummy filter gets empty properties with no mode or condition, so resolveReferences
        // later treats it as having no condition.
        if (filterContext.isWithFlagDummyFilter()) {
            this.setProperties(properties);
            return;
        }
        properties.setFilterMode(FilterNode.Properties.FILTER_MODE.advanced);
        String updatedFun = filterContext.getExpression();
        Preconditions.checkNotNull(updatedFun, "Filter condition is missing");
        // The context's condition is required, and it is stored after passing through
        // formatString.
        properties.setExpression(filterContext.getSqlConverterUtils().formatString(updatedFun, false));
        this.setProperties(properties);
    }

    @Override
    public void postConfigure(FilterContext filterContext) {
        // Outputs mirror the non-excluded input columns, each referring back to this node's input
        // column of the same name, so this must run after preConfigure has set the inputs.
        List<Entity> outputs = getInputEntities().stream().filter(i -> !i.shouldExclude()).map(
                i -> ColumnUtils.getColumn(i.getGivenName(), this, this, Entity.Mapping.REFERENCE_TYPE.INPUT)).collect(Collectors.toList());
        this.setOutputEntities(outputs);
    }
}
