package io.milerix.awb.exec.hive.session;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.session.QueryExecutor;
import io.milerix.awb.sdk.session.QueryProcessor;
import io.milerix.awb.session.JdbcExecutionSessionImpl;
import io.milerix.awb.tools.HiveUtils;
import io.milerix.awb.utils.shared.SharedConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The session of the Hive engine: HiveServer2 over JDBC. Connections are opened by HiveUtils from
 * the hive settings of the job conf and shared per pipeline by SharedConnection. A new connection
 * first runs the session's pre-configuration, the Hive settings of the job type (SET) and the
 * statements of the job's executor configs (UDFs). The named parameters (:name) of a query are
 * bound as the parameters of a PreparedStatement. A failure is reported as an IWRunTimeException
 * around the SQLException.
 */
public class HiveSession extends JdbcExecutionSessionImpl {

    /**
     * \w+ takes letters, digits and underscores, so in '12:30' the text ":30" is a candidate too.
     * It is only replaced when "30" is a given parameter.
     */
    private static final Pattern PARAMETER = Pattern.compile(":(\\w+)");

    public HiveSession(JobContext jobContext) {
        super(jobContext);
    }

    @Override
    public Connection getConnection() {
        // Every call opens a connection and configures it before returning it.
        Connection connection = HiveUtils.getConnection(jobId, jobContext.getJobType().name());
        preExecuteConfig(connection);
        return connection;
    }

    @Override
    protected void preExecuteConfig(Connection connection) {
        // The list is copied so that adding to it never changes preConfigStatements. Order is
        // pre-configuration, then the job type's SET overrides, then the executor config
        // statements; a setting made twice keeps its later value.
        List<String> statements = new ArrayList<>(preConfigStatements.orElse(Collections.emptyList()));
        PipelineUtil.getHiveConfigOverwrite(jobContext, jobContext.getJobType()).forEach(config -> statements.add("SET " + config));
        // These are the same setup statements the Spark session runs.
        statements.addAll(DFSparkSession.getSetupStatements(jobContext.getJobConf()));
        // One Statement runs them all. The first failing statement stops the rest and is rethrown
        // unchecked.
        try (Statement statement = connection.createStatement()) {
            for (String stmt : statements) {
                LOGGER.debug("Configuring connection: {}", stmt);
                statement.execute(stmt);
            }
        } catch (SQLException e) {
            throw new IWRunTimeException("{TASK_EXECUTION_ERROR}", e);
        }
    }

    @Override
    protected void executeDDL(String stmt) {
        executeDDL(Collections.singletonList(stmt));
    }

    @Override
    protected void executeDDL(List<String> stmts) {
        // Each statement gets its own Statement, closed before the next runs. A failure stops the
        // rest, and the statements before it stay run.
        run(connection -> {
            for (String stmt : stmts) {
                LOGGER.debug("Executing statement: {}", stmt);
                try (Statement statement = connection.createStatement()) {
                    statement.execute(stmt);
                }
            }
        });
    }

    /**
     * Runs a statement that takes the given values for its named parameters.
     */
    public void executeStatement(String stmt, Map<String, Object> parameters) {
        run(connection -> {
            try (PreparedStatement statement = prepare(connection, stmt, parameters)) {
                statement.execute();
            }
        });
    }

    @Override
    public void executeQuery(String query, QueryProcessor queryProcessor) {
        executeQuery(query, Collections.emptyMap(), queryProcessor);
    }

    /**
     * Runs a query that takes the given values for its named parameters; the processor reads its
     * rows.
     */
    public void executeQuery(String query, Map<String, Object> parameters, QueryProcessor queryProcessor) {
        run(connection -> {
            // Both are closed once the processor returns, so the processor must not keep the
            // ResultSet.
            try (PreparedStatement statement = prepare(connection, query, parameters);
                 ResultSet resultSet = statement.executeQuery()) {
                queryProcessor.process(resultSet);
            }
        });
    }

    /**
     * Runs the work on the pipeline's shared connection.
     */
    public void run(QueryExecutor work) {
        try {
            SharedConnection.execute(jobContext, jobContext.getPipelineId(), work);
        } catch (Exception e) {
            // SharedConnection rethrows the exception of the work unchecked, around it.
            Throwable cause = e.getCause() instanceof SQLException ? e.getCause() : e;
            LOGGER.error("Error executing on HiveServer2", cause);
            throw new IWRunTimeException("{TASK_EXECUTION_ERROR}", cause);
        }
    }

    /**
     * The statement of the SQL with a JDBC parameter (?) for each named parameter, set to its value.
     */
    private PreparedStatement prepare(Connection connection, String sql, Map<String, Object> parameters) throws SQLException {
        List<Object> values = new ArrayList<>();
        // A StringBuffer, as Matcher.appendReplacement takes here.
        StringBuffer jdbcSql = new StringBuffer();
        Matcher matcher = PARAMETER.matcher(sql);
        while (matcher.find()) {
            // Names that are not in the map stay in the text as written. The text between matches
            // is copied by the next appendReplacement or by appendTail.
            if (parameters.containsKey(matcher.group(1))) {
                // Values follow the order the names appear, so a name used twice is bound twice:
                // "a = :x OR b = :x" with x=1 gives "a = ? OR b = ?" and [1, 1].
                values.add(parameters.get(matcher.group(1)));
                matcher.appendReplacement(jdbcSql, "?");
            }
        }
        matcher.appendTail(jdbcSql);
        LOGGER.debug("Executing {} with parameters {}", jdbcSql, values);
        PreparedStatement statement = connection.prepareStatement(jdbcSql.toString());
        for (int i = 0; i < values.size(); i++) {
            // JDBC parameters count from 1.
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }

    /**
     * The shared connections close themselves once idle (SharedConnection).
     */
    @Override
    public void shutdownSession() {
    }
}
