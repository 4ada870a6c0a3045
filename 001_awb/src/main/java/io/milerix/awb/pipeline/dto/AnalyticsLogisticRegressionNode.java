/*
 * Logistic regression node that adds an iteration count, alpha and lambda to the labelled
 * analytics settings. These three are checked after the inherited feature, split and label checks,
 * and they are folded into the properties checksum.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;

public class AnalyticsLogisticRegressionNode extends AnalyticsNodeWithLabel<AnalyticsLogisticRegressionNode.Properties> {

	protected static class Properties extends AnalyticsNodeWithLabel.Properties {

		/**
		 * The JSON key names also serve as the field names in validation errors.
		 */
		private static final String MAX_ITERATIONS_KEY = "maximum_iterations";
		private static final String ALPHA_KEY = "alpha";
		private static final String LAMBDA_KEY = "lambda";

		@JsonProperty(MAX_ITERATIONS_KEY)
		private int maxIterations;

		@JsonProperty(ALPHA_KEY)
		private double alphaValue;

		@JsonProperty(LAMBDA_KEY)
		private double lambdaValue;

		@Override
		protected void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {
			super.resolveReferences(validator, node, jobContext);
			// Each check's boolean result gates the next, so a bad iteration count skips the alpha
			// and lambda checks and only the first failing value of the chain is reported.
			if(validator.checkState(maxIterations > 0, MAX_ITERATIONS_KEY, "Maximum iterations should be greater than 0!")
				&& validator.checkState(alphaValue > 0.0, ALPHA_KEY, "Elastic Net Value should be greater than 0!"))
					validator.checkState(lambdaValue > 0.0, LAMBDA_KEY, "Regression Value should be greater than 0!");
		}

		@Override
		protected long getChecksum() {
			// Each value is weighted by 31 and summed rather than chained like a running hash, so
			// maxIterations 100 adds 3100 whatever the other values are.
			return super.getChecksum()
					+ 31 * new Double(alphaValue).hashCode()
					+ 31 * new Double(lambdaValue).hashCode()
					+ 31 * maxIterations;
		}
	}

	public int getMaxIterations() {
		return properties.maxIterations;
	}

	public double getAlphaValue() {
		return properties.alphaValue;
	}

	public double getLambdaValue() {
		return properties.lambdaValue;
	}

	@Override
	protected Entity getPropertyEntityById(String id) {
		// Lookup by id finds nothing among this node's own settings.
		return null;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", properties='" + properties + '\'' +
				'}';
	}

	@Override
	public long getChecksum() {
		return super.getChecksum() + 31 * properties.getChecksum();
	}
}
