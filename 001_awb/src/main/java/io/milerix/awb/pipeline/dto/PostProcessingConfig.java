/*
 * Holds a node's output repartitioning and sorting settings read from JSON, and turns the chosen
 * column names into output entities of the owning node. The constructor turns both features off
 * and sets one partition. resolveReferences fills the entity lists from the node's output.
 * getChecksum is built from the flags, the partition count and those resolved entities, so it
 * reflects the entities only after resolveReferences has run.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.milerix.awb.pipeline.errors.Validator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostProcessingConfig {
  private static final Logger LOGGER = LoggerFactory.getLogger(PostProcessingConfig.class);

  private static final String DISTRIBUTION_ENABLE_KEY = "is_repartitioning_enabled";
  private static final String DISTRIBUTION_COLUMNS_KEY = "repartition_columns";
  private static final String DISTRIBUTION_PARTITIONS_KEY = "number_of_partitions";
  private static final String SORTING_ENABLE_KEY = "is_sorting_enabled";
  private static final String SORTING_COLUMNS_KEY = "sort_columns";

  @JsonProperty(DISTRIBUTION_ENABLE_KEY)
  private boolean distributionEnabled;

  @JsonProperty(DISTRIBUTION_COLUMNS_KEY)
  private List<String> distributionColumnNames;

  /**
   * A boxed value: the constructor sets 1, but JSON can set it to null, which makes getChecksum
   * throw a NullPointerException on unboxing.
   */
  @JsonProperty(DISTRIBUTION_PARTITIONS_KEY)
  private Integer distributionPartitions;

  @JsonProperty(SORTING_ENABLE_KEY)
  private boolean sortingEnabled;

  @JsonProperty(SORTING_COLUMNS_KEY)
  private List<String> sortingColumnNames;

  /**
   * Not read from JSON; resolveReferences refills it from the distribution column names.
   */
  @JsonIgnore
  private List<Entity> distributionEntities = Lists.newArrayList();

  @JsonIgnore
  private List<Entity> sortEntities = Lists.newArrayList();

  public PostProcessingConfig() {
    this.setDistributionEnabled(false);
    this.setSortingEnabled(false);
    // Default number of distribution partitions is 1.
    this.setDistributionPartitions(1);
  }

  public boolean isDistributionEnabled() {
    return distributionEnabled;
  }

  public void setDistributionEnabled(boolean distributionEnabled) {
    this.distributionEnabled = distributionEnabled;
  }

  public List<String> getDistributionColumnNames() {
    return distributionColumnNames;
  }

  public void setDistributionColumnNames(List<String> distributionColumnNames) {
    this.distributionColumnNames = distributionColumnNames;
  }

  public boolean isSortingEnabled() {
    return sortingEnabled;
  }

  public void setSortingEnabled(boolean sortingEnabled) {
    this.sortingEnabled = sortingEnabled;
  }

  public List<String> getSortingColumnNames() {
    return sortingColumnNames;
  }

  public void setSortingColumnNames(List<String> sortingColumnNames) {
    this.sortingColumnNames = sortingColumnNames;
  }

  public List<Entity> getDistributionEntities() {
    return distributionEntities;
  }

  public void setDistributionEntities(List<Entity> distributionEntities) {
    this.distributionEntities = distributionEntities;
  }

  public List<Entity> getSortEntities() {
    return sortEntities;
  }

  public void setSortEntities(List<Entity> sortEntities) {
    this.sortEntities = sortEntities;
  }

  public Integer getDistributionPartitions() {
    return distributionPartitions;
  }

  public void setDistributionPartitions(Integer distributionPartitions) {
    this.distributionPartitions = distributionPartitions;
  }

  public void resolveReferences(Validator validator, PipelineNode pipelineNode) {
    validator.checkingField("post_configurations");
    // Clearing first keeps a second resolve from doubling the entries, which would change the
    // checksum.
    distributionEntities.clear();
    sortEntities.clear();
    // Sort keys are resolved only inside this branch, so the sorting settings are ignored when
    // repartitioning is off. With repartitioning on, a null column list throws a
    // NullPointerException, and an empty one fails the size check below with an
    // IllegalStateException.
    if (isDistributionEnabled()) {
      getDistributionColumnNames().forEach(columnName -> {
        // Each name must resolve to an output entity; a null result stops resolution with a
        // NullPointerException and leaves the earlier entities in the list.
        Entity redistributionEntity = pipelineNode.getOutputEntityByName(columnName);
        Preconditions.checkNotNull(
                redistributionEntity, "Redistribution Key not found in Output");
        distributionEntities.add(redistributionEntity);
        // Runs once per column and checks only that the partition count is non-null.
        Preconditions.checkNotNull(getDistributionPartitions(), "No of Partitions must be greater than 1");
      });
      Preconditions.checkState(distributionEntities.size() > 0, "No Redistribution Keys selected");
      if (isSortingEnabled()) {
        getSortingColumnNames().forEach(columnName -> {
          Entity sortEntity = pipelineNode.getOutputEntityByName(columnName);
          Preconditions.checkNotNull(sortEntity, "Sort Key not found in Output");
          sortEntities.add(sortEntity);
        });
        Preconditions.checkState(sortEntities.size() > 0, "No Sort Keys selected");
      }
    }
    // Not reached when a check above throws, so checkingField is then left without its matching
    // fieldChecked.
    validator.fieldChecked();
  }

  /**
   * Int terms for the flags and the partition count are added to long sums, and each entity
   * checksum counts 31 * 31 times. Example: repartitioning on, sorting off, 4 partitions and one
   * distribution entity with checksum 10 give 31 + 0 + 31 * 310 + 124 + 0 = 9765.
   */
  public long getChecksum() {
    return (31 * (isDistributionEnabled() ? 1 : 0)) +
            (31 * (isSortingEnabled() ? 1 : 0)) +
            (31L * distributionEntities.stream().mapToLong(i -> (31L * i.getChecksum())).sum()) +
            (31 * getDistributionPartitions()) +
            (31L * sortEntities.stream().mapToLong(i -> (31L * i.getChecksum())).sum());
  }
}
