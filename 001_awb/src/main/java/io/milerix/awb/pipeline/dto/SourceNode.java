/*
 * Describes a pipeline source node that reads a metastore table. It is either configured from a
 * migrator SourceContext or injected in place of another node, where it reads the given table in
 * the AWB workspace schema and keeps that node's output columns. Its nested Properties holds the
 * JSON-mapped table settings, plus values filled in during resolveReferences: schema and table
 * names, the incremental-load watermark column and the last merged watermark. resolveReferences
 * must run before the watermark getters, because it builds the WaterMarkHandler they delegate to,
 * and it also copies SQL types from the metastore table onto the input columns. The checksum
 * depends only on the table key and the sampling settings.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import io.milerix.awb.audit.columns.DTAuditColumns;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.sdk.migrator.api.NodeConfig;
import io.milerix.awb.sdk.migrator.impl.SourceContext;
import io.milerix.awb.sdk.pipeline.LabelSourceVertex;
import io.milerix.awb.utils.column.ColumnUtils;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.watermark.WaterMarkHandler;
import io.milerix.metadata.impl.dto.control_table.watermark.WatermarkEntity;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SourceNode extends PipelineNode implements LabelSourceVertex, NodeConfig<SourceContext> {

    private Properties properties;

    /**
     * Built in resolveReferences, or shared from the source an injected copy was made from. It is
     * null until then, so the watermark getters throw NullPointerException before either has
     * happened.
     */
    private WaterMarkHandler waterMarkLoaderHandler;

    @JsonIgnore
    private PipelineNode referencedNode;

    /**
     * Only its version and percent feed the node checksum.
     */
    public static class SamplingConfiguration {
        private int version = 1;
        private float percent  = .01f;

        SamplingConfiguration() {
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public float getPercent() {
            return percent;
        }

        public void setPercent(float percent) {
            this.percent = percent;
        }

        /**
         * Percent is scaled by 100 and truncated, so version 2 with percent 0.257 gives 2 + 25 =
         * 27, and any percent below 0.01 adds nothing beyond the version.
         */
        private long getChecksum() {
            return version + (long) (percent * 100);
        }
    }

    public static class Properties extends TableProperties {
        public static final String LOAD_INCREMENTALLY_KEY = "load_incrementally";
        public static final String SAMPLING_CONFIGURATION_KEY = "sampling_configuration";
        public static final String IS_VIEW = "use_running_view";
        public static final String HANDLE_DELETE_RECORDS_KEY = "handle_delete_records";
        public static final String DATALAKE_TABLE_NAME = "datalake_table_name";

        @JsonProperty(SAMPLING_CONFIGURATION_KEY)
        private SamplingConfiguration samplingConfiguration;
        @JsonProperty(DATALAKE_TABLE_NAME)
        private String dataLakeTableName;
        @JsonProperty(IS_VIEW)
        private boolean isView;
        @JsonProperty(LOAD_INCREMENTALLY_KEY)
        public boolean loadIncrementally;
        @JsonProperty(HANDLE_DELETE_RECORDS_KEY)
        private boolean handleDeleteRecords;

        @JsonIgnore
        private Entity incrementalLoadWatermarkColumn;
        @JsonIgnore
        private String lastMergedWatermark;

        @JsonIgnore
        private boolean isInjected;

        /**
         * Used by configure and for JSON binding, and it is the only constructor that creates a
         * default SamplingConfiguration.
         */
        public Properties() {
            samplingConfiguration = new SamplingConfiguration();
            loadIncrementally = false;
            handleDeleteRecords = false;
        }

        /**
         * Injected-node constructor. samplingConfiguration stays null, so getChecksum() on these
         * properties uses the default sampling settings unless one is set later.
         */
        private Properties(String schemaName, String tableName) {
            this.loadIncrementally = false;
            this.handleDeleteRecords = false;
            this.schemaName = schemaName;
            this.tableName = tableName;
        }

        /**
         * Copy for a node injected in place of another source. It keeps the incremental flag and
         * the already resolved watermark column, but resets delete handling, leaves
         * lastMergedWatermark null and has no sampling configuration.
         */
        private Properties(String schemaName, String tableName, SourceNode originalNode) {
            this.schemaName = schemaName;
            this.tableName = tableName;
            loadIncrementally = originalNode.properties.loadIncrementally;
            incrementalLoadWatermarkColumn = originalNode.properties.incrementalLoadWatermarkColumn;
            handleDeleteRecords = false;
        }

        public boolean isView() {
            return isView;
        }

        public void setView(boolean view) {
            isView = view;
        }

        protected void resolveReferences(Validator validator, SourceNode node) {

            // Runs the base table lookup first, so schema and table names are set before the check
            // below.
            super.resolveReferences(validator);

            // If the base lookup recorded an error the names can stay unset, and this check then
            // reports the node as well.
            validator.checkState(!Strings.isNullOrEmpty(schemaName) && !Strings.isNullOrEmpty(tableName),
                    String.format("Unable to find table metadata for node %s", node.getName()));

            // Non-incremental sources, and ones whose entity type is missing, stop here without a
            // watermark column.
            if (!loadIncrementally || entityType == null) {
                return;
            }
            // The name depends on environment and entity type, and it is matched against this
            // node's input entities, so the inputs must already be in place.
            final String watermarkColumnName = getWatermarkColumn(entityType, tableId);
            this.incrementalLoadWatermarkColumn = node.getInputEntityByName(watermarkColumnName);
            if (this.incrementalLoadWatermarkColumn == null) {
                // A missing column is recorded as a high-severity semantic error, but resolution
                // continues: the watermark column stays null and the last merged watermark is
                // still fetched.
                node.getErrors().addError(Code.SEMANTIC_ERROR, Severity.HIGH, watermarkColumnName + " column/entity not present. Unable to load the source incrementally!");
            }

            // Read from the metastore using these properties, so it needs the table id and the
            // names resolved above.
            lastMergedWatermark = AwbMetastoreUtil.getLastMergedWatermark(this);

        }

        /**
         * entityType is non-null here because resolveReferences returns early otherwise. Any
         * environment other than HADOOP or DATABRICKS throws.
         */
        private String getWatermarkColumn(final String entityType, final String tableId) {
            final ExecutionMode.Env executionEnv = AwbUtil.getExecutionEnvironment();
            switch (executionEnv) {
                case HADOOP:
                    if (entityType.equals(ENTITY_TYPE_PIPELINE_TARGET))
                        return DTAuditColumns.ZIW_UPDATED_TIMESTAMP.name();
                    else
                        return DTAuditColumns.ZIW_TARGET_START_TIMESTAMP.name();
                case DATABRICKS:
                    if (entityType.equals(ENTITY_TYPE_PIPELINE_TARGET))
                        return DTAuditColumns.ZIW_TARGET_TIMESTAMP.name();
                    // Sources use their configured watermark column, falling back to the target timestamp
                    String watermarkColumnName = getSourceWatermarkColumn(tableId);
                    if (watermarkColumnName == null)
                        watermarkColumnName = DTAuditColumns.ZIW_TARGET_TIMESTAMP.name();
                    return watermarkColumnName;
                default:
                    throw new IllegalArgumentException("Unsupported environment " + executionEnv);
            }
        }

        /**
         * Makes the same choice without the per-table lookup, so on DATABRICKS it always gives
         * ZIW_TARGET_TIMESTAMP even when the table configures its own column. The constant-first
         * equals sends a null entityType to the non-target branch on HADOOP.
         */
        public String getDefaultWatermarkColumnName() {
            final ExecutionMode.Env executionEnv = AwbUtil.getExecutionEnvironment();
            switch (executionEnv) {
                case HADOOP:
                    if (ENTITY_TYPE_PIPELINE_TARGET.equals(entityType))
                        return DTAuditColumns.ZIW_UPDATED_TIMESTAMP.name();
                    else
                        return DTAuditColumns.ZIW_TARGET_START_TIMESTAMP.name();
                case DATABRICKS:
                    return DTAuditColumns.ZIW_TARGET_TIMESTAMP.name();
                default:
                    throw new IllegalArgumentException("Unsupported environment " + executionEnv);
            }
        }

        /**
         * A null result means the table configures no watermark column, and the caller then falls
         * back to the target timestamp.
         */
        private String getSourceWatermarkColumn(final String tableId) {
            TableEntityConfiguration tableConfiguration = (TableEntityConfiguration) AwbMetastoreUtil.getTableConfiguration(tableId);
            return tableConfiguration.getWaterMarkColumn();
        }

        public void setSamplingConfiguration(SamplingConfiguration samplingConfiguration) {
            this.samplingConfiguration = samplingConfiguration;
        }

        public String getDataLakeTableName() {
            return dataLakeTableName;
        }

        public void setDataLakeTableName(String dataLakeTableName) {
            this.dataLakeTableName = dataLakeTableName;
        }

        @Override
        public String toString() {
            return "Properties{" +
                    "type='" + entityType + '\'' +
                    ", tableId='" + tableId + '\'' +
                    ", loadIncrementally=" + loadIncrementally +
                    ", handleDeleteRecords=" + handleDeleteRecords +
                    '}';
        }

        /**
         * Depends on tableId (or tableName when no tableId is set) and sampling only. Changing the
         * percent or version changes the checksum, while schema or incremental flags do not.
         */
        private long getChecksum() {
            // Injected nodes have a table name but no tableId, so their checksum is keyed on the
            // name.
            final String tableKey = tableId != null ? tableId : tableName;
            final SamplingConfiguration sampling = samplingConfiguration != null ? samplingConfiguration : new SamplingConfiguration();
            // The int hash is widened to long before adding, so the sum cannot overflow. For
            // example, sampling version 2 at percent 0.5 gives 2 + 50 = 52, which adds 31 * 52 =
            // 1612 to the key's hash.
            return (tableKey != null ? tableKey.hashCode() : 0) + 31 * sampling.getChecksum();
        }
    }

    public SourceNode() {
    }

    /**
     * Builds an injected source that reads tableName and exposes the same columns as currentNode.
     * Each output of currentNode becomes an input here, a copied output column refers back to that
     * input, and outputs that currentNode marked as used stay marked.
     */
    public SourceNode(PipelineNode currentNode, String tableName) {
        this.setId(currentNode.getId());
        this.setName(currentNode.getName());
        final List<Entity> inputs = new ArrayList<>();
        final List<Entity> outputs = new ArrayList<>();
        currentNode.getOutputEntities().forEach(i->{
            Entity input;
            // A source's output already refers to an input entity, so that entity is reused; other
            // nodes derive a source-side entity from the output.
            if (currentNode instanceof SourceNode)
                input = i.getReferencedEntity();
            else
                input = i.getEntityForSource(i, currentNode, true);
            // Reassigned so the input belongs to this node and is reported as coming from it, not
            // from currentNode.
            input.ownerNode = this;
            input.setFromNodeId(this.getId());
            inputs.add(input);
            // The cast requires every output entity of currentNode to be a Column.
            Entity output = new Column((Column) i, false);
            output.inputName = i.inputName;
            output.outputName = i.outputName;
            output.referencedEntity = input;
            if (currentNode.outputEntitiesUsed.contains(i))
                outputEntitiesUsed.add(output);
            outputs.add(output);
        });
        this.setInputEntities(inputs);
        this.setOutputEntities(outputs);
        Properties properties = new Properties(JobConf.getInstance().getAWBWorkspaceSchema(), tableName);
        this.properties = properties;
        this.setTempEntities(Lists.newArrayListWithCapacity(0));
        this.setDerivations(Lists.newArrayListWithCapacity(0));

        // When copying a source, the watermark handler is shared and the properties are rebuilt to
        // keep its incremental settings, replacing the ones set just above.
        if (currentNode instanceof SourceNode)
        {
            SourceNode that = (SourceNode) currentNode;
            this.waterMarkLoaderHandler = that.waterMarkLoaderHandler;
            properties = new Properties(JobConf.getInstance().getAWBWorkspaceSchema(), tableName, that);
            this.properties = properties;
        }
        // Set after both branches, so either kind of properties is marked as injected.
        properties.isInjected = true;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getSchemaName() {
        return properties.schemaName;
    }


    public String getTableName() {
        return properties.tableName;
    }

    public String getTableId() {
        return properties.tableId;
    }

    public String getTableType() {
        return properties.entityType;
    }

    public boolean loadIncrementally() {
        return properties.loadIncrementally;
    }

    public boolean handleDeleteRecords() {
        return properties.handleDeleteRecords;
    }

    public Entity getIncrementalLoadWatermarkColumn() {
        return properties.incrementalLoadWatermarkColumn;
    }

    public String getlastMergedWatermark() {
        return properties.lastMergedWatermark;
    }

    public SamplingConfiguration getSamplingConfiguration() {
        return properties.samplingConfiguration;
    }

    public boolean isInjected() {
        return properties.isInjected;
    }

    /**
     * Looks only for a ZIW_IS_DELETED input column, ignoring case, and does not consult the
     * handle_delete_records flag.
     */
    public boolean handleDeleteRecordEnabled() {
        for (Entity e : getInputEntities()) {
            if (e.getGivenName().equalsIgnoreCase(DTAuditColumns.ZIW_IS_DELETED.name())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean inputPortValidate() {
        return false;
    }

    /**
     * Order matters: properties resolve first, so the table id and names are set before the
     * handler is created and before the SQL type lookup.
     */
    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        validator.checkingField("properties");
        properties.resolveReferences(validator, this);
        validator.fieldChecked();
        waterMarkLoaderHandler = new WaterMarkHandler(this, jobContext);
        setInputEntitiesSqlTypes();
    }

    /**
     * Looks up each metastore column by its lower-cased name among the inputs' given names and
     * copies its SQL type, creating column properties when absent. Inputs without a matching
     * metastore column are left unchanged, and a table with no columns changes nothing.
     */
    private void setInputEntitiesSqlTypes() {
        Map<String, Entity> givenNameToEntityMap = getGivenNameToEntityMap(inputEntities);
        PipelineTableEntity tableEntity = AwbMetastoreUtil.loadTable(this.properties.getTableId());
        if (tableEntity.getColumns() != null && !tableEntity.getColumns().isEmpty()) {
            for (ColumnProperties columnProperties : tableEntity.getColumns()) {
                String givenName = columnProperties.getName().toLowerCase();
                if (givenNameToEntityMap.containsKey(givenName)) {
                    Column column = (Column) givenNameToEntityMap.get(givenName);
                    if (column.getProperties() == null) {
                        column.setProperties(new Column.Properties());
                    }
                    column.getProperties().setSqlType(columnProperties.getSqlType());
                }
            }
        }
    }

    /**
     * A later entity with the same given name replaces an earlier one, and a null list gives null
     * rather than an empty map.
     */
    private Map<String, Entity> getGivenNameToEntityMap(final List<Entity> entityList) {

        if (entityList != null) {
            Map<String, Entity> givenNameToEntityMap = new HashMap<>();
            for (Entity entity : entityList) {
                givenNameToEntityMap.put(entity.getGivenName(), entity);
            }
            return givenNameToEntityMap;
        }
        return null;
    }

    @Override
    public String toString() {
        return "SourceNode{" +
                "properties=" + properties +
                '}';
    }

    /**
     * Delegates to Properties, so only the table key and the sampling settings affect the value.
     */
    @Override
    public long getChecksum() {
        return properties.getChecksum();
    }

    public boolean isView() {
        return properties.isView();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    /**
     * Each watermark getter delegates to the handler set by resolveReferences or copied by the
     * injecting constructor.
     */
    public WatermarkEntity getWatermark() {
        return waterMarkLoaderHandler.getWatermark();
    }

    public String getLowWatermarkValue() {
        return waterMarkLoaderHandler.getLowWatermarkValue();
    }

    public String getHighWatermarkValue() {
        return waterMarkLoaderHandler.getHighWatermarkValue();
    }

    /**
     * First of three configuration steps. It builds the id (node id 7 gives SOURCE_TABLE_7), adds
     * input port P0 and creates one input column per given name.
     */
    @Override
    public void preConfigure(SourceContext context) {
        Preconditions.checkNotNull(context.getNodeId(), "Source Node id can not be null");
        this.setId(String.format("%s_%d", "SOURCE_TABLE", context.getNodeId()));
        this.setName(context.getName());
        Port input_port = ColumnUtils.getPort("P0", null);
        this.addInputPort(input_port.getId(), input_port);
        Set<String> inputColumns = context.getInputColumns();
        Preconditions.checkNotNull(inputColumns, "Input column list can not be null for source node");
        this.setInputEntities(inputColumns.stream().map(i -> {
            Column column =
                    ColumnUtils.getColumn(i, this, this, Entity.Mapping.REFERENCE_TYPE.PORT);
            // Audit columns stay as inputs but are marked excluded, so postConfigure leaves them
            // out of the outputs.
            if (ColumnUtils.isAuditColumn(column.getGivenName())) {
                column.getProperties().setExclude(true);
            }
            return column;
        }).collect(Collectors.toList()));
    }

    /**
     * Replaces any existing properties with fresh defaults holding only the source entity type and
     * the table id. Schema and table names are filled in later by resolveReferences.
     */
    @Override
    public void configure(SourceContext context) {
        Properties properties = new Properties();
        String tableId = context.getTableId();
        Preconditions.checkNotNull(tableId, "Table Id is required for source node");
        properties.setEntityType(Properties.ENTITY_TYPE_SOURCE);
        properties.setTableId(tableId);
        this.setProperties(properties);
    }

    /**
     * Needs the inputs set by preConfigure. Each non-excluded input yields an output column that
     * refers to it by given name.
     */
    @Override
    public void postConfigure(SourceContext context) {
        this.setOutputEntities(this.getInputEntities().stream()
                .filter(c-> ! c.shouldExclude())
                .map(i -> ColumnUtils.getColumn(i.getGivenName(), this,
                this, Entity.Mapping.REFERENCE_TYPE.INPUT)).collect(Collectors.toList()));
    }
}
