/*
 * Base for analytics nodes that also need a label column. The label name is resolved after the
 * common feature, split and prediction checks, it is added to the properties checksum, and it is
 * marked as used from the parent together with the required feature entities.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;

public abstract class AnalyticsNodeWithLabel<T extends AnalyticsNodeWithLabel.Properties> extends AnalyticsNode<T> {

    static class Properties extends AnalyticsNode.Properties {

        private static final String LABEL_KEY = "label";

        @JsonProperty(LABEL_KEY)
        private String labelColumnProperties;

        @JsonIgnore
        protected Entity label;

        @Override
        protected void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {
            super.resolveReferences(validator, node, jobContext);
            // The label is looked up among input or temporary entities, like the features, not
            // among outputs like the prediction. A name that does not resolve is reported with
            // HIGH severity.
            if(validator.checkNotNullAndNotEmpty(labelColumnProperties, LABEL_KEY)) {
				label = node.getInputOrTempEntityByName(labelColumnProperties);
				validator.checkNotNull(label, LABEL_KEY, Severity.HIGH);
			}
        }

        @Override
        public String toString() {
            return super.toString() + "Properties {label=" + labelColumnProperties + '}';
        }

		@Override
		protected long getChecksum() {
			// Adds the 31-weighted label hash to the common properties checksum.
			return super.getChecksum() + 31 * AwbUtil.hashCode(labelColumnProperties);
		}
	}

    public Entity getLabel() {
        return properties.label;
    }
	@Override
	public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
		// The base call marks the required feature entities first; the label is then marked from
		// the same first parent.
		super.setEntitiesUsedFromParent(parents);
		PipelineNode parent = parents.get(0);
		setEntitiesUsedFromParent(parent, Sets.newHashSet(this.properties.label));
	}
}
