/*
 * Hive function that returns the absolute value of a long argument.
 */
package io.milerix.awb.udfs;

public class AbsUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    public static final String name = "abs";

    public long evaluate(long value) {
        // Math.abs leaves Long.MIN_VALUE negative, because its positive counterpart does not fit
        // in a long.
        return Math.abs(value);
    }


    @Override
    public String getName() {
        return name;
    }
}
