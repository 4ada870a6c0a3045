/*
 * Copies a sample of a source table into the pipeline's interactive intermediate area for one
 * source node. execute calls preExecute, creates the pipeline sample table, makes sure a global
 * sample of the source exists, copies the global sample's files and falls back to a Hive INSERT
 * from the source table if that copy fails, then runs postSamplingExecution. sourceNode must be
 * set by preExecute, since execute reads it right after, and setup reads it as well. Any failure
 * is added to the source node's error list and rethrown.
 */
package io.milerix.awb.executor.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.adapters.filesystem.IWFileSystem;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.sampling.handler.CreateSampleHandler;
import io.milerix.awb.sdk.executor.TaskExecutor;
import io.milerix.awb.sdk.executor.TaskExecutorContext;
import io.milerix.awb.sdk.task.Task;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CopySampleExecutor implements TaskExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CopySampleExecutor.class);
    protected JobContext jobContext;
    protected SourceNode sourceNode;
    protected String pipelineSampleLocation;
    /**
     * Stores the context and derives pipelineSampleLocation from the pipeline id and the source
     * node id, so sourceNode must already be assigned.
     */
    protected void setup(JobContext jobContext){
        this.jobContext = jobContext;
        pipelineSampleLocation =
                AwbPathUtil.getInteractiveIntermediateBasePath(jobContext.getPipelineId(), sourceNode.getId());
    };

    protected abstract void preExecute(Task node, JobContext jobContext);

    @Override
    public void execute(Task node, TaskExecutorContext ctx) {
        // This local shadows the field; the field is set only through setup.
        JobContext jobContext = (JobContext)ctx.getContext();
        preExecute(node, jobContext);
        LOGGER.info("Copying sample table for node {}", sourceNode.getId());
        try {
            createSampleTable();
            createOrSyncGlobalSampleTable();
            // Only the file copy has a fallback: any failure there runs the Hive copy, and a
            // failure in the Hive copy goes to the outer catch.
            try{
                copySampleData();
            }catch(Exception e){
                LOGGER.error("Sample copy using Hdfs failed. {}", e.getMessage());
                copySampleDataHive();
                LOGGER.debug("Sample copy using Hive succeeded. {}", e.getMessage());
            }
            postSamplingExecution();
        } catch (Throwable e) {
            LOGGER.info("{}", e.getMessage());
            LOGGER.error("Error while trying to copy sample table!");
            LOGGER.error("Exception: {}", AwbUtil.getErrorMessage(e));
            // Anything not already an IWRunTimeException is wrapped with
            // SAMPLE_DATA_COPY_EXECUTION_ERROR before its message is recorded on the node and it
            // is rethrown.
            if (!(e instanceof IWRunTimeException)) {
                e = new IWRunTimeException("{SAMPLE_DATA_COPY_EXECUTION_ERROR}", e);
            }
            sourceNode.getErrors().addError(Code.UNKNOWN_ERROR, Severity.HIGH, e.getMessage());
            Throwables.propagate(e);
        }
    }

    protected abstract void createSampleTable();

    /**
     * Skips creation when the subclass reports the global sample in sync with the source. Errors
     * while creating it are logged and swallowed, so execute goes on, and the later copy step
     * decides the outcome.
     */
    private void createOrSyncGlobalSampleTable(){
        String sourceSchema = sourceNode.getSchemaName();
        String sourceTable = sourceNode.getTableName();
        String globalSchema = JobConf.getInstance().getAWBWorkspaceSchema();
        String globalSampleTable = PipelineUtil.getGlobalSampleTableName(sourceNode.getTableId());
        LOGGER.info("Checking if global sample {}.{} is in sync with the source {}.{}",  globalSchema, globalSampleTable,
                sourceSchema, sourceTable);
        AtomicBoolean isGlobalSampleTableInSync =  new AtomicBoolean(false);
        if(isGlobalSampleInSync(jobContext, sourceSchema, sourceTable, globalSchema, globalSampleTable)){
            LOGGER.info("Global sample is in sync with the source!");
            isGlobalSampleTableInSync.set(true);
        };
        if(isGlobalSampleTableInSync.get()){
            return;
        }
        LOGGER.info("Creating global sample table {}", globalSampleTable);
        try {
            CreateSampleHandler sampleHandler = new CreateSampleHandler(jobContext, sourceNode.getTableId(), sourceNode.getTableType());
            sampleHandler.createSampleTable();
        }catch(Exception e){
            LOGGER.error("Error while creating Global Sample table");
            LOGGER.info("Exception: {}", Throwables.getStackTraceAsString(e));
        }
    }

    protected abstract boolean isGlobalSampleInSync(JobContext jobContext,
                                                    String sourceSchema, String sourceTable, String globalSchema, String globalSampleTable);

    protected abstract void executeQueries(List<String> stmts);

    protected abstract String getDropTableStmt();

    /**
     * Copies the source table's global sample directory to the pipeline sample location, opening
     * source and destination filesystems separately so the two may be on different stores. A false
     * status becomes an IOException, which makes execute fall back to the Hive copy.
     */
    protected void copySampleData() throws IOException {
        LOGGER.info("Copying sample data using Hdfs copy.");
        String tableId = sourceNode.getTableId();
        String globalSampleLocation = AwbPathUtil.getSourceTableSamplePath(tableId);
        IWFileSystem iwFileSystemSrc = IWFileSystem.getFileSystemFromPath(globalSampleLocation);
        IWFileSystem iwFileSystemDest = IWFileSystem.getFileSystemFromPath(pipelineSampleLocation);
        LOGGER.debug("Copying from {} to {}", globalSampleLocation, pipelineSampleLocation);
        boolean status = iwFileSystemSrc.getHdfsUtils().copyDir(globalSampleLocation, pipelineSampleLocation,
                true, iwFileSystemDest);
        if (!status) {
            throw new IOException("Failed while copying dir: " + globalSampleLocation + " to: " + pipelineSampleLocation);
        }
        LOGGER.info("Sample data copied!");
    }

    private void copySampleDataHive()  throws Exception{
        LOGGER.info("Copying sample data using Hive query.");
        String sourceSchema = sourceNode.getSchemaName();
        String sourceTable = sourceNode.getTableName();
        String pipelineSchema = JobConf.getInstance().getAWBWorkspaceSchema();
        String pipelineTable =
                PipelineUtil.getInteractiveModeIntermediateTableName(jobContext.getPipelineId(), sourceNode.getId());
        List<String> stmts = Lists.newArrayList();
        // Overwrites the pipeline's intermediate table with at most the configured interactive
        // maximum of source rows, e.g. 1000 rows when that setting is 1000; schema and table names
        // are backquoted.
        stmts.add(String.format("INSERT OVERWRITE TABLE `%s`.`%s` SELECT * FROM `%s`.`%s` LIMIT %d",
                pipelineSchema, pipelineTable, sourceSchema, sourceTable, JobConf.getInstance().getInteractiveTableMaximumSize()));
        executeQueries(stmts);
        LOGGER.info("Sample data copied!");
    }

    protected abstract void postSamplingExecution();
}
