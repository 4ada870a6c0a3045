/*
 * Models an unnest step that expands a value of its single parent through an expression, held in a
 * list of derivations. Validation first resolves each derivation, then builds one expression
 * parser for the node and shares it across each derivation's custom attributes. That step
 * translates the expression and records the entities it reads. The node counts as a cut point and
 * reports parent usage only through its derivations.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sql.ExpressionParser;
import io.milerix.awb.sql.ExpressionParserFactory;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnnestNode extends PipelineNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnnestNode.class);

    public enum MODE_TYPE {
        SIMPLE, ADVANCED
    }

    /**
     * Renders NONE as an empty string and OUTER by its name.
     */
    public enum VIEW_TYPE {
        OUTER, NONE;

        @Override
        public String toString() {
            String viewType = "";
            if (!this.equals(NONE))
                viewType = super.toString();

            return viewType;
        }
    }

    public static class CustomAttributes {
        private static final String FUNCTION_KEY = "unnest_function";
        private static final String EXPRESSION_KEY = "unnest_expression";
        private static final String VIEW_TYPE_KEY = "unnest_view_type";
        private static final String MODE_KEY = "mode";

        @JsonProperty(FUNCTION_KEY)
        private String function;

        @JsonProperty(EXPRESSION_KEY)
        private String originalExpression;

        /**
         * Set only when translation succeeds, so getExpression requires a successful
         * resolveReferences first.
         */
        @JsonIgnore
        private ExpressionParser.SubstitutedExpression expression;

        @JsonProperty(VIEW_TYPE_KEY)
        private VIEW_TYPE viewType;

        @JsonProperty(MODE_KEY)
        private MODE_TYPE mode;

        /**
         * The entities of this node that the translated expression refers to, as reported by the
         * parser.
         */
        @JsonIgnore
        private Set<Entity> expressionEntities;

        public void setFunction(String function) {
            this.function = function;
        }

        public String getFunction() {
            return function;
        }

        public String getExpression() {
            return expression.get();
        }

        public String getOriginalExpression() {
            return originalExpression;
        }

        public void setOriginalExpression(String originalExpression) {
            this.originalExpression = originalExpression;
        }

        public MODE_TYPE getMode() {
            return mode;
        }

        public void setMode(MODE_TYPE mode) {
            this.mode = mode;
        }

        public VIEW_TYPE getViewType() {
            return viewType;
        }

        public void setViewType(VIEW_TYPE viewType) {
            this.viewType = viewType;
        }

        public void resolveReferences(Validator validator, UnnestNode node, Derivation<CustomAttributes> derive,
                                      ExpressionParser expressionParser) {

            // In ADVANCED mode, the derivation's expression replaces this one; in SIMPLE mode, the
            // stored expression stays and a function name is also required.
            originalExpression = MODE_TYPE.ADVANCED.equals(this.getMode()) ? derive.getOriginalExpression() : originalExpression;

            if(MODE_TYPE.SIMPLE.equals(this.getMode()))
                validator.checkNotNullAndNotEmpty(function, FUNCTION_KEY);

            // Translation runs only for a non-empty expression. Any exception is logged and
            // recorded as a syntax error on the expression key, leaving expression and
            // expressionEntities unset.
            if (validator.checkNotNullAndNotEmpty(originalExpression, EXPRESSION_KEY)) {
                try {
                    this.expression = expressionParser.translateExpression(originalExpression);
                    this.expressionEntities = expressionParser.getExpressionEntities().get(node);
                } catch (Exception e) {
                    UnnestNode.LOGGER.info("Error translating expression:\n{}", Throwables.getStackTraceAsString(e));
                    validator.addThrowable(e, Code.SYNTAX_ERROR, EXPRESSION_KEY);
                }
            }

        }



        @Override
        public int hashCode() {
            // Each field contributes, so a change in function, expression, mode or view type
            // usually changes the hash.
            return AwbUtil.hashCode(function) + 31 * AwbUtil.hashCode(originalExpression)
                    + 31 * AwbUtil.hashcodeForEnums(mode)
                    + 31 * AwbUtil.hashcodeForEnums(viewType);
        }

    }

    private static class Properties {
        private static final String DERIVATIONS_KEY = "derivations";

        @JsonProperty(DERIVATIONS_KEY)
        private List<Derivation<CustomAttributes>> derives;

        public void setDerives(List<Derivation<CustomAttributes>> derives) {
            this.derives = derives;
        }

        /**
         * Both passes accept a missing list. The parser is created once and shared by every
         * derivation, after the derivations themselves have been resolved.
         */
        public void resolveReferences(Validator validator, UnnestNode node, JobContext jobContext) {
            validator.checkOptionalList(derives, DERIVATIONS_KEY,
                    c -> c.resolveReferences(validator, node, jobContext));

            ExpressionParser ep = ExpressionParserFactory.getParser(node, jobContext);

            validator.checkOptionalList(derives, DERIVATIONS_KEY,
                    c -> c.getCustomAttributes().resolveReferences(validator, node, c, ep));

        }

        private long getChecksum() {
            // A null derives contributes nothing, the same as an empty list.
            return derives == null ? 0 : derives.stream().mapToLong(i -> 31 * i.getChecksum()).sum();
        }
    }


    /**
     * Derivations by id, filled by setProperties and read by getPropertyEntityById.
     */
    @JsonIgnore
    private Map<String, Entity> idEntityMap = Maps.newHashMap();
    private Properties properties;

    public void setProperties(Properties properties) {
        this.properties = properties;
        for (Entity entity : getPropertyDerives())
            addEntityToMap(idEntityMap, entity.getId(), entity);
    }

    public List<Derivation<CustomAttributes>> getPropertyDerives() {
        return properties.derives == null ? Lists.newArrayList() : properties.derives;
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        validator.checkingField("properties");
        properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
    }

    @Override
    public long getChecksum() {
        return super.getChecksum() + 31 * properties.getChecksum();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        // A cut point only when at least one derivation exists.
        return properties.derives != null && properties.derives.size() > 0;
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        PipelineNode parent = parents.get(0);
        // Only the first parent is used. A null derives is treated as an empty list.
        getPropertyDerives().forEach(derive -> setEntitiesUsedFromParent(parent, derive.getExpressionEntities()));
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return idEntityMap.get(id);
    }

}
