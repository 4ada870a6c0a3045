/*
 * Routes each log4j event to a per-job log file picked by the calling thread's job id, and prints
 * the event to standard output when no file is open for that id. setIWMDC stores the job id in a
 * thread-local and in the MDC, applies logger level overrides, and opens or reuses the job file.
 * unsetIWMDC closes the file and clears the MDC, so the two calls come in pairs on each thread.
 * Open files sit in a static map with a reference count, and a file closes only when its count
 * reaches zero.
 */
package io.milerix.awb.utils.logger;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwbLogger extends FileAppender {

    private static Logger logger = LoggerFactory.getLogger(AwbLogger.class);

    private static class LogFileWrapper {
        private FileAppender appender;
        private AtomicInteger openCount = new AtomicInteger();

        public LogFileWrapper(FileAppender appender) {
            this.openCount.set(1);
            this.appender = appender;
        }
    }

    private static Map<String, LogFileWrapper> logFileMap = Maps.newConcurrentMap();

    private static ThreadLocal<String> iwJobId = new ThreadLocal<>();
    private static String path;
    private static boolean skipFileCreation = false;

    public static synchronized void setIWMDC(JobContext jobContext) {
        // A null or empty job id throws IllegalStateException before any state changes.
        Preconditions.checkState(!Strings.isNullOrEmpty(jobContext.getJobId()), "Job id is mandatory");

        iwJobId.set(jobContext.getJobId());
        MDC.put("jobId", jobContext.getJobId());
        MDC.put("process", jobContext.getJobType().name());
        overwriteLogLevel(jobContext);
        // When this appender handles it, this line goes to standard output because the file is not
        // open yet; the job id line below lands in the job file.
        logger.info("opening log file");
        openJobFile(jobContext.getJobId());
        logger.info("Job Id {}", jobContext.getJobId());
    }

    private static String getJobIdFromMDC() {
        Object jobId = MDC.get("jobId");
        if (jobId != null && !jobId.toString().isEmpty()) {
            return jobId.toString();
        }
        return null;
    }

    public static void unsetIWMDC() {
        try {
            closeJobFile();
        } finally {
            MDC.remove("jobId");
            MDC.remove("process");
            MDC.remove("awbReqId");
        }
    }

    public static void disableFileCreation() {
        skipFileCreation = true;
    }

    @Override
    public void append(LoggingEvent event) {
        // A thread that never called setIWMDC can still pick up the job id from the MDC, and that
        // id is cached here on its first event.
        if (AwbLogger.iwJobId.get() == null) {
            String iwJobId = getJobIdFromMDC();
            AwbLogger.iwJobId.set(iwJobId);
        }
        if (AwbLogger.iwJobId.get() == null || AwbLogger.iwJobId.get().isEmpty()
                || logFileMap.get(AwbLogger.iwJobId.get()) == null) {
            // With no job id, or with no open file for it because creation was skipped or failed,
            // the event goes to the console.
            System.out.print(this.layout.format(event));
            return;
        }

        try {
            final FileAppender appender = logFileMap.get(AwbLogger.iwJobId.get()).appender;
            // Threads with the same job id share one appender, so writes to it are serialized; the
            // layout is set each time because that appender is built with a null layout.
            synchronized (appender) {
                appender.setLayout(this.layout);
                appender.append(event);
            }
        } catch (Exception e) {
            System.out.println("Exception during writing to file : " + Throwables.getStackTraceAsString(e));
        }
    }

    @Override
    public void close() {

    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // Sets the shared static field, so the last value given to any instance becomes the
        // directory for every job file.
        AwbLogger.path = path;
    }

    private static void openJobFile(String iwJobId) {
        if (skipFileCreation || path == null) {
            logger.debug("Skipping log file creation");
            return;
        }

        // A repeat open for the same id only raises the count; opens run under setIWMDC's class
        // lock.
        if (logFileMap.containsKey(iwJobId)) {
            int count = logFileMap.get(iwJobId).openCount.incrementAndGet();
            logger.debug("log file already opened : {}", count);
            return;
        }

        // A path of "logs" and a job id of "42" give "logs/job_dt_42.log".
        final String jobFileName = "job_dt_" + iwJobId + ".log";
        final String jobFilePath = path + "/" + jobFileName;

        try {
            final FileAppender fileAppender = new FileAppender(null, jobFilePath);
            logFileMap.put(iwJobId, new LogFileWrapper(fileAppender));
            logger.debug("Opened log file {}", jobFilePath);
        } catch (IOException e) {
            System.out.println("Exception during opening file : " + Throwables.getStackTraceAsString(e));
        }
    }

    private static void closeJobFile() {
        // Appending "" turns a null id into "null", which keeps a null key away from the
        // concurrent map, since that map rejects null keys.
        final String iwJobId = getJobIdFromMDC() + "";
        // Cleared before the skip check so that the thread's next event re-reads the MDC.
        AwbLogger.iwJobId.remove();

        if (skipFileCreation) {
            logger.debug("Skipping log file close");
            return;
        }

        if (!logFileMap.containsKey(iwJobId)) {
            return;
        }

        final LogFileWrapper logFileWrapper = logFileMap.get(iwJobId);

        try {
            // After two opens, the first close takes the count from 2 to 1 and the file stays
            // open; the second close reaches 0, closes the file and drops its entry.
            logFileWrapper.openCount.decrementAndGet();

            if (logFileWrapper.openCount.get() == 0) {
                logger.debug("Closing log file {} as open count is 0", logFileWrapper.appender.getFile());
                logFileWrapper.appender.close();
                logFileMap.remove(iwJobId);
            } else {
                logger.debug("Not closing log file as open count is {}", logFileWrapper.openCount.get());
            }
        } catch (Exception e) {
            System.out.println("Exception during closing file : " + Throwables.getStackTraceAsString(e));
        }
    }

    private static void overwriteLogLevel(JobContext jobContext) {
        List<String> configValues = JobConf.getInstance().getLogLevelOverwrite();
        if (configValues == null || configValues.isEmpty()) {
            return;
        }

        configValues.forEach(s -> {
            try {
                // Entries have the form "loggerName=LEVEL"; any entry that does not split into
                // exactly two parts on "=" is skipped.
                String[] logLevelConfig = s.split("=");
                if (logLevelConfig.length != 2)
                    return;
                String logger = logLevelConfig[0];
                String logLevel = logLevelConfig[1];
                // loggers without an explicitly set level report null here
                String before = String.valueOf(LogManager.getLogger(logger).getLevel());
                // Unrecognized level text yields DEBUG; the new level is global to log4j and is
                // not restored when the job ends.
                Level overwriteLogLevel = Level.toLevel(logLevel);
                LogManager.getLogger(logger).setLevel(overwriteLogLevel);
                System.out.println(String.format("Change Log Level: %s %s -> %s", logger, before, overwriteLogLevel.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
