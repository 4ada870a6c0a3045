/*
 * Base class for JDBC sessions that keeps the job context, its job ID and an optional list of
 * pre-configuration statements. Subclasses supply the executeDDL forms and preExecuteConfig. The
 * public executeStatement and executeStatements methods call executeDDL, log any SQLException and
 * rethrow it as an unchecked IWRunTimeException. As a result, callers never see a checked SQL
 * exception.
 */
package io.milerix.awb.session;

import com.google.common.base.Throwables;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.sdk.session.JdbcExecutionSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JdbcExecutionSessionImpl implements JdbcExecutionSession {
    protected String jobId;
    protected JobContext jobContext;
    /**
     * The logger is created per runtime class, so log lines show the subclass name.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    /**
     * Starts empty, and stays empty when only null lists are supplied.
     */
    protected Optional<List<String>> preConfigStatements = Optional.empty();

    public JdbcExecutionSessionImpl(JobContext jobContext) {
        this.jobContext = jobContext;
        this.jobId = jobContext.getJobId();
    }

    public void setPreConfiguration(List<String> preConfiguration) {
        // Passing null clears any statements set earlier.
        this.preConfigStatements = Optional.ofNullable(preConfiguration);
    }

    /**
     * When no list is present yet, the argument becomes the stored list itself, so later calls add
     * to that caller-supplied list in place.
     */
    public void addPreConfiguration(List<String> preConfigurationStmts) {
        if (!this.preConfigStatements.isPresent()) {
            this.preConfigStatements = Optional.ofNullable(preConfigurationStmts);
        } else {
            // Requires a non-null argument and a stored list that allows addAll; an unmodifiable
            // list throws UnsupportedOperationException here.
            this.preConfigStatements.get().addAll(preConfigurationStmts);
        }
    }

    protected abstract void executeDDL(String stmt) throws SQLException;

    protected abstract void executeDDL(List<String> stmts) throws SQLException;

    protected abstract void preExecuteConfig(Connection connection);

    @Override
    public void executeStatements(List<String> stmts) {
        try {
            this.executeDDL(stmts);
        } catch (SQLException e) {
            LOGGER.error("Error executing stmts {}", stmts, e);
            // The original SQLException is kept as the cause, and the error code string is the
            // message.
            Throwables.propagate(new IWRunTimeException("{TASK_EXECUTION_ERROR}", e));
        }
    }

    @Override
    public void executeStatement(String stmt) {
        try {
            this.executeDDL(stmt);
        } catch (SQLException e) {
            LOGGER.error("Error executing stmt {}", stmt, e);
            Throwables.propagate(new IWRunTimeException("{TASK_EXECUTION_ERROR}", e));
        }
    }
}
