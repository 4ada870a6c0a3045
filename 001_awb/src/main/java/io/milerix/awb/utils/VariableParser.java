/*
 * Substitutes `${key}` placeholders in an expression with values looked up from a `JobConf`. Each
 * placeholder is turned into a regex-safe pattern by `escapeSplChars`, and then every occurrence
 * of it is replaced at once.
 */
package io.milerix.awb.utils;

import com.google.common.collect.Sets;

import io.milerix.awb.conf.JobConf;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableParser {
    /**
     * The lazy group stops at the first closing brace, so in `${a}${b}` group 1 is `a` and then
     * `b`, not `a}${b`.
     */
    private static final String VARIABLE_REGEX = "\\$\\{(.*?)}";
    private static final String SPL_CHARSET = "${";

    /**
     * Prefixes each `$` or `{` found in the input with a backslash so the placeholder matches
     * literally as a regex. For example, `${dt}` becomes `\$\{dt}`.
     */
    private String escapeSplChars(String input) {
        String output = input;
        for (char x : SPL_CHARSET.toCharArray()) {
            if (input.indexOf(x) >= 0) {
                output = output.replace(String.format("%c", x), String.format("\\%c", x));
            }
        }
        return output;
    }

    public String assignValuesToVariable(JobConf jobConf, String expression) {
        String output = expression;
        Pattern pattern = Pattern.compile(VARIABLE_REGEX);
        Matcher matcher = pattern.matcher(expression);
        Set<String> assignedVars = Sets.newHashSet();
        while (matcher.find()){
            String variable = matcher.group();
            if(assignedVars.contains(variable)) {
                continue;
            }
            String key = matcher.group(1);
            String value = jobConf.getString(key);
            if (value != null){
                // `replaceAll` replaces every copy of this placeholder in one pass, and
                // `quoteReplacement` keeps any `$` or `\` in the value literal. A key with no
                // configured value leaves its placeholder unchanged.
                output = output.replaceAll(escapeSplChars(variable), Matcher.quoteReplacement(value));
            }
            assignedVars.add(value);
        }
        return output;
    }
}
