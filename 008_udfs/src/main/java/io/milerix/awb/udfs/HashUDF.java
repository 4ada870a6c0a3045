package io.milerix.awb.udfs;

import java.util.Objects;

public class HashUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    public static final String name = "hash";

    /**
     * The hash code of the string, 0 for null, so equal inputs give equal results.
     */
    public int evaluate(String value) {
        return Objects.hashCode(value);
    }


    @Override
    public String getName() {
        return name;
    }
}
