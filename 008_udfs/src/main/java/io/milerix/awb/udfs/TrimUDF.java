package io.milerix.awb.udfs;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.ql.exec.Description;

/**
 * UDF to strip leading and trailing characters
 */
@Description(name = "iwtrim",
        value = "_FUNC_(str, trim_chr) - Removes the leading and trailing trim_chr characters from str. ",
        extended = "Example:\n"
                + "  > SELECT _FUNC_('...milerix...', '.') FROM src LIMIT 1;\n"
                + "  'milerix'")
public class TrimUDF extends org.apache.hadoop.hive.ql.exec.UDF implements io.milerix.awb.udfs.UDF {
    /**
     * Name of the iwtrim function
     */
    public static final String name="iwtrim";

    /**
     * With one argument, only spaces are stripped at both ends.
     */
    public String evaluate(String val) {
        return evaluate(val, " ");
    }

    /**
     * Return a new string with all leading and trailing characters present in stripChars removed
     * @param val the string to process
     * @param stripChars the characters to remove
     * @return the processed string
     */
    public String evaluate(String val, String stripChars) {
        if (val == null || stripChars == null) {
            return null;
        }
        // stripChars is a set of characters, removed from both ends, e.g. ("..a.b..", ".") gives
        // "a.b".
        return StringUtils.strip(val, stripChars);
    }

    @Override
    public String getName() {
        return name;
    }
}
