package io.milerix.metadata.impl.dto.provisioning;

/**
 * The Databricks workspace and interactive cluster the deployment uses.
 */
public class ProvisioningConfiguration {

    /**
     * There are no setters, so these values are set only when the document is read.
     */
    private String dbUrl;
    private String dbToken;
    private String interactiveClusterId;

    public String getDbUrl() {
        return dbUrl;
    }

    public String getDbToken() {
        return dbToken;
    }

    public String getInteractiveClusterId() {
        return interactiveClusterId;
    }
}
