/*
 * Runs SQL statements and queries against Databricks over JDBC, using the URL from the job
 * configuration. Each executeDDL or executeQuery call gets a new connection from getConnection and
 * closes it through try-with-resources when it finishes. getConnection also stores the connection
 * it opens in a field, and shutdownSession closes whatever connection that field holds. The list
 * form of executeDDL runs its statements one by one through the single-statement form, so each
 * statement gets its own connection.
 */
package io.milerix.awb.session;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.sdk.session.QueryProcessor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DatabricksJDBCSession extends JdbcExecutionSessionImpl {
    /**
     * Holds the connection most recently returned by getConnection; it is null until getConnection
     * has run.
     */
    private Connection connection;
    private static final String DRIVER_CLASS = "com.simba.spark.jdbc41.Driver";

    public DatabricksJDBCSession(JobContext jobContext) {
        super(jobContext);
    }

    /**
     * Execute Single DDL Statement
     *
     * @param stmt
     * @throws SQLException
     */
    @Override
    protected void executeDDL(String stmt) throws SQLException {
        // The connection is closed when this block ends, so the field set by getConnection then
        // refers to a closed connection.
        try (final Connection connection = getConnection()) {
            LOGGER.info("connection object: {}", connection);
            try (final Statement statement = connection.createStatement()) {
                statement.execute(stmt);
            }
        }
    }

    /**
     * Execute Collection of DDL or DML statements
     *
     * @param stmts
     * @throws SQLException
     */
    @Override
    protected void executeDDL(List<String> stmts) throws SQLException {
        for (String stmt : stmts) {
            // Statements run in list order, and the first SQLException ends the loop; statements
            // that already ran are not undone.
            executeDDL(stmt);
        }
    }

    /**
     * Does nothing; no session settings are applied to connections from this class.
     */
    @Override
    protected void preExecuteConfig(Connection connection) {

    }

    @Override
    public Connection getConnection() {
        String jdbcUrl = jobContext.getJobConf().getDatabricksJDBCUrl();
        LOGGER.info("opening databricks JDBC connection");
        // A null URL fails here with a NullPointerException carrying this message, before any
        // driver is loaded.
        Preconditions.checkNotNull(jdbcUrl, "JDBC Url is empty");

        try {
            // Loads the driver class by name so that DriverManager can find a driver for the URL.
            Class.forName(DRIVER_CLASS);
            connection = DriverManager.getConnection(jdbcUrl);
        } catch (Exception e) {
            LOGGER.error("exception occurred while instantiating databricks JDBC connection object: {}", e.getMessage());
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException, so the return below is reached only on success.
            Throwables.propagate(e);
        }
        return connection;
    }

    public void executeQuery(String stmt, QueryProcessor processor) throws SQLException {
        try (final Connection connection = getConnection();
             final Statement statement = connection.createStatement()) {
            LOGGER.debug("Executing statement: {}", stmt);
            try (final ResultSet resultSet = statement.executeQuery(stmt)) {
                // The processor must finish reading the ResultSet inside this call, because the
                // result set, statement and connection close as soon as process returns.
                processor.process(resultSet);
            }
        }
    }

    @Override
    public void shutdownSession() {
        try {
            // When getConnection was never called the field is null, and the resulting exception
            // is caught and printed like any other.
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
