/*
 * K-means clustering variant of an analytics node. It adds the number of centroids and the
 * iteration cap to the analytics properties and extends validation and the checksum to cover them.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;

public class AnalyticsKMeansClusteringNode extends
        AnalyticsNode<AnalyticsKMeansClusteringNode.Properties> {
    public static class Properties extends AnalyticsNode.Properties {

        private final static String MAX_ITERATIONS_KEY = "maximum_iterations";
        private final static String K_KEY = "number_of_centroids";

        @JsonProperty(K_KEY)
        private int k;
        @JsonProperty(MAX_ITERATIONS_KEY)
        private int maxIterations;

        @Override
        protected void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {
            // The split is set to 99 before the parent's validation runs, replacing any value read
            // from JSON.
            super.setSplit(99);
            super.resolveReferences(validator, node, jobContext);
            // At least one iteration and at least two centroids are required.
            validator.checkState(maxIterations > 0, MAX_ITERATIONS_KEY,
                    "Maximum iterations should be greater than 0!");
            validator.checkState(k > 1, K_KEY,
                    "Number of centroids should be greater than 1!");
        }

        @Override
        protected long getChecksum() {
            // For k = 3 and 20 iterations, this adds 93 + 620 = 713 to the parent checksum.
            return super.getChecksum() + 31 * k + 31 * maxIterations;
        }

    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        // No entities come from this node's properties, so every lookup by id returns null.
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", properties='" + properties + '\'' +
                '}';
    }

    public int getK() {
        return properties.k;
    }
    public int getMaxIterations() {
        return properties.maxIterations;
    }
}
