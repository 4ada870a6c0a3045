package io.milerix.awb.security;

import io.milerix.awb.conf.JobConf;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs work under the job's identity: as a proxy of the login user when impersonation is on, as
 * the (Kerberos) login user when Kerberos is on, else directly.
 */
public class AuthenticationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationUtil.class);

    public static <T> T doAs(String jobId, String jobType, PrivilegedExceptionAction<T> action) throws Exception {
        JobConf jobConf = JobConf.getInstance();
        // Impersonation is checked first, so it takes precedence when Kerberos is also on. The job
        // id names the proxy user.
        if (jobConf.isImpersonationEnabled()) {
            LOGGER.debug("Running {} job as proxy user {}", jobType, jobId);
            return UserGroupInformation.createProxyUser(jobId, UserGroupInformation.getLoginUser()).doAs(action);
        }
        if (jobConf.isIWSecurityKerberosEnabled()) {
            // The action runs as the login user of the process.
            return UserGroupInformation.getLoginUser().doAs(action);
        }
        // With neither on, the action runs under the caller's current identity.
        return action.run();
    }
}
