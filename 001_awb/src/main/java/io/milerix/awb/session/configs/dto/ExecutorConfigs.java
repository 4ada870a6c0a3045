/*
 * Holds one executor configuration as read by Jackson from a YAML document. It carries the batch
 * engine name, the lists of UDF jar and UDF statements, and the nested property statements. The
 * string constants name the YAML keys that the annotated fields bind to. The nested
 * PropertyStatements class holds the common properties and the properties for partitioned targets.
 * It has no annotations, so its keys come from its getter and setter names.
 */
package io.milerix.awb.session.configs.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ExecutorConfigs {
    public static final String BATCH_ENGINE = "batchEngine";
    public static final String UDF_JAR_STATEMENTS = "udfJarStatements";
    public static final String UDF_STATEMENTS = "udfStatements";
    public static final String PROPERTY_STATEMENTS = "propertyStatements";

    @JsonProperty(BATCH_ENGINE)
    private String batchEngine;

    @JsonProperty(UDF_JAR_STATEMENTS)
    private List<String> udfJarStatements;

    @JsonProperty(UDF_STATEMENTS)
    private List<String> udfStatements;

    /**
     * Null when the YAML document has no propertyStatements key, and likewise for the list fields.
     */
    @JsonProperty(PROPERTY_STATEMENTS)
    private PropertyStatements propertyStatements;

    public String getBatchEngine() {
        return batchEngine;
    }

    public void setBatchEngine(String batchEngine) {
        this.batchEngine = batchEngine;
    }

    public List<String> getUdfJarStatements() {
        return udfJarStatements;
    }

    public void setUdfJarStatements(List<String> udfJarStatements) {
        this.udfJarStatements = udfJarStatements;
    }

    public List<String> getUdfStatements() {
        return udfStatements;
    }

    public void setUdfStatements(List<String> udfStatements) {
        this.udfStatements = udfStatements;
    }

    public PropertyStatements getPropertyStatements() {
        return propertyStatements;
    }

    public void setPropertyStatements(PropertyStatements propertyStatements) {
        this.propertyStatements = propertyStatements;
    }

    /**
     * The key constants in this class match the names Jackson derives from the accessors, but no
     * annotation here uses them.
     */
    public class PropertyStatements {
        public static final String COMMONS_PROPERTIES = "commonProperties";
        public static final String PARTITIONED_TARGET_PROPERTIES = "partitionedTargetProperties";

        private List<String> commonProperties;

        private List<String> partitionedTargetProperties;

        public List<String> getCommonProperties() {
            return commonProperties;
        }

        public void setCommonProperties(List<String> commonProperties) {
            this.commonProperties = commonProperties;
        }

        public List<String> getPartitionedTargetProperties() {
            return partitionedTargetProperties;
        }

        public void setPartitionedTargetProperties(List<String> partitionedTargetProperties) {
            this.partitionedTargetProperties = partitionedTargetProperties;
        }

        @Override
        public String toString() {
            // Prints the two lists on separate lines, for example "[a, b]" then "[c]"; a missing
            // list prints as null.
            return String.format("%s\n%s", commonProperties, partitionedTargetProperties);
        }
    }
}
