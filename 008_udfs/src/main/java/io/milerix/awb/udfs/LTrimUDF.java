package io.milerix.awb.udfs;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.ql.exec.Description;

/**
 * UDF to remove leading characters from a string
 */
@Description(name = "iwltrim",
        value = "_FUNC_(str, trim_chr) - Removes the leading trim_chr characters from str. ",
        extended = "Example:\n"
                + "  > SELECT _FUNC_('...milerix', '.') FROM src LIMIT 1;\n"
                + "  'milerix'")
public class LTrimUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF{
    public static final String name="iwltrim";
    /**
     * Get name of ltrim function
     * @return name of function
     */
    public String getName(){
            return name;

    }

    /**
     * With one argument, only leading spaces are stripped.
     */
    public String evaluate(String str) {
        return evaluate(str, " ");
    }

    /**
     * Return a new string with all leading characters present in trimStr removed
     * @param str the string to process
     * @param trimStr the characters to remove
     * @return the processed string
     */
    public String evaluate(String str, String trimStr) {
        // A null string or null character set yields null rather than an exception.
        if (str == null || trimStr == null) {
            return null;
        }
        // trimStr is a set of characters, not a prefix: every leading character found in it is
        // removed.
        return StringUtils.stripStart(str,trimStr);
    }
}
