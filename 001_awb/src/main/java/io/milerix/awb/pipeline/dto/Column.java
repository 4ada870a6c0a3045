/*
 * Represents a pipeline column entity whose attributes (column types, data type, exclude flag, SQL
 * type, additive flag) live in a nested Properties read from entity_attributes. Copies are made
 * through the copy constructors. Three factory methods derive the copy a source exposes, the input
 * a sink reads and the output a sink writes, each setting input and output names for its role.
 * BoundaryNode roles keep or swap the existing names, while other roles use the escaped given name
 * or the upstream output name.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.api.BoundaryNode;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Column extends Entity {

    private final static Logger LOGGER = LoggerFactory.getLogger(Column.class);
    private static final String ENTITY_ATTRIBUTES_KEY = "entity_attributes";


    public enum COLUMN_TYPE{
        IS_AUDIT, WAS_AUDIT, FEATURE, LABEL, PREDICTION
    }

    @JsonProperty(ENTITY_ATTRIBUTES_KEY)
    protected Properties properties;

    @Override
    public Properties getProperties() {
        if(properties == null){
            setProperties(new Properties());
        }
        return properties;
    }

    public Column(){
        properties = new Properties();
    }

    /**
     * Entity copies the base fields and Properties copies the attributes, resetting additive to
     * false and leaving sqlType null.
     */
    public Column(Column that) {
        super(that);
        this.properties = new Properties(that.properties);
    }

    Column(Column that, boolean newID){
        this(that);
        // A fresh random UUID makes the copy a distinct entity; otherwise it keeps the source id.
        if (newID)
            this.id = UUID.randomUUID().toString();
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Nullable
    public List<COLUMN_TYPE> getColumnType() {
        return properties.columnType;
    }

    @Nullable
    public String getDataType() {
        return properties.dataType;
    }

    public Integer getSqlType() {
        return properties.getSqlType();
    }

    @Override
    public boolean shouldExclude() {
        return properties.exclude;
    }

    public boolean containsType(COLUMN_TYPE type) {
        // A null type throws with this message; a column without a type list contains nothing.
        Preconditions.checkNotNull(type, "Column Type Check cannot be empty");
        return properties.columnType != null && properties.columnType.contains(type);
    }

    public boolean isAuditColumn(){
        return ((properties.columnType != null) && properties.columnType.contains(COLUMN_TYPE.IS_AUDIT));
    }

    @Override
    public Entity getEntityForSource(Entity that, PipelineNode source, boolean newID){
        // The copy keeps the source id unless newID is set.
        Column columnEntity = new Column((Column) that, newID);
        if (source instanceof BoundaryNode) {
            //Boundary node: swap input and output names
            columnEntity.inputName = that.outputName;
            columnEntity.outputName = that.inputName;
        } else{
            //Input name is the escaped given name
            columnEntity.inputName = AwbUtil.escapeSqlIdentifier(that.givenName);
            columnEntity.outputName = that.outputName;
        }

        //No referenced entity or from node for a source node
        columnEntity.fromNodeId = null;
        columnEntity.referencedEntity = null;

        return columnEntity;
    }

    @Override
    public Entity getInputEntityForSink(Entity that, PipelineNode sink) {
        // Keeps the upstream id and records the upstream owner node, so that.ownerNode must be
        // set. Outside a BoundaryNode both names become the upstream output name, so an upstream
        // output name amt gives input amt and output amt.
        Column columnEntity = new Column((Column) that, false);
        if (sink instanceof BoundaryNode) {
            columnEntity.inputName = that.inputName;
            columnEntity.outputName = that.outputName;
        } else{
            columnEntity.inputName = that.outputName;
            columnEntity.outputName = that.outputName;
        }
        //Also add from node details
        columnEntity.fromNodeId = that.ownerNode.getId();
        return columnEntity;
    }

    public Entity getOutputEntityForSink(Entity that, PipelineNode sink) {
        // Unlike the sink input copy, this one always gets a new id; it reads under the upstream
        // input name and writes under the escaped given name.
        Column columnEntity = new Column((Column) that, true);
        columnEntity.inputName = that.inputName;
        columnEntity.outputName = AwbUtil.escapeSqlIdentifier(that.givenName);
        //Also add from node details
        columnEntity.fromNodeId = that.ownerNode.getId();
        return columnEntity;
    }

    public boolean equals(Object o) {
        // Only another Column can be equal; hashCode defers to Entity so that equal columns hash
        // alike.
        return o instanceof Column && super.equals(o);
    }

    public int hashCode() { return super.hashCode(); }

    public long getChecksum() {
        return super.getChecksum();
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        properties.resolveReferences(validator);
    }

    @Override
    public String toString() {
        return "Column{" +
                "id='" + getId() + '\'' +
                '}';
    }

    public static class Properties extends Entity.Properties {
        private static final String COLUMN_TYPE_KEY ="column_type";
        private static final String DATA_TYPE_KEY ="data_type";

        @Nullable
        @JsonProperty(COLUMN_TYPE_KEY)
        private List<COLUMN_TYPE> columnType;

        @JsonProperty(DATA_TYPE_KEY)
        private String dataType;

        @JsonIgnore
        private boolean additive;

        @JsonIgnore
        private Integer sqlType;

        Properties(Properties that) {
            // The column type list is shared with the source, not copied; additive starts false
            // and sqlType is not carried over.
            this.columnType = that.columnType;
            this.dataType = that.dataType;
            this.exclude = that.exclude;
            this.additive = false;
        }

        public Properties(){
            super();
        }


        public void setSqlType(Integer sqlType) {
            this.sqlType = sqlType;
        }

        public Integer getSqlType() {
            return sqlType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public void setColumnType(List<COLUMN_TYPE> columnType) {
            this.columnType = columnType;
        }

        public boolean isAdditive() {
            return additive;
        }

        public void setAdditive(boolean additive) {
            this.additive = additive;
        }

        public void resolveReferences(Validator validator, PipelineNode currentNode, JobContext jobContext) {
            super.resolveReferences(validator);
        }
    }

}
