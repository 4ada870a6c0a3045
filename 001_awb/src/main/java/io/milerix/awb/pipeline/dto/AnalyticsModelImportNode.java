/*
 * Analytics node that reuses a model stored in the metastore instead of training one from its own
 * settings. Resolution loads the model record by id and rebuilds the feature names and the
 * prediction name from the record's stored columns. It then runs the common analytics checks on
 * the result. The base path and model name are read from the loaded record, so they require a
 * successful resolution.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.analytics_model.AnalyticsModelEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsModelImportNode extends AnalyticsNode<AnalyticsModelImportNode.Properties>{

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsModelImportNode.class);

    public static class Properties extends AnalyticsNode.Properties {
        private static final String ANALYTICS_MODEL_KEY = "analytics_model_id";
        private static final String ANALYTICS_MODEL_TYPE_KEY = "analytics_model_type";

        @JsonProperty(ANALYTICS_MODEL_KEY)
        private String modelId;
        /**
         * Filled only by resolveReferences from the metastore; it stays null before that or when
         * the lookup fails.
         */
        @JsonIgnore
        private AnalyticsModelEntity analyticsModel;

        public AnalyticsModelEntity getAnalyticsModel() {
            return analyticsModel;
        }

        @Override
        protected void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {
            // The split is forced to 0 before the base checks, so it always passes the range
            // check, and the base computes splitPercent as {0.0, 1.0} (0*1.0f/100 and
            // 100*1.0f/100).
            super.setSplit(0);
            Severity severity = jobContext.getResolutionSeverity();
            // A missing id is reported with LOW severity and skips everything else, including the
            // base checks, so features, prediction and required entities stay null.
            if (validator.checkState(modelId != null, "Please Select a Model to import", Severity.LOW)) {
                this.analyticsModel = AwbMetastoreUtil.getAnalyticsModel(this.modelId);
                validator.checkNotNull(analyticsModel, ANALYTICS_MODEL_TYPE_KEY, severity);
                if (this.analyticsModel == null)
                    return;
                // The model's feature names are appended to any list already deserialized, not to
                // a fresh one; a second resolution appends them again.
                if (this.featureColumnProperties == null)
                    this.featureColumnProperties = Lists.newArrayList();
                validator.checkingField(Properties.FEATURES_KEY);
                // The model lookup result is non-null here; a null result recorded an error and
                // returned above.
                this.analyticsModel.getAnalyticsModelColumns().forEach(featureColumn -> {
                    // A prediction column only sets the prediction name; if several are flagged,
                    // the last one in the stored order wins.
                    if(featureColumn.isPredictionColumn())
                        predictionEntityName = featureColumn.getColumnName();
                    else {
                        // Each stored feature column must match an output entity of this node by
                        // name, and that entity must reference an input entity. The input's name
                        // is stored because the base resolution looks features up by input-entity
                        // name. A missing match throws NullPointerException with the message
                        // instead of recording a validator error.
                        Entity entity = node.getOutputEntityByName(featureColumn.getColumnName());
                        Preconditions.checkNotNull(entity, String.format("No Mapping found for Model Entity: '%s'", featureColumn.getColumnName()));
                        Entity inputEntity = entity.getReferencedEntity();
                        Preconditions.checkNotNull(inputEntity, String.format("No Mapping found in Input for Entity: '%s'", entity.getGivenName()));
                        this.featureColumnProperties.add(inputEntity.getGivenName());
                    }
                });
                validator.fieldChecked();
                validator.checkingField(Properties.PREDICTION_KEY);
                validator.checkNotNullAndNotEmpty(this.predictionEntityName, Properties.PREDICTION_KEY);
                validator.fieldChecked();
                // The base checks run last so that they see the feature names just filled in from
                // the model.
                super.resolveReferences(validator, node, jobContext);
            }
        }

        @Override
        protected long getChecksum() {
            // Adds the model id, so choosing another model changes the node checksum.
            return super.getChecksum() + 31 * AwbUtil.hashCode(modelId);
        }
    }

    public String getBasePath() {
        // Throws NullPointerException unless resolution loaded a model.
        return properties.getAnalyticsModel().getAnalyticsModelPath();
    }

    public String getImportModelName() {
        return properties.getAnalyticsModel().getAnalyticsModelName();
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return true;
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        // Lookup by id finds nothing among this node's own settings.
        return null;
    }
}
