/*
 * Runs JDBC work for a job. If the job configuration enables sharing, the work runs on one
 * connection kept per pooling key in a static map; otherwise it gets a fresh connection each time.
 * A shared call checks out the entry under the class lock, then runs while holding the entry's own
 * lock, so work on one key runs serially. When the last user finishes, a close is scheduled on a
 * daemon thread after the configured timeout, and the next use cancels it. A shutdown hook runs
 * pending closes and closes every remaining entry.
 */
package io.milerix.awb.utils.shared;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.sdk.session.JdbcExecutionSession;
import io.milerix.awb.sdk.session.QueryExecutor;
import io.milerix.awb.session.ExecutionEngineSessionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedConnection {

	/**
	 * Pairs a shared connection with the number of callers that have checked it out but not
	 * finished, plus the delayed close if one is pending.
	 */
	private static class ConnectionDetails {
		private AtomicInteger usageCount;
		private final Connection connection;
		private ScheduledFuture closeJob;

		private ConnectionDetails(Connection connection) {
			this.usageCount = new AtomicInteger();
			this.connection = connection;
			this.closeJob = null;
		}

		/**
		 * Called under the class lock in getConnection. Each checkOut is matched by one execute,
		 * which decrements the count.
		 */
		public ConnectionDetails checkOut() {
			this.usageCount.getAndIncrement();
			return this;
		}

		private void execute(String poolingKey,QueryExecutor executor) throws SQLException, IOException {
			// A close left over from an earlier idle period is cancelled without interrupting, so
			// it does not fire while the connection is reused.
			if(closeJob!=null){
				closeJob.cancel(false);
				closeJob=null;
			}
			try{
				executor.execute(this.connection);
			}catch (Exception e){
				// Guava rethrows unchecked exceptions and errors as they are and wraps checked
				// ones in a RuntimeException; the finally block still adjusts the count.
				Throwables.propagate(e);
			}
			finally {
				// Example: one checkout gives a count of 1, and after the work it drops to 0,
				// which schedules a close. Two overlapping users give 2, then 1 with no close,
				// then 0.
				int usage = usageCount.decrementAndGet();
				if (usage < 0)
					close(poolingKey);
				else if (usage == 0) {
					//Scheduling a future close connection;
					closeJob = service.schedule(()->{
						closeConnection(poolingKey);
					}, JobConf.getInstance().getSharedConnectionTimeoutMs(), TimeUnit.MILLISECONDS);
				}
			}

		}

		/**
		 * Decrements once more and closes only below zero. An idle entry at 0 becomes -1 and is
		 * closed; if someone checked out after scheduling, 1 becomes 0 and the close is skipped.
		 */
		private void close(String poolingKey) {
			if (this.usageCount.decrementAndGet() >= 0) {
				LOGGER.debug("Closing connection with key: {} aborted.", poolingKey);
				return;
			}
			LOGGER.debug("Closing connection with key: {}.", poolingKey);
			try {
				this.connection.close();
			} catch (Exception e) {
				LOGGER.info("Error while closing connection with key {}.", poolingKey);
				LOGGER.info("Error: ", e);
			}
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(SharedConnection.class);
	/**
	 * Keyed by pooling key. It is touched only by the class-synchronized methods and the shutdown
	 * hook.
	 */
	private static final Map<String, ConnectionDetails> connections = Maps.newHashMap();
	private static final ScheduledExecutorService service = getExecutorService();

	private static ScheduledExecutorService getExecutorService() {
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(
				new ThreadFactoryBuilder().setDaemon(true).build());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// shutdownNow returns the delayed closes that have not fired. Running them now removes
			// and closes those entries before the rest of the map is closed.
			List<Runnable> unexecutedTasks = service.shutdownNow();
			unexecutedTasks.forEach(Runnable::run);
			connections.forEach((k, v) -> v.close(k));
		}));
		return service;
	}

	/**
	 * Without sharing, try-with-resources closes the connection after the work. Errors are logged
	 * with their stack trace and rethrown unchecked.
	 */
	public static void execute(JobContext jobContext,String poolingKey, QueryExecutor executor) throws SQLException, IOException {
		if(JobConf.getInstance().sharedConnectionEnabled()) {
			/*  if shared connection is enabled execute it using shared connection;
				creates shared connection if not already created, else use existing connection */
			executeSharedConnection(jobContext,poolingKey, executor);
		} else {
			/*  if shared connection is not enabled execute it using new connection */
			try {
				JdbcExecutionSession jdbcExecutionSession = (JdbcExecutionSession) ExecutionEngineSessionFactory.getExecutionSession(jobContext);
				try (Connection connection = jdbcExecutionSession.getConnection()) {
					executor.execute(connection);
				}
			} catch (Exception e) {
                LOGGER.error("error occurred while execution: {}", Throwables.getStackTraceAsString(e));
				Throwables.propagate(e);
			}
		}
	}

	public static void execute(JobContext jobContext, List<String> queries) throws SQLException, IOException {
	    if (queries == null || queries.isEmpty()) {
	        return;
        }
		// Keying by pipeline id makes all query calls of one pipeline share a connection when
		// sharing is on.
		String poolingKey=jobContext.getPipelineId();
		execute(jobContext,poolingKey,sharedConn->{
			for(String query : queries) {
				LOGGER.debug("Trying to execute query: {}",query);
				// Each query gets its own statement, closed before the next query runs; an
				// exception skips the remaining queries.
				try (Statement stmt = sharedConn.createStatement()) {
					stmt.execute(query);
				}
			}
		});
	}

	public static void execute(JobContext jobContext, String query) throws SQLException, IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		String poolingKey=jobContext.getPipelineId();
		execute(jobContext,poolingKey,sharedConn->{
			LOGGER.debug("Trying to execute query: {}", query);
			try (Statement stmt = sharedConn.createStatement()) {
				stmt.execute(query);
			}
		});
	}


	/**
	 * The checkout happens before waiting on the entry lock, so queued callers keep the count
	 * above zero and the current user does not schedule a close.
	 */
	private static void executeSharedConnection(JobContext jobContext,String poolingKey,QueryExecutor executor) throws SQLException, IOException {
		LOGGER.debug("Waiting to execute query for key: {}",poolingKey);
		ConnectionDetails sharedConnection=getConnection(jobContext,poolingKey);
		synchronized (sharedConnection) {
			sharedConnection.execute(poolingKey,executor);
		}
	}

	/**
	 * Creates and stores a connection on the first use of a key, otherwise reuses the stored one;
	 * either way the entry comes back already checked out.
	 */
	private synchronized static ConnectionDetails getConnection(JobContext jobContext,String poolingKey) throws SQLException {
		ConnectionDetails sharedConnection = connections.get(poolingKey);
		if (sharedConnection == null) {
			LOGGER.debug("Creating connection using pooling key: {}", poolingKey);
			JdbcExecutionSession jdbcExecutionSession = (JdbcExecutionSession) ExecutionEngineSessionFactory.getExecutionSession(jobContext);
			Connection conn = jdbcExecutionSession.getConnection();
			sharedConnection = new ConnectionDetails(conn);
			connections.put(poolingKey, sharedConnection);
		}else{
			LOGGER.debug("Reusing connection using pooling key: {}", poolingKey);
		}
		return sharedConnection.checkOut();
	}

	/**
	 * Runs on the scheduler thread after the idle timeout. Removing the entry makes the next call
	 * for this key open a new connection.
	 */
	private static synchronized void closeConnection(String poolingKey) {
		connections.remove(poolingKey).close(poolingKey);
	}
}
