/*
 * Holds a job id; AuthorizationUtil creates it only when Sentry is enabled.
 */
package io.milerix.awb.tools;

import java.io.IOException;
import java.util.Set;

public class PolicyUtils {

    private String jobId;

    public PolicyUtils(String jobId) {
        this.jobId = jobId;
    }

    public void grantHivePermissionForDFBatchJob(String dbName, Set<String> pathSet) throws IOException {

    }
}
