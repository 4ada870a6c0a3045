/*
 * Aligns a target table's stored schema with the current node's output before writing. The
 * constructor reads the main table's schema up front. syncMainTableSchema then, except in
 * OVERWRITE mode, validates that schema against the batch executor's current node schema and
 * reorders the target node's output entities into the validator's order. It then runs one ALTER
 * TABLE ADD COLUMNS statement per delta column through the job's execution session. Delta columns
 * fail the job when schema sync is disabled in the job configuration.
 */
package io.milerix.awb.executor.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.schema.SchemaValidator;
import io.milerix.awb.schema.SchemaValidatorContext;
import io.milerix.awb.session.ExecutionEngineSessionFactory;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.awb.utils.exception.ExecutionMetaDataUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaSyncExecutor {

    private final static Logger LOGGER = LoggerFactory.getLogger(SchemaSyncExecutor.class);

    private TargetNode targetNode;

    /**
     * Starts as an empty context and is replaced only by validateSchema, so after an OVERWRITE run
     * getSchemaValidatorContext returns the empty one.
     */
    private SchemaValidatorContext schemaValidatorContext;

    private List<TableColumn> mainTableSchema;

    private JobContext jobContext;

    private BatchExecutor batchExecutor;

    public SchemaSyncExecutor(TargetNode targetNode, BatchExecutor batchExecutor) {
        this.targetNode = targetNode;
        this.batchExecutor = batchExecutor;
        this.schemaValidatorContext = new SchemaValidatorContext();
        this.jobContext = batchExecutor.getJobContext();
        // The main table's schema is fetched once at construction, so it reflects the table as it
        // was when this executor was built.
        this.mainTableSchema = ExecutionMetaDataUtils.getSchema(targetNode.getSchemaName(), targetNode.getTableName(), jobContext, true);
    }

    /**
     * Compares the stored schema with the batch executor's current node schema. It then maps each
     * name in the validator's ordered list to the target node's output entity of that name,
     * keeping the validator's order.
     */
    private void validateSchema() {
        SchemaValidator schemaValidator = new SchemaValidator(targetNode, jobContext, mainTableSchema,
                batchExecutor.getCurrentNodeSchema());
        schemaValidatorContext = schemaValidator.validateSchema();
        LOGGER.info("Schema validation is completed with the following outcome");
        LOGGER.info("Schema validator Outcome : {}", schemaValidatorContext.toString());

        // Updating the output entities to the write order
        List<Entity> ordererdEntities = schemaValidatorContext.getOrderedEntities()
                .stream().map(i -> targetNode.getOutputEntityByName(i)).collect(Collectors.toList());
        LOGGER.info("Setting up the ordered output entities {}", String.join(", ",
                ordererdEntities.stream().map(i -> i.getGivenName()).collect(Collectors.toList())));

        targetNode.setOrderedOutputEntities(ordererdEntities);
    }

    public void syncMainTableSchema() {
        // Returning here skips validation, ALTER statements and reordering, so the output entities
        // keep their existing order.
        if (targetNode.getSyncMode() == TargetNode.SyncMode.OVERWRITE) {
            // Skipping schema validation for overwrite mode
            LOGGER.info("Skipping schema validation for OVERWRITE MODE target node {} ", targetNode.getName());
            return;
        }

        LOGGER.info("Validation schema with main table to find schema change");
        validateSchema();
        List<TableColumn> deltaColumns = schemaValidatorContext.getDeltaEntities();
        List<String> schemaSyncStmts = Lists.newArrayList();
        // Delta columns are rejected only when schema sync is off. With no delta columns, an empty
        // statement list is still passed to the session.
        if (deltaColumns.size() > 0 && (!jobContext.getJobConf().isSchemaSyncEnabled())) {
            LOGGER.info("Found additive columns {} and Schema sync is disabled", String.join(", ",
                    deltaColumns.stream().map(i -> i.getName()).collect(Collectors.toList())));
            LOGGER.error("Enable the schema sync to change main table schema");
            throw new IWRunTimeException("{Schema Sync Error}",
                    new Exception("Detected additive columns but schema sync is disabled"));
        }
        deltaColumns.stream()
                .forEach(i -> {
                    // For example, a delta column discount of type double on sales.orders yields
                    // ALTER TABLE `sales`.`orders` ADD COLUMNS(discount double).
                    String stmt = String.format("ALTER TABLE `%s`.`%s` ADD COLUMNS(%s %s)",
                            targetNode.getSchemaName(), targetNode.getTableName(), i.getName(), i.getType());
                    schemaSyncStmts.add(stmt);
                });
        try {
            // All statements are built first and then run in a single executeStatements call.
            ExecutionEngineSessionFactory.getExecutionSession(jobContext).executeStatements(schemaSyncStmts);
        } catch (Exception e) {
            LOGGER.info("Error while execution alter table statement for additive schema");
            e.printStackTrace();
            Throwables.propagate(e);
        }

    }

    public SchemaValidatorContext getSchemaValidatorContext() {
        return schemaValidatorContext;
    }
}
