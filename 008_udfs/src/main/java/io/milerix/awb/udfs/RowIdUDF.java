/*
 * Hive function that returns the MD5 digest of a Text value's bytes as a 32-character lowercase
 * hex string.
 */
package io.milerix.awb.udfs;

import com.google.common.base.Throwables;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.hadoop.io.Text;

public class RowIdUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    /**
     * Created once per instance and reused across rows, which is why evaluate resets it before
     * each use.
     */
    private MessageDigest digest;
    public static final String name = "iwrowid";

    public RowIdUDF() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Throwables.propagate(e);
        }
    }



    public String evaluate(Text resultText){
        if (resultText == null) {
            return null;
        }
        digest.reset();
        // Only the first getLength bytes are hashed, because the array behind a Text can be longer
        // than its content.
        digest.update(resultText.getBytes(), 0, resultText.getLength());
        byte[] md5Bytes = digest.digest();
        return Hex.encodeHexString(md5Bytes);

    }


    @Override
    public String getName() {
        return name;
    }

}
