/*
 * Models an aggregation step as a list of derivations, each tagged as a group-by or an aggregate
 * through its CustomAttributes. The node is filled either from JSON properties or through the
 * NodeConfig sequence preConfigure, configure, postConfigure. That sequence wires one parent's
 * columns as inputs, builds derivations from the context's group-by and aggregate maps, then
 * exposes their derived fields as outputs. setProperties indexes derivations by id for entity
 * lookup, resolveReferences validates them against the job's DAG, and the checksum folds in every
 * derivation.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.AggregateContext;
import io.milerix.awb.utils.column.ColumnUtils;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateNode extends PipelineNode
    implements NodeConfig<AggregateContext> {
  private static final Logger LOGGER = LoggerFactory.getLogger(AggregateNode.class);

  public enum DeriveType {
    GROUPBY,
    AGGREGATE
  }

  /**
   * Compares the name with each derivation's original expression, ignoring case, and returns the
   * id of the first match. It returns null when there are no derivations or no match.
   */
  public static String getDerivationIdFromName(AggregateNode node, String name) {
    AggregateNode.Properties nodeProperties = node.getProperties();
    List<Derivation<CustomAttributes>> derivations = nodeProperties.getDerives();
    if (derivations == null) {
      return null;
    }
    for (Derivation c : derivations) {
      if (c.getOriginalExpression().equalsIgnoreCase(name)) {
        return c.getId();
      }
    }
    return null;
  }

  public static class CustomAttributes {

    private static final String DERIVE_TYPE_KEY = "derive_type";
    private static final String MODE_KEY = "mode";
    private static final String AGGREGATE_DISTINCT_KEY = "aggregate_is_distinct";
    private static final String AGGREGATE_FUNCTION_KEY = "aggregate_function";
    private static final String AGGREGATE_COLUMN_KEY = "aggregate_column_name";

    @JsonProperty(DERIVE_TYPE_KEY)
    private DeriveType deriveType;

    @JsonProperty(MODE_KEY)
    private PipelineNode.Mode mode;

    @JsonProperty(AGGREGATE_DISTINCT_KEY)
    private boolean isDistinct;

    @JsonProperty(AGGREGATE_FUNCTION_KEY)
    private String functionName;

    @JsonProperty(AGGREGATE_COLUMN_KEY)
    private String columnName;

    public void resolveReferences(Validator validator, PipelineNode node, JobContext jobContext) {
      validator.checkNotNullAndNotEmpty(DERIVE_TYPE_KEY, this.deriveType);
      validator.checkNotNullAndNotEmpty(MODE_KEY, this.mode);
    }

    public DeriveType getDeriveType() {
      return deriveType;
    }

    public void setDeriveType(DeriveType deriveType) {
      this.deriveType = deriveType;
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
      // Sums the field hashes, each multiplied by 31, with distinct adding 31 or 0. A null derive
      // type or mode throws NullPointerException, which is why resolveReferences checks both.
      // Because the terms are summed, swapping the function name and column name values gives the
      // same hash.
      return (this.isDistinct ? 31 : 0) + 31 * this.deriveType.name().hashCode()
          + 31 * this.mode.name().hashCode() + 31 * AwbUtil.hashCode(this.functionName)
          + 31 * AwbUtil.hashCode(this.columnName);
    }
  }


  public static class Properties {

    private static final String DERIVATIONS_KEY = "derivations";

    @JsonProperty(DERIVATIONS_KEY)
    private List<Derivation<CustomAttributes>> derives;

    public List<Derivation<CustomAttributes>> getDerives() {
      return derives;
    }

    public void setDerives(List<Derivation<CustomAttributes>> derives) {
      this.derives = derives;
    }

    /**
     * Reads the parent count from the DAG stored on the job context, so that DAG must be set
     * first. With any count other than one, it stops before the derivations are checked.
     */
    private void resolveReferences(Validator validator, AggregateNode node,
        JobContext jobContext) {
      List<PipelineNode> incomingNodes = jobContext.getPipelineNodeDag().getIncomingNodes(node);
      if (!validator.checkState(incomingNodes.size() == 1, "Wrong number of input nodes")) {
        return;
      }
      validator.checkState(derives != null && !derives.isEmpty(),
          "No group by columns or derive values specified!");
      // Each derivation is validated first, and its custom attributes are checked in a second,
      // separate pass over the list.
      if (derives != null && derives.size() > 0) {
        validator.checkList(derives, DERIVATIONS_KEY,
            derive -> derive.resolveReferences(validator, node, jobContext));
        validator.checkList(derives, DERIVATIONS_KEY, c -> c.getCustomAttributes()
            .resolveReferences(validator, node, jobContext));
      } else {
        // A null or empty list is replaced by an empty one so getChecksum can stream it. The early
        // return above skips this step, so a null list stays null in that case.
        derives = Lists.newArrayListWithCapacity(0);
      }
    }

    private long getChecksum() {
      // Order-insensitive sum; two derivations with checksums 2 and 5 give 31*2 + 31*5 = 217.
      return derives.stream().mapToLong(i -> 31L * i.getChecksum()).sum();
    }
  }

  /**
   * Derivations keyed by id, filled only in setProperties; derivations added to the Properties
   * object afterwards are not indexed.
   */
  @JsonIgnore
  private Map<String, Entity> idEntityMap = Maps.newHashMap();

  private AggregateNode.Properties properties;

  /**
   * Falls back to a new empty list so callers can iterate without a null check, but changes made
   * to that list are not kept.
   */
  public List<Derivation<CustomAttributes>> getPropertyDerives() {
    return properties.derives == null ? Lists.newArrayList() : properties.derives;
  }

  public void setProperties(AggregateNode.Properties properties) {
    this.properties = properties;
    for (Entity entity : getPropertyDerives()) {
      addEntityToMap(idEntityMap, entity.getId(), entity);
    }
  }

  public AggregateNode.Properties getProperties() {
    return properties;
  }

  @Override
  protected void resolveReferences(Validator validator, JobContext jobContext) {
    validator.checkingField("properties");
    this.properties.resolveReferences(validator, this, jobContext);
    validator.fieldChecked();
  }

  @Override
  protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
    PipelineNode parent = parents.get(0);
    // Group-by expression columns are always marked used on the first parent. An aggregate's
    // columns are marked only when this node's own output field for it is in use.
    if (getGroupBys().size() > 0) {
      getGroupBys()
          .forEach(groupBy -> setEntitiesUsedFromParent(parent, groupBy.getExpressionEntities()));
    }
    if (getAggregates().size() > 0) {
      setEntitiesUsedFromParent(parent, getAggregates().stream()
          .filter(derive -> this.outputEntitiesUsed.contains(derive.getDerivedField()))
          .flatMap(derive -> derive.getExpressionEntities().stream())
          .collect(Collectors.toSet()));
    }
  }

  @Override
  protected Entity getPropertyEntityById(String id) {
    return this.idEntityMap.get(id);
  }

  /**
   * A derivation whose derive type is null appears in neither this list nor getAggregates.
   */
  public List<Derivation<CustomAttributes>> getGroupBys() {
    return getPropertyDerives().stream()
        .filter(i -> i.getCustomAttributes().getDeriveType() == DeriveType.GROUPBY)
        .collect(Collectors.toList());
  }

  public List<Derivation<CustomAttributes>> getAggregates() {
    return getPropertyDerives().stream()
        .filter(i -> i.getCustomAttributes().getDeriveType() == DeriveType.AGGREGATE)
        .collect(Collectors.toList());
  }

  @Override
  public boolean isInteractiveCutPoint() {
    return true;
  }

  @Override
  public long getChecksum() {
    return super.getChecksum() + 31L * this.properties.getChecksum();
  }

  @Override
  public void preConfigure(AggregateContext context) {
    // Exactly one parent is required, mirroring the single-input check in
    // Properties.resolveReferences.
    Preconditions.checkState(context.getParents() != null && context.getParents().size() == 1,
        "Parent node is not specified..");
    PipelineNode parent = (PipelineNode) context.getParents().get(0);

    Preconditions.checkNotNull(context.getNodeId(), "Id is required to create Node");
    // With node id 3 this gives the id AGGREGATE_3 and the name Aggregate3; %d requires the id to
    // be an integral value.
    setId(String.format("%s_%d", "AGGREGATE", context.getNodeId()));
    setName("Aggregate" + context.getNodeId());

    // Add input ports
    Port input_port = ColumnUtils.getPort("P0", parent);
    addInputPort(input_port.getId(), input_port);

    // Creates one input entity per parent output column, keyed by the column's given name and
    // mapped through the port, so every parent column is available to the derivations.
    setInputEntities(
        parent.getOutputEntities()
            .stream()
            .map(i -> ColumnUtils
                .getColumn(i.getGivenName(), true, parent, this, Entity.Mapping.REFERENCE_TYPE.PORT))
            .collect(Collectors.toList()));
  }

  @Override
  public void configure(AggregateContext context) {
    AggregateNode.Properties properties = new AggregateNode.Properties();

    Preconditions.checkNotNull(context.getGroupBys(), "Group by list can not be null");
    // Each map entry becomes one output derivation. The key is the output column name, from which
    // the column id and derived field are built; the value is the expression, formatted by the
    // context's SQL converter utils.
    List<Derivation<AggregateNode.CustomAttributes>> groupbys = context.getGroupBys().entrySet()
        .stream().map(i -> {
          Derivation<AggregateNode.CustomAttributes> derive = new Derivation<>();
          String columnId = ColumnUtils
              .getColumnId(i.getKey(), Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT);
          List<Entity> derivedFields = derive.getDerivedFields();
          derivedFields.add(ColumnUtils.getColumn(i.getKey(), this,
              Entity.Mapping.REFERENCE_TYPE.PROPERTY, columnId, false));
          derive.setGivenName(i.getKey());
          derive.setId(columnId);
          derive.setOriginalExpression(context.getSqlConverterUtils()
              .formatString(i.getValue(), false));
          derive.setDerivationOutputType(
              Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT);
          AggregateNode.CustomAttributes groupByAttribute = new AggregateNode.CustomAttributes();
          groupByAttribute.setDeriveType(AggregateNode.DeriveType.GROUPBY);
          groupByAttribute.setMode(Mode.ADVANCED);
          derive.setCustomAttributes(groupByAttribute);
          return derive;
        }).collect(Collectors.toList());

    // Aggregate entries are built the same way and differ only in the AGGREGATE derive type;
    // either map may be empty but not null.
    Preconditions.checkNotNull(context.getAggExpression(), "Aggregate expression list can not be null");
    List<Derivation<AggregateNode.CustomAttributes>> aggregates = context.getAggExpression().entrySet()
        .stream().map(i -> {
          Derivation<AggregateNode.CustomAttributes> derive = new Derivation<>();
          String columnId = ColumnUtils
              .getColumnId(i.getKey(), Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT);
          List<Entity> derivedFields = derive.getDerivedFields();
          derivedFields.add(ColumnUtils.getColumn(i.getKey(), this,
              Entity.Mapping.REFERENCE_TYPE.PROPERTY, columnId, false));
          derive.setGivenName(i.getKey());
          derive.setId(columnId);
          derive.setOriginalExpression(context.getSqlConverterUtils()
              .formatString(i.getValue(), false));
          derive.setDerivationOutputType(
              Derivation.DERIVATION_OUTPUT_TYPE.OUTPUT);
          AggregateNode.CustomAttributes aggregateAttribute = new AggregateNode.CustomAttributes();
          aggregateAttribute.setDeriveType(DeriveType.AGGREGATE);
          aggregateAttribute.setMode(Mode.ADVANCED);
          derive.setCustomAttributes(aggregateAttribute);
          return derive;
        }).collect(Collectors.toList());
    // Group-bys come before aggregates, each in its map's iteration order, and this order carries
    // into the output entities. setProperties must run after setDerives so the new derivations are
    // indexed. The local properties variable shadows the field, which is set only through that
    // call.
    properties.setDerives(Stream.concat(groupbys.stream(), aggregates.stream()).collect(Collectors.toList()));
    setProperties(properties);
  }

  @Override
  public void postConfigure(AggregateContext context) {
    // Depends on configure having set properties; each derivation contributes its derived field as
    // one output column.
    setOutputEntities(properties.getDerives().stream()
        .map(Derivation::getDerivedField)
        .collect(Collectors.toList()));
  }
}
