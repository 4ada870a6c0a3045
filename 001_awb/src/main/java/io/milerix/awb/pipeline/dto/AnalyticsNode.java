/*
 * Abstract base for machine-learning pipeline nodes. JSON properties name the features, the
 * prediction column and a training split. resolveReferences resolves the normalizations, registers
 * the temporary ones, records the job's ML engine, and then lets the properties turn names into
 * entities, compute split fractions and collect the parent entities the model needs. The node is
 * also a Hive boundary: setBoundaryDetails stores schema, table and HDFS location, and getSource
 * wraps the table in a SourceNode. Getters for split, features, prediction and required entities
 * return null until resolution has filled them.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.api.HiveBoundaryNode;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.engine.MachineLearningEngine;
import io.milerix.awb.sdk.pipeline.Vertex;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AnalyticsNode<T extends AnalyticsNode.Properties> extends PipelineNode implements HiveBoundaryNode {

	private static final String NORMALIZATIONS_KEY = "normalizations";

	/**
	 * May be null after deserialization; resolveReferences replaces null with an empty instance.
	 */
	@JsonProperty(NORMALIZATIONS_KEY)
	public AnalyticsNormalizations analyticsNormalizations;
	protected T properties;
	@JsonIgnore
	private MachineLearningEngine mlEngine;

	public static class Properties {

		protected static final String TRAINING_SPLIT_KEY = "training_split";
		protected static final String FEATURES_KEY = "features";
		protected static final String PREDICTION_KEY = "prediction_column";

		@JsonProperty(TRAINING_SPLIT_KEY)
		private Integer trainingSplit;

		@JsonIgnore
		double[] splitPercent;

		@JsonProperty(FEATURES_KEY)
		protected List<String> featureColumnProperties;

		@JsonIgnore
		protected List<Entity> features;

		@JsonProperty(PREDICTION_KEY)
		protected String predictionEntityName;

		@JsonIgnore
		protected Column prediction;

		@JsonIgnore
		protected String schemaName;

		@JsonIgnore
		protected String tableName;

		@JsonIgnore
		protected String hdfsLocation;

		/**
		 * A set, so an entity used both as a feature and as a normalization input counts once.
		 */
		@JsonIgnore
		protected Set<Entity> requireFeatureEntities;

		public void setSplit(int split)
		{
			this.trainingSplit = split;
		}

		public List<String> getFeatureColumnProperties() {
			return featureColumnProperties;
		}

		protected void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {
			// With no feature names nothing else is resolved: no split, features, prediction or
			// required entities.
			if(validator.checkInput((featureColumnProperties != null && featureColumnProperties.size() > 0), FEATURES_KEY)) {
				// Valid splits are 0 to 99. For 70 the fractions are computed in float and then
				// widened, giving about 0.69999999 and 0.30000001 rather than exactly 0.7 and 0.3.
				if(validator.checkNotNull(trainingSplit, TRAINING_SPLIT_KEY)
					&& validator.checkState((trainingSplit >= 0) && (trainingSplit < 100), TRAINING_SPLIT_KEY, "Training split should be between 0 and 100!")) {
					splitPercent = new double[]{trainingSplit * 1.0f / 100, (100 - trainingSplit) * 1.0f / 100};
				}
				AnalyticsNormalizations nodeNormalizations = node.analyticsNormalizations;
				// Guards later getNormalizations calls against a null holder.
				if (nodeNormalizations == null) {
					node.analyticsNormalizations = new AnalyticsNormalizations();
				}
				features = Lists.newArrayListWithCapacity(featureColumnProperties.size());
				validator.checkingField(FEATURES_KEY);
				for (int i = 0; i < featureColumnProperties.size(); i++) {
					// A name is first matched against output entities by their input name, then
					// against temporary entities. The index i ties any error to the list position.
					// Unmatched names are reported and skipped, so features can be shorter than
					// the name list.
					Entity c = node.getOutputEntityByInputEntityName(featureColumnProperties.get(i));
					if(c == null)
						c = node.getTempEntityByName(featureColumnProperties.get(i));
					if (validator.checkState(c != null, i, String.format("%s is either excluded or not a valid feature.", featureColumnProperties.get(i)))) {
						features.add(c);
					}
				}
				validator.fieldChecked();
				// Built after the feature loop; any excluded entity among them is reported with
				// HIGH severity.
				requireFeatureEntities = collectRequiredFeatureEntities(node);
				for(Entity e : requireFeatureEntities)
					validator.checkState(e.shouldExclude() != true, "Excluded column/entity used as feature column!", Severity.HIGH);
				if (validator.checkNotNull(predictionEntityName, PREDICTION_KEY)) {
					// Unlike the features, the prediction is looked up by output name, and a
					// missing match is not reported here.
					prediction = (Column) node.getOutputEntityByName(predictionEntityName);
					if (prediction != null)
						validator.checkState(prediction.properties.shouldExclude() != true, "Excluded column used as prediction column!", Severity.HIGH);
				}
			}
		}

		/**
		 * Gathers the input or temporary entities behind the feature names and behind every
		 * normalization that has features. Names that do not resolve are dropped.
		 */
		private Set<Entity> collectRequiredFeatureEntities(AnalyticsNode node) {
			List<Entity> featureEntitites = Lists.newArrayList();
			// Unresolved names are left out; the feature check has already reported them.
			featureColumnProperties.stream().map(node::getInputOrTempEntityByName).filter(Objects::nonNull).forEach(featureEntitites::add);
			List<Normalization> nodeNormalizations = node.getNormalizations();
			if(nodeNormalizations != null) {
				for (Normalization n: nodeNormalizations) {
					Normalization.CustomAttributes attr = n.getCustomAttributes();
					if(attr.getNormalizationFeatures().size() > 0) {
						List<String> normalizationFeatures = attr.getNormalizationFeatureNames();
						normalizationFeatures.stream().map(node::getInputOrTempEntityByName).filter(Objects::nonNull).forEach(featureEntitites::add);
					}
				}
			}
			return new HashSet<>(featureEntitites);
		}

		@Override
		public String toString() {
			return "Properties{" +
					" predictionEntityName='" + predictionEntityName + '\'' +
					"training_split=" + trainingSplit +
					'}';
	    }

		protected long getChecksum() {
			// The weighted hashes are summed, so feature order does not matter: ["a","b"] and
			// ["b","a"] give the same checksum.
			return 31 * AwbUtil.hashCode(trainingSplit)
					+ 31 * AwbUtil.hashCode(predictionEntityName)
					+ featureColumnProperties.stream().mapToLong(i -> 31 * AwbUtil.hashCode(i)).sum();
		}
	}

	public void setProperties(T properties) {
		this.properties = properties;
	}

	public double[] getSplit()
	{
		return this.properties.splitPercent;
	}

	@Override
	public void resolveReferences(Validator validator, JobContext jobContext) {
		// Normalizations are resolved and the temporary ones are registered in tempDeriveMap
		// before the properties look up feature names.
		if (analyticsNormalizations != null) {
			analyticsNormalizations.resolveReferences(validator, this, jobContext);
		}
		else{
			analyticsNormalizations = new AnalyticsNormalizations();
		}
		this.getNormalizations().forEach(n -> {
			// Only normalizations with TEMPORARY output are registered, keyed by their normalized
			// column name.
			if (n.getDerivationOutputType().equals(Derivation.DERIVATION_OUTPUT_TYPE.TEMPORARY)) {
				tempDeriveMap.put(n.getCustomAttributes().getNormalizedColumn(), n);
			}
		});
		this.mlEngine = jobContext.getMlEngine();
		validator.checkingField("properties");
		properties.resolveReferences(validator, this, jobContext);
		validator.fieldChecked();
	}

	@Override
	public boolean isInteractiveCutPoint() {
		return true;
	}

	@Override
    public long getChecksum() {
        // Requires resolveReferences to have run, since normalizations may be null before then.
        // The ML engine of the job is mixed in: another engine trains another model.
        return super.getChecksum() + 31 * properties.getChecksum() + 31 * this.analyticsNormalizations.getChecksum()
                + 31 * AwbUtil.hashcodeForEnums(mlEngine);
    }

	public List<Entity> getFeatures() {
		return this.properties.features;
	}

	public List<String> getFeatureByNames() {
        return this.properties.featureColumnProperties;
    }

	public Column getPrediction() {
		return this.properties.prediction;
	}

	public List<Normalization> getNormalizations(){
		return this.analyticsNormalizations.normalizations;
	}

	public void setAnalyticsNormalizations(AnalyticsNormalizations analyticsNormalizations) {
		this.analyticsNormalizations = analyticsNormalizations;
		// Each normalization is also registered by id, so getEntityById lookups can reach it.
		for(Normalization n : this.getNormalizations()) {
			addEntityToMap(idToEntityMap, n.getId(), n);
		}
	}

	@Override
	public void setBoundaryDetails(String schemaName, String tableName, String hdfsLocation) {
		// All three values must be non-empty, otherwise IllegalArgumentException is thrown before
		// anything is stored.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(schemaName));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(tableName));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(hdfsLocation));
		properties.schemaName = schemaName;
		properties.tableName = tableName;
		properties.hdfsLocation = hdfsLocation;
	}

	@Override
	public String getSchemaName() {
		return this.properties.schemaName;
	}

	@Override
	public String getTableName() {
		return this.properties.tableName;
	}

	public String getHdfsLocation() {
		return this.properties.hdfsLocation;
	}

	@Override
	public SourceNode getSource() {
		// Only allowed when the boundary schema is the configured workspace schema; otherwise
		// IllegalStateException.
		Preconditions.checkState(JobConf.getInstance().getAWBWorkspaceSchema().equals(getSchemaName()));
		return new SourceNode(this, this.getTableName());
	}

	@Override
	public Vertex getReference() {
		return this;
	}

	@Override
	public void setEntitiesUsedFromParent(List<PipelineNode> parents) {
		// Only the first parent is consulted, and the list must not be empty.
		PipelineNode parent = parents.get(0);
		// The input (or temporary) entities of the features and of the normalizations' inputs:
		// the model reads them whatever the node's children take.
		setEntitiesUsedFromParent(parent, getRequiredFeatureEntities());
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{" +
				", properties=" + properties +
				", id='" + id + '\'' +
				", name='" + name + '\'' +
				'}';
	}

    public Set<Entity> getRequiredFeatureEntities() {
		return this.properties.requireFeatureEntities;
    }

	@Override
	public boolean compareEndNode(String databaseName, String schemaName, String tableName) {
		// Never matches an end table.
		return false;
	}
}
