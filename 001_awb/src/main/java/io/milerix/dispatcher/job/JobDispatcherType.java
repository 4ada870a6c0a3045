package io.milerix.dispatcher.job;

/**
 * How a job is launched; value is the name stored in the job conf key job_dispatcher_type.
 */
public enum JobDispatcherType {
    NATIVE_JOB("native_job"),
    SPARK("spark"),
    DATABRICKS_JOB("databricks_job"),
    LIVY_JOB("livy_job");

    /**
     * This holds the lower-case name, not the constant name. valueOf("spark") fails, while
     * getJobDispatcherTypeFrom("SPARK") returns SPARK.
     */
    public final String value;

    JobDispatcherType(String value) {
        this.value = value;
    }

    /**
     * The type whose value is the given name, in any letter case; IllegalArgumentException for
     * any other name.
     */
    public static JobDispatcherType getJobDispatcherTypeFrom(String value) {
        for (JobDispatcherType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        // A null name also ends here, because equalsIgnoreCase(null) is false.
        throw new IllegalArgumentException("Unknown job dispatcher type : " + value);
    }
}
