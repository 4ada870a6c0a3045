package io.milerix.awb.udfs;

/**
 * The time and format parameters are accepted but ignored; only the current time in milliseconds is returned.
 */
public class UnixTimeStampUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    public static final String name = "unix_timestamp";


    /**
     * Both arguments are ignored; this returns the current epoch milliseconds as a string.
     */
    public String evaluate(String time, String format) {
        return String.valueOf(System.currentTimeMillis());
    }


    @Override
    public String getName() {
        return name;
    }
}
