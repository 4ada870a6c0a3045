/*
 * Callback that consumes a JDBC ResultSet and may throw SQLException.
 */
package io.milerix.awb.sdk.session;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface QueryProcessor {
    void process(ResultSet resultSet) throws SQLException;
}
