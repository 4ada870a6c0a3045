/*
 * Base for pipeline nodes that run a user extension, written in Java or Python and identified by a
 * class name and an extension id. Its JSON-mapped Properties hold those values plus key/value
 * mappings, which setMappings turns into a map and a UserProperties object. resolveReferences
 * checks the required values and records the extension id in the job configuration's per-language
 * set. The node's getters read straight from the Properties instance, so setProperties must run
 * before any of them.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.extensions.api.spark.UserProperties;
import io.milerix.awb.pipeline.errors.Validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCustomNode extends PipelineNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCustomNode.class);
    protected Properties properties;

    public enum ExtensionType {
        JAVA,
        PYTHON
    }

    public static class Properties {
        private static final String CLASS_NAME = "extension_class";
        private static final String EXTENSION_ID = "extension_id";
        private static final String MAPPINGS = "mappings";
        private static final String EXTENSION_TYPE = "extension_execution_type";

        @JsonProperty(CLASS_NAME)
        private String className;
        @JsonProperty(EXTENSION_ID)
        private String extensionId;
        @JsonProperty(MAPPINGS)
        private List<KeyValue> keyValues;
        @JsonProperty(EXTENSION_TYPE)
        private ExtensionType extensionType;

        @JsonIgnore
        private UserProperties userProperties;
        @JsonIgnore
        Map<String, String> propertyMap;

        public void setExtensionClass(String className) {
            this.className = className;
        }

        public void setExtensionId(String extensionId) {
            this.extensionId = extensionId;
        }

        public void setExtensionType(ExtensionType extensionType) {
            this.extensionType = extensionType;
        }

        /**
         * Collectors.toMap builds the map, so duplicate keys throw IllegalStateException and a
         * null value throws NullPointerException; a null list leaves an empty map. propertyMap and
         * userProperties are rebuilt on every call and keep their null defaults if it never runs.
         */
        public void setMappings(List<KeyValue> keyValues) {
            this.keyValues = keyValues;
            this.propertyMap = Maps.newHashMap();
            if (keyValues != null) {
                propertyMap = keyValues.stream().collect(Collectors.toMap(x -> x.key, x -> x.value));
            }
            userProperties = new UserProperties(propertyMap);
        }

        protected void resolveReferences(Validator validator, AbstractCustomNode node, JobContext jobContext) {
            validator.checkNotNullAndNotEmpty(className, "className");
            validator.checkNotNullAndNotEmpty(extensionId, "extensionId");
            Set<String> pipelineExtensions;

            // Only PYTHON picks the Python set; JAVA and a null type both go to the Java set,
            // matching the JAVA default returned by getExtensionType.
            if (this.extensionType == ExtensionType.PYTHON) {
                JobConf jobConf = jobContext.getJobConf();
                // The set is created lazily on the job's JobConf, so later nodes in the same job
                // add to that same instance, and an id used by several nodes is stored once.
                if (jobConf.getPipelinePythonExtensions() == null) {
                    jobConf.setPipelinePythonExtensions(new HashSet<>());
                }
                pipelineExtensions = jobConf.getPipelinePythonExtensions();
            } else {
                JobConf jobConf = jobContext.getJobConf();
                if (jobConf.getPipelineJavaExtensions() == null) {
                    jobConf.setPipelineJavaExtensions(new HashSet<>());
                }
                pipelineExtensions = jobConf.getPipelineJavaExtensions();
            }
            pipelineExtensions.add(extensionId);
        }
    }

    public void setProperties(AbstractCustomNode.Properties properties) {
        this.properties = properties;
    }

    public String getClassName() {
        return properties.className;
    }

    public ExtensionType getExtensionType() {
        if (this.properties.extensionType == null) {
            return ExtensionType.JAVA;
        }
        return this.properties.extensionType;
    }

    public String getExtension() {
        return this.properties.extensionId;
    }

    public Map<String, String> getPropertyMap() {
        return properties.propertyMap;
    }

    public UserProperties getUserProperties() {
        return properties.userProperties;
    }

    @Override
    protected Entity getPropertyEntityById(String id) {
        return null;
    }

    @Override
    public boolean isInteractiveCutPoint() {
        return false;
    }

    @Override
    protected void setEntitiesUsedFromParent(List<PipelineNode> parents) {
        // Ignores the parents list and follows each input entity's reference instead. It marks the
        // referenced entity as used on the node that owns it, so every column fed to the extension
        // counts as used.
        getInputEntities().stream().forEach(i -> i.referencedEntity.ownerNode.outputEntitiesUsed.add(i.getReferencedEntity()));
    }
}
