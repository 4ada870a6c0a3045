/*
 * JDBC-backed execution session: supplies a Connection, runs a query with a QueryProcessor
 * callback, and replaces or extends a list of pre-configuration statements.
 */
package io.milerix.awb.sdk.session;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface JdbcExecutionSession extends ExecutionEngineSession {
    Connection getConnection() throws SQLException;

    void executeQuery(String query, QueryProcessor queryProcessor) throws SQLException;

    void setPreConfiguration(List<String> queryStatements);

    void addPreConfiguration(List<String> preConfiguration);
}
