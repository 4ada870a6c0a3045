/*
 * Lists the interactive request kinds and turns a request name into one of them, ignoring case.
 */
package io.milerix.awb.sdk.job.interactive;

import com.google.common.base.Strings;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public enum RequestType {
    VIEW_NODE_DATA, VALIDATE_PIPELINE, REFRESH_SAMPLE_DATA, GET_NODE_SCHEMA, GET_NODE_SQL, GET_SQL, GET_REWRITE_SQL, GET_TABLE_SAMPLE;

    @Nullable
    public static RequestType of(String name) {
        // Null or empty input gives null rather than an error; any other name must match a
        // constant once upper-cased, e.g. "get_sql" gives GET_SQL.
        if (!Strings.isNullOrEmpty(name)) {
            try {
                return valueOf(name.toUpperCase());
            }
            catch (IllegalArgumentException e) {
                // An unknown name becomes a RuntimeException whose message lists every valid
                // constant, comma-separated.
                String errorMsg = String.format("Invalid requestType: %s. Valid arguments are: %s", name,
                        Stream.of(values()).map(b -> b.toString()).collect(Collectors.joining(", ")));
                throw new RuntimeException(errorMsg, e);
            }
        }
        return null;
    }
}
