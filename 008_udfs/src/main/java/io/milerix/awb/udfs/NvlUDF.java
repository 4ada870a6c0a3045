/*
 * Hive function returning its first string, or the second when the first is null; an empty first
 * string is returned as is.
 */
package io.milerix.awb.udfs;

public class NvlUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    public static final String name = "nvl";




    public String evaluate(String value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value;
    }


    @Override
    public String getName() {
        return name;
    }
}
