/*
 * Hive function returning the current time as epoch milliseconds in decimal text, read from the
 * clock afresh on each call.
 */
package io.milerix.awb.udfs;

public class CurrentTimeStampUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    public static final String name = "current_timestamp";

    public String evaluate() {
        return String.valueOf(System.currentTimeMillis());
    }


    @Override
    public String getName() {
        return name;
    }
}
