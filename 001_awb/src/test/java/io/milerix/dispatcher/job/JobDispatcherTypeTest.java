/*
 * Checks that getJobDispatcherTypeFrom maps "Livy_Job" to LIVY_JOB and rejects "yarn" with
 * IllegalArgumentException.
 */
package io.milerix.dispatcher.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JobDispatcherTypeTest {

    @Test
    void typeIsFoundByItsStoredNameOnly() {
        assertEquals(JobDispatcherType.LIVY_JOB, JobDispatcherType.getJobDispatcherTypeFrom("Livy_Job"));
        assertThrows(IllegalArgumentException.class, () -> JobDispatcherType.getJobDispatcherTypeFrom("yarn"));
    }
}
