package io.milerix.platform.databricks.util;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for calls to the Databricks REST API.
 */
public class DatabricksUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabricksUtil.class);

    private static final int DEFAULT_MAX_ATTEMPTS = 3;

    private static final long RETRY_WAIT_MILLIS = 1000;

    /**
     * Runs the task, given the attempt number from 1, until it returns without throwing, at most
     * maxAttempts times (3 when null), waiting a second between attempts; the last failure is
     * rethrown.
     */
    public static <T> T retry(Function<Integer, T> task, Integer maxAttempts) {
        // A maxAttempts of 0 or less still runs the task once, because the limit is only checked
        // after a failure.
        int attempts = maxAttempts == null ? DEFAULT_MAX_ATTEMPTS : maxAttempts;
        for (int attempt = 1; ; attempt++) {
            try {
                // Only RuntimeExceptions are retried; an Error ends the loop on the first attempt.
                return task.apply(attempt);
            } catch (RuntimeException e) {
                if (attempt >= attempts) {
                    throw e;
                }
                LOGGER.warn("Attempt {} of {} failed: {}. Retrying.", attempt, attempts, e.getMessage());
                try {
                    Thread.sleep(RETRY_WAIT_MILLIS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and rethrows the task's last failure rather than
                    // the InterruptedException.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
