/*
 * Describes a pipeline step that derives one output column by matching input columns against rules
 * kept in a table or a rule file. The JSON-bound Properties hold the source, the derivations and
 * the rule columns, and setProperties indexes each derivation by id so getPropertyEntityById can
 * find it. resolveReferences validates the source fields, links the first derivation to its output
 * entity, splits the rules into exact lookups and ranges, and gathers the input entities the rules
 * read. setEntitiesUsedFromParent then marks those entities on the first parent. RangeColumn,
 * RangeRule and RuleId are serializable holders for range-rule data.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.utils.config.AwbUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupNode extends PipelineNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(LookupNode.class);

  /**
   * toString returns the same lowercase text as the constant name, so file prints as "file".
   */
  public enum SourceType {
    table("table"), file("file");
    private final String text;

    SourceType(String text) {
      this.text = text;
    }

    @Override public String toString() {
      return this.text;
    }
  }

  /**
   * Rule kind read from the "type" key; resolveReferences treats lookup as an exact match and any
   * other value, including null, as a range.
   */
  public enum RuleType {
    range, lookup
  }

  /**
   * Maps derivation id to derivation and is kept out of JSON; setProperties fills it and
   * getPropertyEntityById reads it.
   */
  @JsonIgnore
  private Map<String, Entity> idEntityMap = Maps.newHashMap();
  private Properties properties;

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
    // A null argument clears the field but leaves the entries already in idEntityMap.
    if (properties == null) {
      return;
    }

    // Derivations are entities here, indexed by their own id.
    for (Entity entity : properties.getDerivations()) {
      addEntityToMap(idEntityMap, entity.getId(), entity);
    }
  }

  public static class Properties {
    private static final String SOURCE_TYPE_KEY = "source_type";
    private static final String SCHEMA_NAME = "schema_name";
    private static final String TABLE_NAME = "table_name";
    private static final String RULE_PATH = "rule_path";
    private static final String DERIVATIONS = "derivations";
    private static final String PRIORITY_COLUMN_NAME = "priority_column";
    private static final String DEFAULT_VALUE = "default_value";
    private static final String RULES = "rules";
    @JsonProperty(SOURCE_TYPE_KEY)
    private SourceType sourceType = SourceType.table;

    @JsonProperty(SCHEMA_NAME)
    private String schemaName;

    @JsonProperty(TABLE_NAME)
    private String tableName;

    @JsonProperty(RULE_PATH)
    private String rulePath;

    // Field to place the output
    @JsonProperty(DERIVATIONS)
    private List<Derivation> derivations;

    /**
     * Not read from JSON: resolveReferences fills it with the given name of the linked output
     * entity and then lowercases it.
     */
    @JsonIgnore
    private String deriveColumnName;

    @JsonProperty(PRIORITY_COLUMN_NAME)
    private String priorityColumnName;

    @JsonProperty(DEFAULT_VALUE)
    private String defaultValue;

    /**
     * Starts empty so the rule loops in resolveReferences do nothing when the rules key is absent.
     */
    @JsonProperty(RULES)
    private List<RuleColumn> ruleColumns = Lists.newArrayListWithCapacity(0);

    /**
     * Derived from ruleColumns by resolveReferences: maps input column name to lookup column, for
     * lookup rules only.
     */
    @JsonIgnore
    private Map<String, String> lookupColumns;

    /**
     * Holds the rule columns that are not lookups, filled by resolveReferences in rule order.
     */
    @JsonIgnore
    private List<RuleColumn> rangeColumns;

    /**
     * Holds the input entities of every rule column, lookup and range alike; because this is a
     * set, a column named by two rules appears once.
     */
    @JsonIgnore
    private Set<Entity> rangeColumnEntities = Sets.newHashSet();

    /**
     * With these defaults, an absent derivations key still passes the not-null check in
     * resolveReferences, while an explicit null fails it.
     */
    public Properties() {
      this.lookupColumns = Maps.newHashMap();
      this.rangeColumns = Lists.newArrayListWithCapacity(0);
      this.derivations = Lists.newArrayListWithCapacity(0);
    }

    /**
     * Must run after the JSON is bound. Each call appends to rangeColumns and to the first
     * derivation's derived fields, so a second call on the same node adds the same entries again.
     */
    public void resolveReferences(Validator validator,LookupNode node, JobContext jobContext) {

      jobContext.getResolutionSeverity();

      validator.checkNotNull(derivations, "derivations", Severity.HIGH);

      // A file source needs rule_path; every other type, which here means table, needs schema_name
      // and table_name.
      if (getSourceType() == SourceType.file) {
        validator.checkNotNull(rulePath, RULE_PATH, Severity.HIGH);
      } else {
        validator.checkNotNull(schemaName, SCHEMA_NAME, Severity.HIGH);
        validator.checkNotNull(tableName, TABLE_NAME, Severity.HIGH);
      }

      String derivtaionId;
      Entity output;

// The labelled block lets the break leave both the if and the loop at the first match; with no
// match, deriveColumnName keeps whatever value it had.
findoutput:
      {
        // Only the first derivation is linked. Example: with derivation id d1, output A linked to
        // d0 and output B a PROPERTY linked to d1, B is added to the derived fields and its given
        // name becomes deriveColumnName.
        if (this.getDerivations() != null && !this.getDerivations().isEmpty()) {
          derivtaionId = this.getDerivations().get(0).getId();
          // The first output entity linked to the derivation becomes its derived field
          for (Entity entity : node.outputEntities) {
            output = entity;
            // The reference-type test comes first, so getMapping is only called on PROPERTY
            // entities.
            if (output.getReferenceType().equals(Entity.Mapping.REFERENCE_TYPE.PROPERTY) && output.getMapping().getLinkedEntityId().equals(derivtaionId)) {
              validator.checkNotNull(this.getDerivations().get(0).getDerivedFields(), "No fields derived from the derivation",Severity.HIGH);
              this.getDerivations().get(0).getDerivedFields().add(output);
              deriveColumnName = output.getGivenName();

              break findoutput;
            }
          }
        }
      }

      // Two lookup rules on the same input column keep only the later lookup column, because the
      // map key is replaced; range rules are all kept.
      ruleColumns.forEach(i -> {
        if (i.getRuleType() == RuleType.lookup) {
          lookupColumns.put(i.getInputColumnName(), i.getLookupColumn());
        } else {
          rangeColumns.add(i);
        }
      });

      // Every rule, not only range rules, contributes its input entity here, so lookup columns are
      // also marked as used from the parent.
      ruleColumns.forEach(i -> {
        Entity rangeColumnEntity = node.getInputOrTempEntityByName(i.getInputColumnName().toLowerCase());
        rangeColumnEntities.add(rangeColumnEntity);
      });

      // Both names are stored lowercased after resolution; a null stays null.
      deriveColumnName = (deriveColumnName != null) ? deriveColumnName.toLowerCase() : deriveColumnName;
      priorityColumnName = (priorityColumnName != null) ? priorityColumnName.toLowerCase() : priorityColumnName;
    }

    /**
     * Besides lookupColumns, the derived rangeColumns, rangeColumnEntities and deriveColumnName
     * are not part of the sum. RuleColumn sums leave out the rule type, so switching a rule
     * between lookup and range keeps the checksum.
     */
    public long getChecksum() {
      // Each term is multiplied by 31 and summed, not chained, so swapping equal-hash fields gives
      // the same checksum. lookupColumns is left out.
      return this.getDerivations().stream().mapToLong(i -> 31L * i.getChecksum()).sum()
          + 31 * AwbUtil.hashcodeForEnums(sourceType) + 31 * AwbUtil.hashCode(schemaName)
          + 31 * AwbUtil.hashCode(tableName) + 31 * AwbUtil.hashCode(rulePath)
          + 31 * AwbUtil.hashCode(priorityColumnName) + 31 * AwbUtil.hashCode(defaultValue)
          + this.getRuleColumns().stream()
          .mapToLong(i -> 31L * i.getChecksum()).sum();
    }

    public SourceType getSourceType() {
      return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
      this.sourceType = sourceType;
    }

    public String getSchemaName() {
      return schemaName;
    }

    public void setSchemaName(String schemaName) {
      this.schemaName = schemaName;
    }

    public String getTableName() {
      return tableName;
    }

    public void setTableName(String tableName) {
      this.tableName = tableName;
    }

    public String getRulePath() {
      return rulePath;
    }

    public void setRulePath(String rulePath) {
      this.rulePath = rulePath;
    }

    public List<RuleColumn> getRuleColumns() {
      return ruleColumns;
    }

    public void setRuleColumns(List<RuleColumn> ruleColumns) {
      this.ruleColumns = ruleColumns;
    }

    public String getDeriveColumnName() {
      return deriveColumnName;
    }

    public void setDeriveColumnName(String deriveColumnName) {
      this.deriveColumnName = deriveColumnName;
    }

    public String getPriorityColumnName() {
      return priorityColumnName;
    }

    public void setPriorityColumnName(String priorityColumnName) {
      this.priorityColumnName = priorityColumnName;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
    }

    /**
     * True exactly when no priority_column was given.
     */
    public boolean isPriorityIgnore() {
      if (priorityColumnName != null) {
        return false;
      }
      return true;
    }

    public Map<String, String> getLookupColumns() {
      return lookupColumns;
    }

    public void setLookupColumns(Map<String, String> lookupColumns) {
      this.lookupColumns = lookupColumns;
    }

    public List<RuleColumn> getRangeColumns() {
      return rangeColumns;
    }

    public void setRangeColumns(List<RuleColumn> rangeColumns) {
      this.rangeColumns = rangeColumns;
    }

    public List<Derivation> getDerivations() {
      return derivations;
    }

    public void setDerivations(List<Derivation> derivations) {
      this.derivations = derivations;
    }

    public Set<Entity> getRangeColumnEntities() {
      return rangeColumnEntities;
    }
  }

  /**
   * One entry of the rules list: a lookup rule uses lookup_table_column and a range rule uses
   * range_start_column and range_end_column, both against input_table_column.
   */
  public static class RuleColumn {
    private static final String INPUT_COLUMN_NAME = "input_table_column";
    private static final String RANGE_START_COLUMN = "range_start_column";
    private static final String RANGE_END_COLUMN = "range_end_column";
    private static final String LOOKUP_COLUMN = "lookup_table_column";
    private static final String RULE_TYPE = "type";
    @JsonProperty(INPUT_COLUMN_NAME)
    private String inputColumnName;
    @JsonProperty(RANGE_START_COLUMN)
    private String rangeStartColumn;
    @JsonProperty(RANGE_END_COLUMN)
    private String rangeEndColumn;
    @JsonProperty(LOOKUP_COLUMN)
    private String lookupColumn;
    @JsonProperty(RULE_TYPE)
    private RuleType ruleType;

    public RuleColumn() {
    }

    public String getInputColumnName() {
      return inputColumnName;
    }

    public void setInputColumnName(String inputColumnName) {
      this.inputColumnName = inputColumnName;
    }

    public String getRangeStartColumn() {
      return rangeStartColumn;
    }

    public void setRangeStartColumn(String rangeStartColumn) {
      this.rangeStartColumn = rangeStartColumn;
    }

    public String getRangeEndColumn() {
      return rangeEndColumn;
    }

    public void setRangeEndColumn(String rangeEndColumn) {
      this.rangeEndColumn = rangeEndColumn;
    }

    public String getLookupColumn() {
      return lookupColumn;
    }

    public void setLookupColumn(String lookupColumn) {
      this.lookupColumn = lookupColumn;
    }

    public RuleType getRuleType() {
      return ruleType;
    }

    public void setRuleType(RuleType ruleType) {
      this.ruleType = ruleType;
    }

    /**
     * Private, yet Properties.getChecksum can call it because both classes are nested in
     * LookupNode.
     */
    private long getChecksum() {
      long checkSum = 31 * AwbUtil.hashCode(inputColumnName) + 31 * AwbUtil
          .hashCode(rangeStartColumn) + 31 * AwbUtil.hashCode(rangeEndColumn) + 31 * AwbUtil
          .hashCode(lookupColumn);
      return checkSum;
    }
  }

  /**
   * Names a ranged input column and its min and max columns, with their indexes; the indexes are 0
   * until set.
   */
  public static class RangeColumn implements Serializable {
    private String columnName;
    private String minName;
    private String maxName;
    private int minIndex;
    private int maxIndex;

    public RangeColumn() {
    }

    public int getMinIndex() {
      return minIndex;
    }

    public void setMinIndex(int minIndex) {
      this.minIndex = minIndex;
    }

    public int getMaxIndex() {
      return maxIndex;
    }

    public void setMaxIndex(int maxIndex) {
      this.maxIndex = maxIndex;
    }

    public String getColumnName() {
      return columnName;
    }

    public void setColumnName(String columnName) {
      this.columnName = columnName;
    }

    public String getMinName() {
      return minName;
    }

    public void setMinName(String minName) {
      this.minName = minName;
    }

    public String getMaxName() {
      return maxName;
    }

    public void setMaxName(String maxName) {
      this.maxName = maxName;
    }
  }

  public static class RangeRule implements Serializable {
    /**
     * Shared by every RangeRule; because it is static, it is not written when a rule is
     * serialized.
     */
    private static int ruleNumber=0;
    private String ruleId;
    /**
     * Stays -1 until a priority is set.
     */
    private Integer priority = -1;
    private String result;
    /**
     * Taken from the shared counter at construction: the first rule built in the JVM gets 0, the
     * next gets 1, and so on.
     */
    private int rowNumber = ruleNumber++;
    // Map of column type vs range column.
    private Map<String, RangeColumn> rangedColumnsMap = new HashMap<>();
    // Map of column and min value and max value of that column.
    private Map<String, ImmutablePair<String, String>> rangedColumnValuesMap = new HashMap<>();

    public RangeRule() {
    }

    public String getRuleId() {
      return ruleId;
    }

    public void setRuleId(String ruleId) {
      this.ruleId = ruleId;
    }

    public Integer getPriority() {
      return priority;
    }

    public void setPriority(Integer priority) {
      this.priority = priority;
    }

    public String getResult() {
      return result;
    }

    public void setResult(String result) {
      this.result = result;
    }

    public int getRowNumber() {
      return rowNumber;
    }

    public Map<String, RangeColumn> getRangedColumnsMap() {
      return rangedColumnsMap;
    }

    public RangeColumn getRangedColumn(String key) {
      return rangedColumnsMap.get(key);
    }

    public void addToRangedColumns(String key, RangeColumn r) {
      this.rangedColumnsMap.put(key, r);
    }

    public Map<String, ImmutablePair<String, String>> getRangedColumnValuesMap() {
      return rangedColumnValuesMap;
    }

    /**
     * Returns null when the key was never set; the stored min may itself be null.
     */
    public String getMinimumValue(String key) {
      if (rangedColumnValuesMap.containsKey(key)) {
        return rangedColumnValuesMap.get(key).getLeft();
      } else {
        return null;
      }
    }

    public String getMaximumValue(String key) {
      if (rangedColumnValuesMap.containsKey(key)) {
        return rangedColumnValuesMap.get(key).getRight();
      } else {
        return null;
      }
    }

    /**
     * The first values stored for a key win. Example: setRangedValue("age","10","20") followed by
     * ("age","30","40") leaves min "10" and max "20".
     */
    public void setRangedValue(String key, String min, String max) {
      if (!rangedColumnValuesMap.containsKey(key)) {
        ImmutablePair<String, String> rangedValue = new ImmutablePair<>(min, max);
        rangedColumnValuesMap.put(key, rangedValue);
      }
    }

    @Override public String toString() {
      final StringBuilder sb = new StringBuilder("Range Rule {");
      // Prints the shared counter, which is how many rules have been built, while rowNumber is
      // this rule's own number.
      sb.append("ruleNumber='").append(ruleNumber).append('\'');
      sb.append(", ruleId='").append(ruleId).append('\'');
      sb.append(", priority='").append(priority).append('\'');
      sb.append(", result=").append(getResult());
      sb.append(", rowNumber='").append(rowNumber).append('\'');
      sb.append(", rangedColumnMap='").append(rangedColumnsMap.toString()).append('\'');
      sb.append(", rangedColumnValuesMap='").append(rangedColumnValuesMap.toString()).append('\'');
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Groups rule ids under one upper value, which is kept as a string.
   */
  public static class RuleId implements Serializable {
    private String upperValue;
    private List<String> ruleIds = new ArrayList<>();

    public RuleId() {
    }

    public String getUpperValue() {
      return upperValue;
    }

    /**
     * Any parse failure, including a null or non-numeric value, gives BigInteger.ZERO, so "12a"
     * and "0" both yield 0 while "-5" gives -5.
     */
    public BigInteger getUpperValueInt() {
      try {
        BigInteger upperInt = new BigInteger(upperValue);
        return upperInt;
      } catch (Exception e) {
        return BigInteger.ZERO;
      }
    }

    public void setUpperValue(String upperValue) {
      this.upperValue = upperValue;
    }

    public List<String> getRuleIds() {
      return ruleIds;
    }

    public void setRuleIds(List<String> ruleIds) {
      this.ruleIds = ruleIds;
    }

    public void addToRuleIds(String ruleId) {
      this.ruleIds.add(ruleId);
    }
  }


  /**
   * Case-insensitive check that a rule links inputColumn to ruleColumn, either as a lookup pair or
   * as a range start or end. It reads the collections built by resolveReferences, so it returns
   * false before that runs. Example: a range rule on Age with start MinAge matches ("age",
   * "minage").
   */
  public boolean isRuleExist(String inputColumn, String ruleColumn) {
    for (Map.Entry<String, String> entry : this.getProperties().getLookupColumns().entrySet()) {
      if (entry.getKey().equalsIgnoreCase(inputColumn) && entry.getValue().equalsIgnoreCase(ruleColumn)) {
        return true;
      }
    }

    for (RuleColumn rangeColumn : this.getProperties().getRangeColumns()) {
      if (rangeColumn.getInputColumnName().equalsIgnoreCase(inputColumn) &&
          ( rangeColumn.getRangeStartColumn().equalsIgnoreCase(ruleColumn) ||
              rangeColumn.getRangeEndColumn().equalsIgnoreCase(ruleColumn))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Wraps the properties check in checkingField and fieldChecked so that its reports are tied to
   * the properties field.
   */
  @Override public void resolveReferences(Validator validator, JobContext jobContext) {
    validator.checkingField("properties");
    properties.resolveReferences(validator, this, jobContext);
    validator.fieldChecked();
  }

  /**
   * Only the first parent is used, and nothing is marked when no rule input entities were
   * gathered, so resolveReferences must run first.
   */
  @Override protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
    PipelineNode parent = parents.get(0);
    if (properties.rangeColumnEntities.size() > 0) {
      setEntitiesUsedFromParent(parent, properties.rangeColumnEntities);
    }
  }

  @Override protected Entity getPropertyEntityById(String id) {
    return idEntityMap.get(id);
  }

  @Override public boolean isInteractiveCutPoint() {
    return false;
  }

  /**
   * Combines the node-level checksum with the properties sum, so any change to the rules, source
   * or derivations that Properties counts shows up here.
   */
  @Override public long getChecksum() {
    return super.getChecksum() + (31L * properties.getChecksum());
  }
}
