/*
 * Callback that works on a JDBC Connection and may throw any Exception.
 */
package io.milerix.awb.sdk.session;

import java.sql.Connection;

@FunctionalInterface
public interface QueryExecutor {
    void execute(Connection connection) throws Exception;
}
