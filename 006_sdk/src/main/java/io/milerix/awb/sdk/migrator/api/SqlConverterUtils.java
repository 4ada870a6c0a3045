package io.milerix.awb.sdk.migrator.api;

public interface SqlConverterUtils {
    /**
     * Use to format value arguments in query
     *
     * @param arg - function or filter arguments
     * @return formatted arguments
     */
    String formatString(String arg);

    /**
     * Same as formatString(arg), with the caller stating whether the argument is a literal.
     */
    String formatString(String arg, boolean isLiteral);
}
