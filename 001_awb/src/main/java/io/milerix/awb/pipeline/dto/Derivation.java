/*
 * An entity that computes one or more fields from an expression string. resolveReferences collects
 * the temp or output entities of the owner node whose mapping links back to this derivation's id.
 * It checks their count against derivationOutputCount, orders them by reference position, and
 * translates the original expression with a parser chosen for the owner node and job. It also
 * records the entities the expression reads and whether analytic functions appear. The translated
 * expression and the derived-field list are filled only by that call, and getExpression,
 * getDerivedField and the checksum read them.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.dag.api.DagNode;
import io.milerix.awb.sql.ExpressionParser;
import io.milerix.awb.sql.ExpressionParserFactory;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Derivation<T> extends Entity implements DagNode {

    /**
     * Chooses where resolveReferences looks for derived fields: TEMPORARY searches the owner's
     * temp entities, and OUTPUT searches its output entities.
     */
    public enum DERIVATION_OUTPUT_TYPE {
        TEMPORARY,
        OUTPUT
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Derivation.class);

    private static final String EXPRESSION_KEY = "expression";
    private static final String DERIVATION_TYPE_KEY = "derivation_output_type";
    private static final String DERIVATION_OUTPUT_COUNT_KEY = "derivation_output_count";
    private static final String CUSTOM_ATTRIBUTES_KEY = "custom_attributes";

    /**
     * The expression as written in the JSON, kept unchanged. The parsed form is held in
     * expression.
     */
    @JsonProperty(EXPRESSION_KEY)
    private String originalExpression;

    @JsonProperty(DERIVATION_TYPE_KEY)
    private DERIVATION_OUTPUT_TYPE derivationOutputType;

    public Derivation() {
        derivedFields = new ArrayList<>();
        expressionEntities = Sets.newHashSet();
    }

    /**
     * Copies type, count and original expression but starts with an empty derived-field list. The
     * parsed expression and expression entities are left unset, so the copy needs
     * resolveReferences before getExpression or the derived-field getters are used.
     */
    public Derivation(Derivation that) {
        super(that);
        this.derivationOutputType = that.derivationOutputType;
        this.derivationOutputCount = that.derivationOutputCount;
        this.originalExpression = that.originalExpression;
        derivedFields = new ArrayList<>();
    }

    @JsonProperty(DERIVATION_OUTPUT_COUNT_KEY)
    private int derivationOutputCount = 1;

    @JsonProperty(CUSTOM_ATTRIBUTES_KEY)
    private T customAttributes;

    @JsonIgnore
    private Set<Entity> expressionEntities;

    @JsonIgnore
    private List<Entity> derivedFields;

    @JsonIgnore
    private ExpressionParser.SubstitutedExpression expression;

    @JsonIgnore
    private boolean usesAnalyticsFunctions;

    public boolean isUsesAnalyticsFunctions() {
        return usesAnalyticsFunctions;
    }

    public void setExpression(String expression) {}

    /**
     * Precondition: resolveReferences must have translated originalExpression, because before that
     * the expression field is null.
     */
    public String getExpression() {
        return expression.get();
    }

    public void setOriginalExpression(String originalExpression) {
        this.originalExpression = originalExpression;
    }

    public String getOriginalExpression() {
        return originalExpression;
    }

    public DERIVATION_OUTPUT_TYPE getDerivationOutputType() {
        return derivationOutputType;
    }

    public void setDerivationOutputType(DERIVATION_OUTPUT_TYPE derivationOutputType) {
        this.derivationOutputType = derivationOutputType;
    }

    public int getDerivationOutputCount() {
        return derivationOutputCount;
    }

    public void setDerivationOutputCount(int derivationOutputCount) {
        this.derivationOutputCount = derivationOutputCount;
    }

    public List<Entity> getDerivedFields() {
        return derivedFields;
    }

    /**
     * Returns the derived field with the lowest reference position after sorting. It throws
     * IndexOutOfBoundsException if none were linked.
     */
    public Entity getDerivedField() {
        return derivedFields.get(0);
    }

    public String getDerivedFieldName() {
        return derivedFields.get(0).getGivenName();
    }

    @Override
    public long getChecksum() {
        // Uses the translated expression once one exists and the raw text before that, so the
        // checksum can change after resolution. Each term is weighted by 31 and added; for
        // example, an output count of 2 contributes 62.
        long checkSum = super.getChecksum()
                + 31 * AwbUtil.hashCode(expression != null ? expression.get() : originalExpression)
                + 31 * AwbUtil.hashcodeForEnums(derivationOutputType)
                + 31 * derivationOutputCount
                + 31 * AwbUtil.hashCode(customAttributes);
        return checkSum;
    }

    @Override
    public boolean shouldExclude() {
        return false;
    }

    @Override
    public Entity getEntityForSource(Entity that, PipelineNode source, boolean newID) {
        return null;
    }

    @Override
    public Entity getInputEntityForSink(Entity that, PipelineNode source) {
        return null;
    }

    @Override
    public Entity getOutputEntityForSink(Entity that, PipelineNode source) {
        return null;
    }

    public Set<Entity> getExpressionEntities() {
        return expressionEntities;
    }

    public T getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(T customAttributes) {
        this.customAttributes = customAttributes;
    }

    @Override
    protected void resolveReferences(Validator validator, JobContext jobContext) {
        // Reset so that a run without a parsable expression does not keep an earlier true value.
        // derivationOutputType must be set, because the branch below calls equals on it.
        this.usesAnalyticsFunctions = false;
        // Resolve derivedFields.
        if (derivationOutputType.equals(DERIVATION_OUTPUT_TYPE.TEMPORARY)) {
            // A temp entity belongs to this derivation when its mapping's linked id equals this
            // id. The contains check stops repeated resolution from adding the same entity twice.
            for (Entity temp : ownerNode.tempEntities) {
                if (temp.getMapping().getLinkedEntityId().equals(getId()) && !derivedFields.contains(temp))
                    derivedFields.add(temp);
            }
        } else if (derivationOutputType.equals(DERIVATION_OUTPUT_TYPE.OUTPUT)) {
            for (Entity output : ownerNode.outputEntities) {
                // Output entities must also have a DERIVATION or PROPERTY reference type, which
                // covers both derivation-backed and property-backed outputs.
                if ((output.getReferenceType().equals(Entity.Mapping.REFERENCE_TYPE.DERIVATION)
                        || output.getReferenceType().equals(Entity.Mapping.REFERENCE_TYPE.PROPERTY))
                        && output.getMapping().getLinkedEntityId().equals(getId())
                        && !derivedFields.contains(output))
                    derivedFields.add(output);
            }
        }

        // Validate derivedFields.
        validator.checkNotNull(
                derivedFields,
                "No fields derived from this derivation!",
                Severity.HIGH
        );

        // Example: a derivation declaring count 2 with only one linked output records a HIGH error
        // here, and resolution still goes on.
        validator.checkState(
                derivationOutputCount == derivedFields.size(),
                DERIVATION_OUTPUT_COUNT_KEY,
                "Number of fields derived from this derivation doesn't match the number of temp or output entities referring to this derivation.",
                Severity.HIGH
        );
        // Sorting by reference position index makes getDerivedField and getDerivedFieldName return
        // the field with the lowest index.
        derivedFields.sort(Comparator.comparingInt(Entity::getReferencePositionIndex));

        // Parse and verify the expression.
        ExpressionParser expressionParser = ExpressionParserFactory.getParser(ownerNode, jobContext);

        // Parsing is skipped unless the validator accepts originalExpression as non-null and
        // non-empty.
        if (validator.checkNotNullAndNotEmpty(originalExpression, EXPRESSION_KEY)) {
            try {
                expression = expressionParser.translateExpression(originalExpression);
                // The parser maps nodes to the entities the expression reads, and only the owner
                // node's set is kept, through a raw cast.
                expressionEntities = (Set) expressionParser.getExpressionEntities().get(ownerNode);
                this.usesAnalyticsFunctions = expressionParser.usesAnalyticsFunction();
            } catch (Exception e) {
                LOGGER.info("Error translating expression {}:\n{}", originalExpression,
                        Throwables.getStackTraceAsString(e));
                validator.addThrowable(e, Code.SYNTAX_ERROR, EXPRESSION_KEY);
            }
        }
    }
}
