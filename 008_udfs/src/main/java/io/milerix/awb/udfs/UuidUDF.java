/*
 * Hive function returning a new random UUID as Text on each call, marked non-deterministic so
 * repeated calls are not taken as one value.
 */
package io.milerix.awb.udfs;

import java.util.UUID;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.io.Text;

/**
 * Returns a random Uuid value
 *
 */
@Description(name = "iwuuid",
        value = "_FUNC_() - Returns a random uuid",
        extended = "The value returned is a java.util.UUID.randomUUID")
@UDFType(deterministic = false)
public class UuidUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF{

    public static final String name = "iwuuid";

    @Override
    public String getName() {
        return name;
    }


    private final Text result = new Text();


    public Text evaluate() {
        // Each call builds a new Text in the 36-character UUID form: five groups of hex digits
        // joined by hyphens.
        return new Text(UUID.randomUUID().toString());
    }
}
