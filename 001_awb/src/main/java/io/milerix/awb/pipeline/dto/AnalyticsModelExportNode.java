/*
 * A sink node that turns a trained analytics model into a stored model record. Name and base path
 * come from JSON, and the model type is derived during resolution from the class of the node
 * linked to each input port. resolveReferences checks the name, the path, the parent type and that
 * input and output carry the same number of feature and prediction columns. updateModel then
 * copies name, type, path, node id and one column description per output entity into an
 * AnalyticsModelEntity. The type is written only during resolution, so updateModel run before
 * resolveReferences leaves the type null.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.pipeline.Vertex;
import io.milerix.metadata.impl.dto.analytics_model.AnalyticsModelEntity;
import io.milerix.metadata.impl.dto.analytics_model.feature.FeatureProperties;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsModelExportNode extends PipelineNode implements SinkVertex {

    /**
     * Null until setProperties is called; updateModel tolerates that, but resolveReferences and
     * the getters dereference it directly.
     */
    private Properties properties;
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsModelExportNode.class);

    public static class Properties {
        private static final String ANALYTICS_MODEL_NAME_KEY = "analytics_model_name";
        private static final String ANALYTICS_MODEL_HDFS_BASE_PATH_KEY = "analytics_model_hdfs_base_path";
        private static final String ANALYTICS_MODEL_TYPE_KEY = "analytics_model_type";

        @JsonProperty(ANALYTICS_MODEL_NAME_KEY)
        private String analyticsModelName;
        @JsonProperty(ANALYTICS_MODEL_HDFS_BASE_PATH_KEY)
        private String analyticsModelPath;
        /**
         * Not read from JSON; resolveReferences fills it from the parent node's class.
         */
        @JsonIgnore
        private String analyticsModelType;

        public void resolveReferences(Validator validator, AnalyticsModelExportNode node, JobContext jobContext) {
            // The job's severity applies only to the name and path checks; the remaining checks
            // use the validator's overloads without a severity.
            Severity severity = jobContext.getResolutionSeverity();
            validator.checkNotNullAndNotEmpty(analyticsModelName, ANALYTICS_MODEL_NAME_KEY, severity);
            // The '/' test runs only when the path is present, so equals is never called on a null
            // path.
            if(validator.checkNotNullAndNotEmpty(analyticsModelPath, ANALYTICS_MODEL_HDFS_BASE_PATH_KEY, severity))
                validator.checkState(!analyticsModelPath.equals("/"), ANALYTICS_MODEL_HDFS_BASE_PATH_KEY, "Cannot use '/' for export path", severity);
            // The type is reassigned for every input port, so with several inputs the type of the
            // last port's parent in list order is kept.
            node.getListOfInputPorts().forEach(inputPort -> {
                Port port = node.getInputPorts().get(inputPort);
                PipelineNode parentNode = port.getLinkedNode();
                // The result is not used to stop; a non-analytics parent still reaches
                // getNodeType, gets null, and the empty-type check below reports it too.
                validator.checkState(parentNode instanceof AnalyticsNode, "Only Analytics Models can be exported");
                analyticsModelType = getNodeType(parentNode);
                validator.checkNotNullAndNotEmpty(analyticsModelType, "Analytics Export Type empty");
            });
            validator.checkState(node.getOutputEntities().size() > 0, "Output cannot be empty for export");
            // Only columns typed FEATURE or PREDICTION are compared, and only by count, not by
            // name; for example, 3 features plus 1 prediction on each side passes. Every entity is
            // cast to Column, so any other entity kind throws ClassCastException.
            List<Entity> modelInputEntities = node.getInputEntities().stream().filter(e -> ((Column)e).getColumnType().contains(Column.COLUMN_TYPE.FEATURE) || ((Column)e).getColumnType().contains(Column.COLUMN_TYPE.PREDICTION)).collect(Collectors.toList());
            List<Entity> modelOutputEntities = node.getOutputEntities().stream().filter(e -> ((Column)e).getColumnType().contains(Column.COLUMN_TYPE.FEATURE) || ((Column)e).getColumnType().contains(Column.COLUMN_TYPE.PREDICTION)).collect(Collectors.toList());
            validator.checkState(modelInputEntities.size() == modelOutputEntities.size(), "Input Entities and Output Entities does not match");
        }

        private String getNodeType(PipelineNode parentNode) {
            // The map is rebuilt on each call and keyed by simple class name, so a subclass of a
            // listed node has a different name and yields null.
            Map<String, String> nodeTypeMap = Maps.newConcurrentMap();
            nodeTypeMap.putIfAbsent(AnalyticsLogisticRegressionNode.class.getSimpleName(), "ANALYTICS_LOGISTIC_REGRESSION");
            nodeTypeMap.putIfAbsent(AnalyticsDecisionTreeNode.class.getSimpleName(), "ANALYTICS_DECISION_TREE");
            nodeTypeMap.putIfAbsent(AnalyticsRandomForestClassificationNode.class.getSimpleName(), "ANALYTICS_RANDOM_FOREST_CLASSIFICATION");
            nodeTypeMap.putIfAbsent(AnalyticsKMeansClusteringNode.class.getSimpleName(), "ANALYTICS_K_MEANS_CLUSTERING");
            return nodeTypeMap.get(parentNode.getClass().getSimpleName());
        }

        /**
         * Unlike the count check, this writes every output entity, not only feature and prediction
         * columns, and flags each one that carries the PREDICTION type.
         */
        void updateModel(AnalyticsModelEntity analyticsModelEntity, AnalyticsModelExportNode exportNode) {
            analyticsModelEntity.setAnalyticsModelName(this.analyticsModelName);
            analyticsModelEntity.setAnalyticsModelType(this.analyticsModelType);
            analyticsModelEntity.setAnalyticsModelPath(this.analyticsModelPath);
            analyticsModelEntity.setAnalyticsModelNodeId(exportNode.getId());
            final List<FeatureProperties> featureProperties = Lists.newArrayList();
            exportNode.getOutputEntities().forEach(outputEntity -> {
                FeatureProperties column = new FeatureProperties();
                column.setColumnName(outputEntity.getGivenName());
                column.setPredictionColumn(((Column)outputEntity).containsType(Column.COLUMN_TYPE.PREDICTION));
                featureProperties.add(column);
            });
            analyticsModelEntity.setAnalyticsModelColumns(featureProperties);
        }
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public void resolveReferences(Validator validator, JobContext jobContext) {
        // The checkingField and fieldChecked calls bracket the property checks under the
        // "properties" field and must stay paired.
        validator.checkingField("properties");
        properties.resolveReferences(validator, this, jobContext);
        validator.fieldChecked();
    }

    public String getAnalyticsModelName() {
        return this.properties.analyticsModelName;
    }

    public String getAnalyticsModelPath() {
        return this.properties.analyticsModelPath;
    }

    public String getAnalyticsModelType() {
        return this.properties.analyticsModelType;
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    public Vertex getReference() {
        // No reference vertex stands behind this sink.
        return null;
    }

    @Override
    public boolean isIntermediate() {
        return false;
    }

    @Override
    public boolean compareEndNode(String databaseName, String schemaName, String tableName) {
        return false;
    }

    @Override
    public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // The parents are ignored; every output entity that is not excluded is marked as used, and
        // the export then takes all of them.
        this.outputEntities.stream().filter(c -> !c.shouldExclude()).forEach(outputEntitiesUsed::add);
        LOGGER.debug("Node Id {}, Columns Used {}", getId(), outputEntitiesUsed);
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    public void updateModel(AnalyticsModelEntity analyticsModelEntity) {
        // With no properties set, the entity is left untouched.
        if(this.properties != null) {
            this.properties.updateModel(analyticsModelEntity, this);
        }
    }
}
