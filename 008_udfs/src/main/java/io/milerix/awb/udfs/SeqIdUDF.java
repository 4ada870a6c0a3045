/*
 * Hive function that returns a counter kept per instance: 1 on the first call, 2 on the next, and
 * so on.
 */
package io.milerix.awb.udfs;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.io.LongWritable;

/**
 * A sequence id generator.
 */
@Description(name = "SeqId",
        value = "_FUNC_() - Returns a unique sequence id",
        extended = "The value returned is a unique sequence id")
@UDFType(deterministic = false, stateful = true)
public class SeqIdUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {

    /**
     * The same LongWritable is returned on every call and changed in place, so a kept reference
     * shows the later value after the next call.
     */
    private LongWritable result = new LongWritable();
    public static final String name = "SeqId";

    public SeqIdUDF() {
        // Counting starts from zero, so the first evaluate returns 1.
        result.set(0);
    }

    public LongWritable evaluate() {
        try {
            result.set(result.get() + 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    @Override
    public String getName() {
        return name;
    }

}
