/*
 * Defines a derivation whose settings, selected by the JSON key normalization_type, bind to one of
 * four attribute subclasses: min-max scaler, one-hot encoder, PCA or string indexer. Resolution on
 * the node runs the Derivation step and then the attributes' step. The attributes' step turns
 * feature names into entities of the analytics node and records the derived field as the
 * normalized column. Checks on PCA's k and on the min-max bounds sit in separate one-argument
 * resolveReferences methods on the attribute classes. The one-hot and PCA node classes override
 * node resolution with empty bodies, so neither step runs for them through that method.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the entity_type key to pick the class; JSON without that key falls back to Normalization
 * itself.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, defaultImpl = Normalization.class, property = "entity_type")
public class Normalization extends Derivation<Normalization.CustomAttributes> {
  private static final Logger LOGGER = LoggerFactory.getLogger(Normalization.class);

  public enum NORMALIZATION_TYPE {
    MIN_MAX_SCALER, ONE_HOT_ENCODER, PCA, STRING_INDEXER;

    /**
     * String copies of the enum names, because annotation values such as the subtype names below
     * must be compile-time constants.
     */
    public static class Constants {
      public static final String MIN_MAX_SCALER = "MIN_MAX_SCALER";
      public static final String ONE_HOT_ENCODER = "ONE_HOT_ENCODER";
      public static final String PCA = "PCA";
      public static final String STRING_INDEXER = "STRING_INDEXER";
    }
  }

  /**
   * visible = true keeps normalization_type in the input, so it also fills normalizationType.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = CustomAttributes.NORMALIZATION_TYPE_KEY, visible = true)
  @JsonSubTypes({
      @JsonSubTypes.Type(value = MinMaxScalerNormalization.CustomAttributes.class, name = NORMALIZATION_TYPE.Constants.MIN_MAX_SCALER),
      @JsonSubTypes.Type(value = OneHotEncoderNormalization.CustomAttributes.class, name = NORMALIZATION_TYPE.Constants.ONE_HOT_ENCODER),
      @JsonSubTypes.Type(value = PCANormalization.CustomAttributes.class, name = NORMALIZATION_TYPE.Constants.PCA),
      @JsonSubTypes.Type(value = StringIndexerNormalization.CustomAttributes.class, name = NORMALIZATION_TYPE.Constants.STRING_INDEXER),})
  public abstract static class CustomAttributes {
    static final String NORMALIZATION_TYPE_KEY = "normalization_type";
    protected static final String NORMALIZATION_FEATURES_KEY = "normalization_features";

    @JsonProperty(NORMALIZATION_TYPE_KEY)
    protected NORMALIZATION_TYPE normalizationType;

    @JsonProperty(NORMALIZATION_FEATURES_KEY)
    protected List<String> normalizationFeatureNames;

    // Both are filled by the attributes' resolveReferences and never from JSON.
    @JsonIgnore
    protected Entity normalizedColumn;

    @JsonIgnore
    protected List<Entity> normalizationFeatures = Lists.newArrayList();

    public CustomAttributes() {
    }

    public void setNormalizationType(NORMALIZATION_TYPE normalizationType) {
      this.normalizationType = normalizationType;
    }

    public List<String> getNormalizationFeatureNames() {
      return normalizationFeatureNames;
    }

    public void setNormalizationFeatureNames(List<String> normalizationFeatureNames) {
      this.normalizationFeatureNames = normalizationFeatureNames;
    }

    public List<Entity> getNormalizationFeatures() {
      return normalizationFeatures;
    }

    public Entity getNormalizedColumn() {
      return normalizedColumn;
    }

    public NORMALIZATION_TYPE getNormalizationType() {
      return normalizationType;
    }

    // Each call appends to normalizationFeatures, so resolving twice lists every feature twice;
    // normalizedColumn is copied from the derivation at the end of the call.
    public void resolveReferences(Validator validator, AnalyticsNode node, Normalization normalization, JobContext jobContext) {
      // The argument order here is the value followed by the key, as in the later call
      // checkNotNull(c, f). A null feature list is reported and not iterated.
      if (validator.checkNotNull(normalizationFeatureNames, NORMALIZATION_FEATURES_KEY)) {
        // Features resolve to output entities first, then to temporary ones
        normalizationFeatureNames.forEach(f -> {
          // Example: for feature "age", the output entity made from input "age" is used if there
          // is one, otherwise the temporary entity "age"; if neither exists, "age" is reported and
          // skipped.
          Entity c = node.getOutputEntityByInputEntityName(f);
          if (c == null) {
            c = node.getTempEntityByName(f);
          }

          if (validator.checkNotNull(c, f)) {
            normalizationFeatures.add(c);
          }
        });
      }


      normalizedColumn = normalization.getDerivedField();
    }

    // Feature hashes are summed, so order does not matter: ["a","b"] hashes the same as ["b","a"].
    @Override
    public int hashCode() {
      return normalizationFeatureNames
          .stream().mapToInt(i -> i.hashCode())
          .sum() + 31 * AwbUtil.hashcodeForEnums(normalizationType);
    }
  }

  public static class OneHotEncoderNormalization extends Normalization {
    public static class CustomAttributes extends Normalization.CustomAttributes {
    }

    /**
     * Empty, so calling resolution on this subtype runs neither the Derivation step nor the
     * attribute step.
     */
    @Override
    public void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {

    }

    @Override
    public long getChecksum() {
      return super.getChecksum();
    }
  }

  public static class PCANormalization extends Normalization {
    public static class CustomAttributes extends Normalization.CustomAttributes {
      private static final String NORMALIZATION_K_KEY = "normalization_k";
      @JsonProperty(NORMALIZATION_K_KEY)
      private Integer normalizationK;

      public CustomAttributes() {

      }

      public Integer getNormalizationK() {
        return normalizationK;
      }

      public void setNormalizationK(Integer normalizationK) {
        this.normalizationK = normalizationK;
      }

      /**
       * Reports under normalization_k: k must be present, positive and below the number of
       * resolved features. Example: with 5 features, k 3 passes while 5 or 0 fails; with no
       * features resolved yet the list is empty, so any positive k fails.
       */
      public void resolveReferences(Validator validator) {
        validator.checkingField(NORMALIZATION_K_KEY);

        validator.checkState(normalizationK != null, Validator.INPUT_NOT_FOUND);
        // A null k has already been reported, so the remaining checks are skipped for it.
        if (normalizationK != null) {
          validator.checkState(normalizationK > 0, "k should be a positive value!");
          if (normalizationFeatures != null) {
            validator.checkState(normalizationK < normalizationFeatures.size(),
                String.format("k (%d), should be less than the features set (%d)!", normalizationK, normalizationFeatures.size()));
          }
        }
        validator.fieldChecked();
      }

      /**
       * Overrides the base hash, so only k counts and the features and type are left out.
       */
      @Override
      public int hashCode() {
        return AwbUtil.hashCode(normalizationK);
      }
    }

    @Override
    public void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {

    }

    @Override
    public long getChecksum() {
      return super.getChecksum();
    }
  }

  public static class MinMaxScalerNormalization extends Normalization {

    public static class CustomAttributes extends Normalization.CustomAttributes {
      private static final String MIN_KEY = "normalization_min";
      private static final String MAX_KEY = "normalization_max";
      @JsonProperty(MIN_KEY)

      Double min;
      @JsonProperty(MAX_KEY)
      Double max;

      public CustomAttributes() {

      }

      public Double getMin() {
        return min;
      }

      public Double getMax() {
        return max;
      }

      /**
       * Only checks that both bounds are present.
       */
      public void resolveReferences(Validator validator) {
        validator.checkNotNull(min, MIN_KEY);
        validator.checkNotNull(max, MAX_KEY);
      }

      @Override
      public int hashCode() {
        // max is weighted by 31, so swapping min and max usually changes the hash.
        return AwbUtil.hashCode(min) + 31 * AwbUtil.hashCode(max);
      }
    }

  }

  public static class StringIndexerNormalization extends Normalization {
    public static class CustomAttributes extends Normalization.CustomAttributes {
    }
  }
  public Normalization() {
    setOriginalExpression("1");
  }

  /**
   * The Derivation step runs before the attribute step, which reads getDerivedField() into
   * normalizedColumn.
   */
  protected void resolveReferences(Validator validator, AnalyticsNode node, JobContext jobContext) {
    super.resolveReferences(validator, node, jobContext);

    getCustomAttributes().resolveReferences(validator, node, this, jobContext);

  }

}
