/*
 * Picks the active authorization back end from JobConf and returns a PolicyUtils for a job when
 * Sentry is enabled.
 */
package io.milerix.awb.tools;

import io.milerix.awb.conf.JobConf;

import java.io.IOException;

public class AuthorizationUtil {

    public static boolean isAuthEnabled() {
        return isRangerEnabled() || isSentryEnabled();
    }

    /**
     * Always false, so isAuthEnabled depends on the Sentry setting alone.
     */
    public static boolean isRangerEnabled() {
        return false;
    }

    public static boolean isSentryEnabled() {
        return JobConf.getInstance().isIWSecuritySentryEnabled();
    }

    /**
     * Without Sentry, callers get an IOException rather than null.
     */
    public static PolicyUtils getPolicyUtils(String jobId) throws IOException {
        if (isSentryEnabled()) {
            return new PolicyUtils(jobId);
        } else {
            throw new IOException("Error: Unable to determine authorization policy manager");
        }
    }
}
