// Stand-in for Sparkling Water's H2OConf (Sparkling Water is not published for Spark 3.5): carries the
// Spark configuration that H2OContext starts its in-process H2O node from.
package org.apache.spark.h2o;

import org.apache.spark.SparkConf;

/**
 * Holds no H2O settings, unlike Sparkling Water's H2OConf.
 */
public class H2OConf {

    private final SparkConf sparkConf;

    public H2OConf(SparkConf sparkConf) {
        this.sparkConf = sparkConf;
    }

    SparkConf sparkConf() {
        return sparkConf;
    }
}
