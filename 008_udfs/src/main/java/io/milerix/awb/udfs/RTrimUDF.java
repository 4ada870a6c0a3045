/*
 * Hive function that removes trailing characters from a string, using a single space as the
 * character set when only one argument is given.
 */
package io.milerix.awb.udfs;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.ql.exec.Description;

@Description(name = "iwrtrim",
        value = "_FUNC_(str, trim_chr) - Removes the trailing trim_chr characters from str. ",
        extended = "Example:\n"
                + "  > SELECT _FUNC_('milerix...', '.') FROM src LIMIT 1;\n"
                + "  'milerix'")
public class RTrimUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    public static final String name = "iwrtrim";


    public String evaluate(String val) {
        return evaluate(val, " ");
    }

    public String evaluate(String val, String stripChars) {
        // A null string or a null character set gives null.
        if (val == null || stripChars == null) {
            return null;
        }
        // stripEnd treats stripChars as a set of characters, not a suffix: "abc.,." stripped with
        // ".," gives "abc".
        return StringUtils.stripEnd(val, stripChars);
    }


    @Override
    public String getName() {
        return name;
    }
}
