/*
 * Adds to the shared dispatcher settings the string values a Databricks launch needs: the entity
 * and user the run belongs to, the host and token, the cluster template, and the Spark metrics
 * namespace. Every field is a plain string with a getter and setter, and nothing is checked or
 * defaulted, so any value left unset stays null.
 */
package io.milerix.dispatcher.job.conf;

/**
 * Launch settings of a job run on a Databricks job cluster.
 */
public class DatabricksDispatcherJobConf extends DispatcherJobConf {

    /**
     * Type and id of the entity the job runs for, kept as given with no check that they match each
     * other.
     */
    private String entityType;
    private String entityId;
    private String iwUser;
    private String databricksHost;
    private String databricksToken;
    /**
     * The cluster template can come as JSON text here or as a path in the next field; this class
     * stores both and picks neither.
     */
    private String iwClusterTemplateJson;
    private String databricksClusterTemplatePath;
    private String sparkMetricsNamespace;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getIwUser() {
        return iwUser;
    }

    public void setIwUser(String iwUser) {
        this.iwUser = iwUser;
    }

    public String getDatabricksHost() {
        return databricksHost;
    }

    public void setDatabricksHost(String databricksHost) {
        this.databricksHost = databricksHost;
    }

    public String getDatabricksToken() {
        return databricksToken;
    }

    public void setDatabricksToken(String databricksToken) {
        this.databricksToken = databricksToken;
    }

    public String getIwClusterTemplateJson() {
        return iwClusterTemplateJson;
    }

    public void setIwClusterTemplateJson(String iwClusterTemplateJson) {
        this.iwClusterTemplateJson = iwClusterTemplateJson;
    }

    public String getDatabricksClusterTemplatePath() {
        return databricksClusterTemplatePath;
    }

    public void setDatabricksClusterTemplatePath(String databricksClusterTemplatePath) {
        this.databricksClusterTemplatePath = databricksClusterTemplatePath;
    }

    public String getSparkMetricsNamespace() {
        return sparkMetricsNamespace;
    }

    public void setSparkMetricsNamespace(String sparkMetricsNamespace) {
        this.sparkMetricsNamespace = sparkMetricsNamespace;
    }
}
