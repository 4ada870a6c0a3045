/*
 * Chooses the ExecutionEngineSession for a job. A DatabricksJDBCSession is built only when the job
 * is a delete_entity job, runs in the Databricks environment and has the JDBC-session flag set in
 * its configuration. In every other case, the handler registered for the batch engine supplies the
 * session.
 */
package io.milerix.awb.session;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.sdk.session.ExecutionEngineSession;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.platform.common.core.EntityJobType;

public class ExecutionEngineSessionFactory {
    private ExecutionEngineSessionFactory() {
    }

    public static ExecutionEngineSession getExecutionSession(JobContext jobContext, BatchEngine batchEngine) {
        final String entityJobType = jobContext.getJobConf().getEntityJobType();

        // All three conditions must hold; for example, a delete_entity job outside Databricks
        // still goes to the engine handler.
        if (EntityJobType.delete_entity.name().equals(entityJobType) &&
                (AwbUtil.getExecutionEnvironment() == ExecutionMode.Env.DATABRICKS) &&
                jobContext.getJobConf().useDatabricksJDBCSession()) {
            return new DatabricksJDBCSession(jobContext);
        } else {
            BaseHandler handler = ExecutionHandler.getInstance().getHandler(batchEngine);
            return handler.getSession(jobContext);
        }
    }

    /**
     * Uses the batch engine taken from the job context itself.
     */
    public static ExecutionEngineSession getExecutionSession(final JobContext jobContext) {
        return getExecutionSession(jobContext, jobContext.getBatchEngine());
    }

    /**
     * Gives the same result as the one-argument getExecutionSession, since both pass the context's
     * own batch engine.
     */
    public static ExecutionEngineSession getDefaultExecutionSession(final JobContext jobContext) {
        return getExecutionSession(jobContext, jobContext.getBatchEngine());
    }
}
