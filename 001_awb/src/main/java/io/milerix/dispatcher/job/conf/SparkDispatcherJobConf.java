/*
 * Adds to the shared dispatcher settings the path of the jar that holds the main class and a list
 * of extra files for Spark.
 */
package io.milerix.dispatcher.job.conf;

import java.util.List;

/**
 * Launch settings of a job submitted to Spark.
 */
public class SparkDispatcherJobConf extends DispatcherJobConf {

    private String mainClassJarPath;
    /**
     * The setter keeps the caller's list itself, not a copy.
     */
    private List<String> sparkFiles;

    public String getMainClassJarPath() {
        return mainClassJarPath;
    }

    public void setMainClassJarPath(String mainClassJarPath) {
        this.mainClassJarPath = mainClassJarPath;
    }

    public List<String> getSparkFiles() {
        return sparkFiles;
    }

    public void setSparkFiles(List<String> sparkFiles) {
        this.sparkFiles = sparkFiles;
    }
}
