/*
 * Builds and runs the statements that copy a capped sample of a source or pipeline table into the
 * workspace schema. createSampleTable first builds the statement list, which also sets tableName
 * for the progress messages. It then deletes the sample's storage directory and runs the
 * statements in one session of the job's batch engine. Building the statements is not free of side
 * effects: the CREATE DATABASE statement for the workspace schema runs at once. Failures are
 * logged and rethrown to the caller.
 */
package io.milerix.awb.sampling.handler;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.adapters.filesystem.IWFileSystem;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.execution.api.BaseHandler;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.tools.ProgressUtil;
import io.milerix.awb.translator.TranslatorUtils;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.platform.common.core.EntityJobType;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSampleHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(CreateSampleHandler.class);
    JobContext jobContext;
    String jobId;
    /**
     * Set only by getSampleCreationStatements, so it is null until that method has run.
     */
    String tableName;
    String tableId;
    String tableType;
    String entityJobType;

    public CreateSampleHandler(JobContext jobContext, String tableId, String tableType) {
        this.jobContext = jobContext;
        this.jobId = jobContext.getJobId();
        this.tableId = tableId;
        this.tableType = tableType;
        this.entityJobType = EntityJobType.generate_sample.name();
    }

    public boolean createSampleTable() {
        LOGGER.info("Creating sample table for {}", tableId);
        try {
            // This must come first because it fills tableName, which the progress messages below
            // use.
            List<String> stmts = getSampleCreationStatements();

            ProgressUtil.addToJobSummary(jobId, entityJobType,"Creating sample table for " + tableName);

            String sampleTableHDFSPath = AwbPathUtil.getSourceTableSamplePath(tableId);
            // The old sample directory is cleared before the statements run, so the CREATE TABLE
            // with LOCATION writes into an empty path. Try-with-resources closes the file system
            // handle even if the delete throws.
            try (IWFileSystem fileSystem = IWFileSystem.getFileSystemFromPath(sampleTableHDFSPath)) {
                fileSystem.getHdfsUtils().deleteDirIfExists(sampleTableHDFSPath);
            }
            execSamplingStmts(stmts);

            ProgressUtil.addToJobSummary(jobId, entityJobType,"Sample table successfully created for " + tableName);

            return true;
        } catch (Exception ex) {
            LOGGER.debug("Error during sample data creation, {}", Throwables.getStackTraceAsString(ex));
            ProgressUtil.addToJobSummary(jobId, entityJobType,"Sample table creation failed for " + tableName);
            // Throwables.propagate always throws, wrapping checked exceptions in a
            // RuntimeException, so the failure reaches the caller after the summary entry is
            // written.
            Throwables.propagate(ex);
            return false;
        }
    }

    public void execSamplingStmts() {
        List<String> globalSampleCreationStatements = getSampleCreationStatements();
        execSamplingStmts(globalSampleCreationStatements);
    }

    public void execSamplingStmts(List<String> globalSampleCreationStatements) {
        try {
            // An empty list returns before any handler or session is fetched. A null list throws
            // at isEmpty, and the catch below then skips the statement logging and rethrows.
            if(globalSampleCreationStatements.isEmpty())
                return;
            // The handler is picked by the job's batch engine, and all statements are sent through
            // one session in list order.
            BaseHandler handler = ExecutionHandler.getInstance().getHandler(jobContext.getBatchEngine());
            handler.getSession(jobContext).executeStatements(globalSampleCreationStatements);
        } catch (Exception ex) {
            if (globalSampleCreationStatements != null && !globalSampleCreationStatements.isEmpty()) {
                LOGGER.debug("Error while trying to execute queries");
                for (String stmt : globalSampleCreationStatements) {
                    LOGGER.debug(stmt);
                }
            }
            Throwables.propagate(ex);
        }
    }

    /**
     *  a) For Hive, set the configured batch Hive properties
     *  b) Drop the sample table from the workspace schema if it already exists
     *  c) Create the sample table limited to the configured interactive table maximum size,
     *     using random sampling when enabled and the table is larger than that size
     *  d) For Spark, refresh the sample table
     * @return returns list of statements to execute in order specified.
     */
    public List<String> getSampleCreationStatements() {
        String hiveSchemaName = null;
        // This stays 0 when the table has no row count, so no random-sampling predicate is added
        // and only the LIMIT caps the sample.
        Long numRowsTable = 0L;
        Preconditions.checkNotNull(tableType, "Table type cannot be null");
        PipelineTableEntity tableObject = AwbMetastoreUtil.loadTable(tableId);
        Preconditions.checkNotNull(tableObject, "Unable to load table by id " + tableId);
        tableName = AwbMetastoreUtil.getHiveTableNameForTable(tableId);
        Preconditions.checkNotNull(tableName, "Unable to load table name by id " + tableId);
        if(tableObject.getRowCount()!=null) {
            // Going through a string converts any numeric row-count type; for example, 1200
            // becomes "1200" and then 1200L. A non-numeric value throws NumberFormatException.
            numRowsTable = Long.parseLong(tableObject.getRowCount() + "");
        }
        // Source tables read their schema from the metastore entry. Pipeline tables and pipeline
        // targets use the pipeline target schema, and any other type is rejected.
        if (tableType.equals("source")) {
            hiveSchemaName = AwbMetastoreUtil.getHiveSchemaNameForTable(tableId);
        } else if (tableType.equals("pipeline") || tableType.equals("pipeline_target")) {
            hiveSchemaName = AwbUtil.getPipelineTargetHiveSchemaName(tableId);
        } else {
            throw new IllegalStateException("Invalid table-type " + tableType);
        }

        Preconditions.checkNotNull(hiveSchemaName, "hive_schema_name is null for table {}. Table might not be in READY state.", tableName);

        String sampleTableHDFSPath = AwbPathUtil.getSourceTableSamplePath(tableId);
        String globalSampleSchemaName = JobConf.getInstance().getAWBWorkspaceSchema();
        String sampleTableName = PipelineUtil.getGlobalSampleTableName(tableId);
        LOGGER.debug("Preparing sample table create statements for {}.{}.  Sample will be created in {}.{}",
                hiveSchemaName, tableName, globalSampleSchemaName, sampleTableName);

        List<String> stmts = Lists.newArrayList();

        // The Hive SET statements go first so they apply to the session before the DROP and
        // CREATE.
        if(BatchEngine.HIVE.equals(jobContext.getBatchEngine())) {
            List<String> hiveConfigs = JobConf.getInstance().getBatchHiveConfigKey();
            hiveConfigs.forEach(config -> stmts.add(String.format("SET %s", config)));
        }
        stmts.addAll(getCreateSampleTableStatements(
                hiveSchemaName,
                tableName,
                globalSampleSchemaName,
                sampleTableName,
                numRowsTable,
                sampleTableHDFSPath));

        if(BatchEngine.SPARK.equals(jobContext.getBatchEngine())) {
            // The callee's rewrite changes only its own parameter copy, so this local name is
            // rewritten again to match the table that CREATE produced.
            if (JobConf.getInstance().makeHiveTableNameAplhaNumeric()) {
                sampleTableName = Util.replaceNonAlplaNumericChars(sampleTableName,
                        JobConf.getInstance().getHiveTableNameNonAlphaNumCharsReplacementString());
            }
            // For Spark, the refresh runs last, after the table has been recreated.
            stmts.add(String.format("REFRESH TABLE `%s`.`%s`", globalSampleSchemaName, sampleTableName));
        }
        return stmts;
    }

    /**
     * Builds an INVALIDATE METADATA statement for the sample table, using the name without the
     * alphanumeric rewrite.
     */
    private String getGlobalSampleMetadataStmt() {
        String globalSampleSchemaName = JobConf.getInstance().getAWBWorkspaceSchema();
        String sampleTableName = PipelineUtil.getGlobalSampleTableName(tableId);
        return String.format("INVALIDATE METADATA `%s`.`%s`", globalSampleSchemaName, sampleTableName);
    }

    private boolean isRandomSamplingEnabled() {
        return JobConf.getInstance().isRandomSamplingEnabled();
    }

    private long getInteractiveTableMaximumSize() {
        return JobConf.getInstance().getInteractiveTableMaximumSize();
    }

    /**
     * Returns the share of rows to keep. With a maximum of 10000 and 40000 rows it returns 0.25;
     * any count at or below the maximum, including 0, returns 1.0.
     */
    public double getSamplingFraction(long numRows) {
        long max = JobConf.getInstance().getInteractiveTableMaximumSize();
        LOGGER.debug("Sampling fractions NumRows : {}, Max Size : {}", numRows, max);

        if (numRows <= max)
            return 1.0;

        return (double) max / numRows;
    }

    public List<String> getCreateSampleTableStatements(
            String origHiveSchemaName,
            String origTableName,
            String globalSampleSchemaName,
            String sampleTableName,
            long numRows,
            String sampleTableHDFSPath) {
        List<String> stmts = Lists.newArrayList();
        try {
            Preconditions.checkNotNull(origHiveSchemaName, "origHiveSchemaName is null");
            Preconditions.checkNotNull(origTableName, "origTableName is null");
            Preconditions.checkNotNull(globalSampleSchemaName, "globalSampleSchemaName is null");
            Preconditions.checkNotNull(sampleTableName, "sampleTableName is null");
            Preconditions.checkNotNull(sampleTableHDFSPath, "sampleTableHDFSPath is null");

            // The name is rewritten here, so the DROP and CREATE below use the rewritten name;
            // the caller applies the same rewrite to the REFRESH it builds.
            if (JobConf.getInstance().makeHiveTableNameAplhaNumeric()) {
                sampleTableName = Util.replaceNonAlplaNumericChars(sampleTableName,
                        JobConf.getInstance().getHiveTableNameNonAlphaNumCharsReplacementString());
            }

            // This statement is executed immediately rather than added to the list, so the
            // workspace database exists before the USE statement below runs.
            execSamplingStmts(TranslatorUtils.getCreateDatabaseStatement(jobContext, globalSampleSchemaName));

            stmts.add(String.format("USE `%s`", globalSampleSchemaName));

            if(BatchEngine.SPARK.equals(jobContext.getBatchEngine())) {
                stmts.add("DROP TABLE IF EXISTS `"+sampleTableName+"`");
            } else {
                // Outside Spark, PURGE is added so that Hive drops the table data without moving
                // it to trash.
                stmts.add("DROP TABLE IF EXISTS `"+sampleTableName+"` PURGE");
            }

            // This only warns; the statements are still built, and the LIMIT alone bounds the
            // sample.
            if (numRows <= 0L) {
                LOGGER.warn("num rows is not a positive number, {}", numRows);
            }

            long max = getInteractiveTableMaximumSize();
            // Random sampling keeps roughly max rows spread over the whole table instead of the first ones
            String predicate = "";
            if (isRandomSamplingEnabled() && (numRows > max)) {
                // For example, 40000 rows with a maximum of 10000 gives "WHERE rand() <= 0.250000
                // ", since %f prints six decimals. Locale.ROOT keeps a dot as the decimal
                // separator, and the trailing space keeps the predicate apart from LIMIT.
                predicate = String.format(Locale.ROOT, "WHERE rand() <= %f ", getSamplingFraction(numRows));
            }

            // LIMIT is always the configured maximum, so the sample never exceeds it even when
            // rand() lets through more rows than expected.
            stmts.add(String.format("CREATE TABLE `%s`\nSTORED AS %s\nLOCATION '%s'\nAS\nSELECT * FROM `%s`.`%s` %sLIMIT %d",
                    sampleTableName,
                    PipelineUtil.getDefaultStorageFormat(),
                    sampleTableHDFSPath,
                    origHiveSchemaName,
                    origTableName,
                    predicate,
                    max));
        } catch (Exception ex) {
            LOGGER.error("Error during getting CreateSampleTable Statements {} : {} \n", origTableName, Throwables.getStackTraceAsString(ex));
            ex.printStackTrace();
            // This rethrows, so the list below is returned only when every step above succeeded.
            Throwables.propagate(ex);
        }
        return stmts;
    }
}
