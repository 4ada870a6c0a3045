package io.milerix.awb.udfs;

import java.util.Random;

public class HashUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    public static final String name = "hash";

    /**
     * The input is ignored; each call returns a fresh random int, so equal inputs need not give
     * equal results.
     */
    public int evaluate(String value) {
        Random random=new Random();
        return random.nextInt();
    }


    @Override
    public String getName() {
        return name;
    }
}
