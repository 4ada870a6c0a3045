/*
 * Collects the feature stages that precede an estimator in a predictor's pipeline. Each
 * Normalization becomes a MinMaxScaler, OneHotEncoder, PCA or StringIndexer stage. Vector-input
 * stages get an assembler from vectorize placed just before them.
 */
package io.milerix.awb.predictor.impl.spark;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.Normalization;

import java.util.List;
import java.util.Set;

import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.feature.MinMaxScaler;
import org.apache.spark.ml.feature.OneHotEncoder;
import org.apache.spark.ml.feature.PCA;
import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.ml.feature.VectorAssembler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SparkNormalization {

    private static final Logger LOGGER = LoggerFactory.getLogger(SparkNormalization.class);

    /* TODO: make features column name well-known and queryable by user
    * This will enable the pipeline jobs to be chainable */
    private static final String FEATURES_COLUMN_NAME_TEMPLATE = "ziw_features_";

    /**
     * Stages in pipeline order; SparkBasePredictor appends its estimator to this same list.
     */
    final List<PipelineStage> transformations = Lists.newArrayList();
    /**
     * Output column entities of the added normalizations; duplicates collapse by Entity equality.
     */
    final Set<Entity> normalizations = Sets.newHashSet();
    /**
     * Names of generated columns; its size sets the next assembled column's suffix, so any
     * addition changes later names.
     */
    final Set<String> temporaryTransformations = Sets.newHashSet();

    String vectorize(List<Entity> features) {

        String[] inputColumns = features.stream()
                .map(Entity::getGivenName)
                .toArray(String[]::new);
        // With an empty set the name is ziw_features_0; once it is added, the next call gets
        // ziw_features_1.
        String outputColumn = FEATURES_COLUMN_NAME_TEMPLATE + temporaryTransformations.size();

        VectorAssembler vectorAssembler = new VectorAssembler()
                .setInputCols(inputColumns)
                .setOutputCol(outputColumn);
        // Appended at once, so the assembler lands ahead of whatever stage the caller adds with
        // the returned column.
        transformations.add(vectorAssembler);
        temporaryTransformations.add(outputColumn);
        return outputColumn;
    }

    void add(Normalization n) {
        PipelineStage pipelineStage;
        // The custom attribute type picks the stage; an unknown type throws before anything is
        // added.
        if (n.getCustomAttributes() instanceof Normalization.MinMaxScalerNormalization.CustomAttributes) {
            pipelineStage = addMinMaxScaler(n);
        } else if (n.getCustomAttributes() instanceof Normalization.OneHotEncoderNormalization.CustomAttributes) {
            pipelineStage = addOneHotEncoder(n);
        } else if (n.getCustomAttributes() instanceof Normalization.PCANormalization.CustomAttributes) {
            pipelineStage = addPCA(n);
        } else if (n.getCustomAttributes() instanceof Normalization.StringIndexerNormalization.CustomAttributes) {
            pipelineStage = addStringIndexer(n);
        } else {
            throw new UnsupportedOperationException("Unknown transformation " + n);
        }

        transformations.add(pipelineStage);
        normalizations.add(((Normalization.CustomAttributes) n.getCustomAttributes()).getNormalizedColumn());
    }

    /**
     * MinMaxScaler needs a vector, so the features are assembled first; each element is rescaled
     * into the node's min to max range.
     */
    private PipelineStage addMinMaxScaler(Normalization n) {
        return new MinMaxScaler()
                .setInputCol(vectorize(((Normalization.CustomAttributes) n.getCustomAttributes())
                        .getNormalizationFeatures()))
                .setOutputCol(((Normalization.CustomAttributes) n.getCustomAttributes()).getNormalizedColumn()
                        .getGivenName())
                .setMin(((Normalization.MinMaxScalerNormalization.CustomAttributes)n.getCustomAttributes())
                        .getMin()
                ).setMax(((Normalization.MinMaxScalerNormalization.CustomAttributes)n.getCustomAttributes())
                        .getMax()
                );
    }

    /**
     * Only the first feature is used; an empty list throws IndexOutOfBoundsException from get(0).
     */
    private PipelineStage addOneHotEncoder(Normalization n) {
        return new OneHotEncoder()
                .setInputCol(((Normalization.CustomAttributes) n.getCustomAttributes())
                        .getNormalizationFeatures().get(0)
                        .getGivenName())
                .setOutputCol(((Normalization.CustomAttributes) n.getCustomAttributes()).getNormalizedColumn()
                        .getGivenName());
    }

    /**
     * PCA also needs a vector; the normalized column receives the top K principal components, with
     * K from the node.
     */
    private PipelineStage addPCA(Normalization n) {
        return new PCA()
                .setInputCol(vectorize(((Normalization.CustomAttributes) n.getCustomAttributes())
                        .getNormalizationFeatures()))
                .setOutputCol(((Normalization.CustomAttributes) n.getCustomAttributes()).getNormalizedColumn()
                        .getGivenName())
                .setK((((Normalization.PCANormalization.CustomAttributes)n.getCustomAttributes())
                                .getNormalizationK()));
    }

    /**
     * Maps the first feature's string values to numeric indices; extra features are ignored and an
     * empty list throws.
     */
    private PipelineStage addStringIndexer(Normalization n) {
        return new StringIndexer()
                .setInputCol(((Normalization.CustomAttributes) n.getCustomAttributes())
                        .getNormalizationFeatures().get(0)
                        .getGivenName())
                .setOutputCol(((Normalization.CustomAttributes) n.getCustomAttributes()).getNormalizedColumn()
                        .getGivenName());
    }
}
