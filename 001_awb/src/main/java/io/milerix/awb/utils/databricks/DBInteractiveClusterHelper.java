/*
 * Makes sure the Databricks interactive cluster named in the provisioning configuration is
 * running, using the REST endpoints clusters/get and clusters/start with a bearer token.
 * startCluster creates the Jersey client held in the field, reads the state, posts a start request
 * unless the cluster is running or restarting, then polls until RUNNING or the configured wait is
 * used up. It closes the client in finally. The private helpers use that field, so they only work
 * inside a startCluster call. Failures surface as unchecked exceptions via Throwables.propagate,
 * but running out of wait time only logs a warning.
 */
package io.milerix.awb.utils.databricks;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.utils.Util;
import io.milerix.metadata.impl.dto.provisioning.ProvisioningConfiguration;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.databricks.util.DatabricksUtil;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Throwables;

public class DBInteractiveClusterHelper {
    private Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    private String databricksUrl;
    private String dbToken;
    private String clusterId;
    // One client serves every call of a startCluster and is closed when it ends.
    private Client client;

    public DBInteractiveClusterHelper() {
        // Loads the provisioning configuration through MetadataAccessFactory and delegates to the
        // other constructor.
        this(MetadataAccessFactory.getProvisioningConfig().getOne(null));
    }

    public DBInteractiveClusterHelper(ProvisioningConfiguration provisioningConf) {
        // Only URL, token and cluster ID are kept; any failure reading them, including a
        // NullPointerException on a null configuration, is rethrown unchecked.
        try {
            this.databricksUrl = provisioningConf.getDbUrl();
            this.dbToken = provisioningConf.getDbToken();
            this.clusterId = provisioningConf.getInteractiveClusterId();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    public void startCluster() {
        JobConf jobConf = JobConf.getInstance();
        ClientConfig config = new ClientConfig();
        // callWithRetry attaches an Entity even to GET requests; this property stops Jersey's HTTP
        // compliance check from rejecting that.
        config.property("jersey.config.client.suppressHttpComplianceValidation", true);
        client = ClientBuilder.newClient(config);
        try {
            String clusterState = getClusterState();
            LOGGER.info("Current Cluster state is {}", clusterState);
            // RUNNING needs nothing, RESTARTING only needs waiting (handled below), and any other
            // state, including null, triggers a start request followed by waiting.
            if (!"RUNNING".equalsIgnoreCase(clusterState) &&
                    !"RESTARTING".equalsIgnoreCase(clusterState)) {
                ClusterInfoDTO clusterInfoDTO = new ClusterInfoDTO();
                clusterInfoDTO.setClusterId(clusterId);
                Response response = callWithRetry(getStartClusterApiPath(), "POST", getDefaultHeaders(), Util.convertObjectToJson(clusterInfoDTO));
                // A non-200 reply aborts, while a null response skips this check and goes straight
                // to waiting.
                if (response != null && response.getStatus() != 200) Throwables.propagate(new RuntimeException(String.format("Failed to start the cluster. Response is %s", response)));
                waitForClusterToStart(jobConf.getDTInteractiveClusterStartMaxWaitTime(), jobConf.getDTInteractiveClusterStateRetryInterval());
            }
            if ("RESTARTING".equalsIgnoreCase(clusterState)) {
                waitForClusterToStart(jobConf.getDTInteractiveClusterStartMaxWaitTime(), jobConf.getDTInteractiveClusterStateRetryInterval());
            }
        } catch (Exception e) {
            Throwables.propagate(e);
        } finally {
            client.close();
        }
    }

    /**
     * Recursive polling. Once the wait time is negative a warning is logged and polling stops;
     * each poll adds a stack frame.
     */
    private void waitForClusterToStart(long waitTime, long retryInterval) {
        // Values are milliseconds because they feed Thread.sleep. With a wait of 60000 and an
        // interval of 10000, polls run at remaining 60000, 50000, …, 0 and -10000, giving eight
        // polls and seven sleeps before the warning. An InterruptedException from the sleep is
        // rethrown unchecked.
        try {
            String clusterState = getClusterState();
            if (!"RUNNING".equalsIgnoreCase(clusterState)) {
                if (waitTime < 0) {
                    LOGGER.warn("Cluster start max wait time is over. Interactive Cluster not yet started");
                    return;
                }
                LOGGER.info("Cluster {} in state {}, waiting for it to start running...", clusterId, clusterState);
                Thread.sleep(retryInterval);
                waitForClusterToStart(waitTime - retryInterval, retryInterval);
            }
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    private String getClusterState() {
        // Returns the "state" field parsed from the clusters/get JSON; a non-200 status or an
        // unparseable body becomes a RuntimeException.
        try {
            Response response = callWithRetry(getClusterStateApiPath(), "GET", getDefaultHeaders(), null);
            if (response != null && response.getStatus() != 200)
                Throwables.propagate(new RuntimeException(String.format("Failed to get the cluster state. Response is %s", response)));
            String responseAsString = response.readEntity(String.class);
            ClusterInfoDTO clusterInfoDTO;
            try {
                clusterInfoDTO = Util.parse(responseAsString, ClusterInfoDTO.class);
            } catch (Exception e) {
                LOGGER.error("Unable to parse response {}", responseAsString);
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            return clusterInfoDTO.getState();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        return null;
    }

    private String getClusterStateApiPath() {
        return String.format("%s/api/2.0/clusters/get?cluster_id=%s", databricksUrl, clusterId);
    }

    private String getStartClusterApiPath() {
        return String.format("%s/api/2.0/clusters/start", databricksUrl);
    }

    private MultivaluedMap getDefaultHeaders() {
        // The only header is Authorization, carrying the configured token as a Bearer credential.
        MultivaluedMap<String, String> headers = new MultivaluedHashMap();
        headers.add("Authorization", String.format("Bearer %s", dbToken));
        return headers;
    }

    private Response callWithRetry(final String url, final String method, final MultivaluedMap headers, final String payload) {
        // The request both sends and accepts application/json and carries the given headers.
        WebTarget webTarget = client.target(url);
        Invocation.Builder invocationBuilder = webTarget.request("application/json")
                .accept("application/json").headers(headers);

        // DatabricksUtil.retry runs a lambda that ignores its argument and issues the request with
        // the given method and the payload wrapped as JSON (null for GET).
        final Response response = (Response) DatabricksUtil.retry(task -> invocationBuilder.method(method, Entity.json(payload)),  null);
        // The body is read into memory, so the connection is released before the caller reads it.
        if (response != null) response.bufferEntity();
        return response;
    }
}
