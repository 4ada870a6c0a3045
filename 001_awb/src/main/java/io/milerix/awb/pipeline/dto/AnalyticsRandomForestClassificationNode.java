/*
 * A random forest classification node whose Properties add a tree count, a maximum depth and a
 * subsampling rate to the labelled-node properties bound from JSON. resolveReferences runs the
 * parent checks first, then range-checks the three values through the validator. getChecksum folds
 * the three values into the parent checksum, and the getters read them straight from properties.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;

public class AnalyticsRandomForestClassificationNode
    extends AnalyticsNodeWithLabel<AnalyticsRandomForestClassificationNode.Properties> {

  protected static class Properties extends AnalyticsNodeWithLabel.Properties {
    private static final String NUMBER_OF_TREES_KEY = "number_of_trees";
    private static final String MAXIMUM_DEPTH_KEY = "maximum_depth";
    private static final String SUBSAMPLING_RATE_KEY = "subsampling_rate";

    @JsonProperty(NUMBER_OF_TREES_KEY)
    private int numberOfTrees;

    @JsonProperty(MAXIMUM_DEPTH_KEY)
    private int maximumDepth;

    @JsonProperty(SUBSAMPLING_RATE_KEY)
    private double subsamplingRate;

    @Override
    protected void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {
      super.resolveReferences(validator, node, jobContext);
      // Each failed check is reported under its JSON key, so errors point at the offending field.
      validator.checkState(numberOfTrees > 0, NUMBER_OF_TREES_KEY, "Number of trees should be greater than 0!");
      // The accepted depth is 1 to 30 inclusive.
      validator.checkState(maximumDepth > 0 && maximumDepth <= 30, MAXIMUM_DEPTH_KEY,
          "Maximum depth should be greater than 0 and less than 30!");
      // Only a lower bound is checked here.
      validator.checkState(subsamplingRate > 0, SUBSAMPLING_RATE_KEY, "Subsampling rate should be greater than 0!");
    }

    @Override
    protected long getChecksum() {
      // Each value gets the same weight of 31, so swapping tree count and depth gives the same
      // sum. For example, 10 trees and depth 5 add 31*10 + 31*5 = 465, plus 31 times the Double
      // hash of the rate.
      return super.getChecksum() + (31 * numberOfTrees) + (31 * maximumDepth)
          + (31 * new Double(subsamplingRate).hashCode());
    }

  }

  @Override
  protected Entity getPropertyEntityById(String id) {
    // Returns null for every id, since no property of this node names another entity.
    return null;
  }

  @Override
  public String toString() {
    return "AnalyticsDecisionTreeNode {" + "id='" + id + '\'' + ", name='" + name + '\'' + ", properties='" + properties
        + '\'' + "}";
  }

  public int getNumberOfTrees() {
    return properties.numberOfTrees;
  }

  public int getMaximumDepth() {
    return properties.maximumDepth;
  }

  public double getSubsamplingRate() {
    return properties.subsamplingRate;
  }

}
