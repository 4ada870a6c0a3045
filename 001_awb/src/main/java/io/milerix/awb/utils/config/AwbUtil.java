/*
 * Provides stateless static helpers for pipeline jobs. They rewrite internal column references in
 * messages, drop target tables, storage paths and analytics models, validate pipeline variables,
 * and flatten exception chains into ErrorWrapper lists. They also load control records into the
 * job's audit context and read settings from the JobConf singleton to build UI links and choose
 * metadata service class names. The class keeps no mutable state: the lookups it holds are
 * constant sets and a compiled pattern. Cleanup and validation helpers rethrow failures through
 * Guava's Throwables.propagate, so the first failing entry stops the loop, and entries after it
 * are left untouched.
 */
package io.milerix.awb.utils.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.milerix.adapters.filesystem.IWFileSystem;
import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.awb.audit.columns.DTAuditColumns;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exception.InteractivePipelineException;
import io.milerix.awb.exception.PipelineExecutionException;
import io.milerix.awb.exception.PipelineValidationError;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.pipeline.dto.PipelineNode;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.pipeline.errors.Code;
import io.milerix.awb.schema.BaseSchemaHandler;
import io.milerix.awb.sdk.dag.api.Dag;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.sdk.exceptions.ExecutionSessionException;
import io.milerix.awb.sdk.pipeline.EndVertex;
import io.milerix.awb.session.ExecutionEngineSessionFactory;
import io.milerix.awb.sql.ExpressionParser;
import io.milerix.awb.sql.ExpressionParserFactory;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.awb.utils.schema.SchemaFactory;
import io.milerix.metadata.impl.dto.analytics_model.AnalyticsModelEntity;
import io.milerix.metadata.impl.dto.control_table.ControlTableEntity;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.configuration.AzureDWTableEntityConfiguration;
import io.milerix.metadata.impl.dto.tables.configuration.Configuration;
import io.milerix.metadata.impl.dto.tables.configuration.KeyValueTableEntityConfiguration;
import io.milerix.metadata.impl.dto.tables.configuration.SinkConfigurations;
import io.milerix.metadata.impl.dto.tables.configuration.SnowFlakeTableEntityConfiguration;
import io.milerix.metadata.impl.dto.tables.configuration.TableConfigurations;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;
import io.milerix.metadata.pipeline.interactive.response.dto.ErrorWrapper;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.util.KerberosUtils;

import java.io.IOException;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwbUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwbUtil.class);

    /**
     * Matches whole tokens made of "c" followed by digits, such as "c7" or "c123". Word boundaries
     * keep "abc12" and "c12x" from matching.
     */
    private static final Pattern UNIQUE_COLUMN_PATTERN = Pattern.compile("\\bc\\d+\\b");

    /**
     * Holds lowercased enum names, so lookups must pass a lowercased name; isHiddenColumn
     * lowercases its argument for this reason.
     */
    private static final Set<String> HIDDEN_COLUMNS = Sets.newHashSet(DTAuditColumns.ZIW_SEC_P.name().toLowerCase());

    /**
     * Also lowercase, but isAuditColumn does not lowercase its input, so "ZIW_ROW_ID" is not found
     * while "ziw_row_id" is. ZIW_SEC_P is both an audit column and a hidden column.
     */
    private static final Set<String> AUDIT_COLUMNS = Sets.newHashSet(DTAuditColumns.ZIW_ROW_ID.name().toLowerCase(),
            DTAuditColumns.ZIW_TARGET_TIMESTAMP.name().toLowerCase(),
            DTAuditColumns.ZIW_STATUS_FLAG.name().toLowerCase(),
            DTAuditColumns.ZIW_EFFECTIVE_START_TIMESTAMP.name().toLowerCase(),
            DTAuditColumns.ZIW_EFFECTIVE_END_TIMESTAMP.name().toLowerCase(),
            DTAuditColumns.ZIW_ACTIVE.name().toLowerCase(),
            DTAuditColumns.ZIW_IS_DELETED.name().toLowerCase(),
            DTAuditColumns.ZIW_TARGET_START_TIMESTAMP.name().toLowerCase(),
            DTAuditColumns.ZIW_TARGET_END_TIMESTAMP.name().toLowerCase(),
            DTAuditColumns.ZIW_CREATED_TIMESTAMP.name().toLowerCase(),
            DTAuditColumns.ZIW_UPDATED_TIMESTAMP.name().toLowerCase(),
            DTAuditColumns.ZIW_SEC_P.name().toLowerCase());

    /**
     * Wraps the name in backticks as given, e.g. order id becomes `order id`.
     */
    public static String escapeSqlIdentifier(String name) {
        return String.format("`%s`", name);
    }

    /**
     * Builds the name map lazily, only on the first match, so a message with no references returns
     * the same instance and never consumes endColumns. Example: with c3 mapped to "price", "Column
     * c3 is invalid" becomes "Column price is invalid".
     */
    public static String replaceColumnReferences(String message, PipelineNode source, Stream<Entity> endColumns) {
        Map<String, String> uniqueNameToGivenNameMap = null;
        StringBuilder stringBuilder = null;
        int nextStart = 0;
        Matcher matcher = UNIQUE_COLUMN_PATTERN.matcher(message);
        // Replace all entity references in message with given names of the corresponding entities
        while (matcher.find()) {
            // A null map marks the first match. The builder and the map are created together here,
            // which also lets the check after the loop tell whether anything was replaced.
            if (uniqueNameToGivenNameMap == null) {
                // First attempt to find a reference in message, do required initializations
                stringBuilder = new StringBuilder();
                // Load all given names of entities created in source.
                uniqueNameToGivenNameMap = source.getOutputEntities().stream()
                        .collect(Collectors.toMap(Entity::getInputName, Entity::getGivenName));

                // Load given names of entities at the end of the output flow of source. For any unhandled non-computable entities through the source,
                // we must seek given names in the end of their previous occurrence in the entity flow which is source of them.
                Map<String, String> nameMap = uniqueNameToGivenNameMap;
                // Names the source created itself take precedence. End-of-flow entities only fill
                // names the source did not create, keyed by their output name as seen from source.
                // The stream can be traversed only once, which is why this runs inside the
                // one-time initialization.
                endColumns.forEach(c -> {
                    String systemName = c.getOutputName(source);
                    if (!nameMap.containsKey(systemName)) {
                        nameMap.put(systemName, c.getGivenName());
                    }
                });
            }
            String givenName = uniqueNameToGivenNameMap.get(matcher.group());
            // Copies the text between the previous match and this one, then the given name, so the
            // parts of the message that are not references are kept exactly.
            stringBuilder.append(message, nextStart, matcher.start());
            stringBuilder.append(givenName);
            nextStart = matcher.end();
        }
        if (stringBuilder != null) {
            // At least one reference to a column name is found in message, i.e. stringBuilder is going to be a new string
            stringBuilder.append(message, nextStart, message.length());
            return stringBuilder.toString();
        } else {
            return message;
        }
    }

    /**
     * Prints the stack trace to standard error and also logs it at debug level. It falls back to a
     * fixed text when the throwable has no message, so callers always get a non-null string.
     */
    public static String getErrorMessage(Throwable t) {
        t.printStackTrace();
        String message = t.getMessage();
        LOGGER.debug("stacktrace {}", Throwables.getStackTraceAsString(t));
        message = (message != null) ? message : "Error While task execution";
        return message;
    }

    /**
     * Creates a fresh mapper on each call. Unknown JSON properties are ignored rather than
     * failing, so input may carry fields the target class lacks.
     */
    public static <T> T parse(String input, Class<T> type)
            throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(input, type);
    }

    /**
     * Returns null when the metastore has no table for the id. Otherwise it assumes the
     * configuration is a TableEntityConfiguration, and any other type makes the cast throw
     * ClassCastException.
     */
    public static String getPipelineTargetHiveSchemaName(String tableId) {
        PipelineTableEntity tableObj = AwbMetastoreUtil.loadTable(tableId);
        if (tableObj == null) {
            return null;
        }
        Configuration conf = tableObj.getConfiguration();

        return ((TableEntityConfiguration) conf).getSchemaName();
    }

    /**
     * Strips only a leading "table." prefix: "orders.id" with table "orders" gives "id", while
     * "ordersx.id" and a bare "id" come back unchanged.
     */
    public static String removeTableNameFromColumnName(String tableName, String columnName) {
        return columnName.startsWith(tableName + ".") ?
                columnName.substring((tableName + ".").length()) :
                columnName;
    }

    /**
     * Handles each entity by configuration type. SinkConfigurations entries only have their
     * metadata removed. All others need a TableConfigurations with both schema and table names,
     * and the physical drop and metadata removal happen only when purgeMetaData is set.
     */
    public static void removePipelineTargets(JobContext jobContext, List<PipelineTableEntity> targetTableObjects,
                                             boolean purgeMetaData) {

        targetTableObjects.forEach(tableObject -> {
            String tableName = tableObject.getTable();

            LOGGER.info("Dropping pipeline target {}", tableName);
            Configuration tableConf = tableObject.getConfiguration();
            // Sink-backed targets have no engine table, so only the metastore entry is removed,
            // and this happens whether or not purgeMetaData is set.
            if (tableConf instanceof SinkConfigurations) {
                //mongo
                LOGGER.info("Removing mongo target table {}", tableName);
                AwbMetastoreUtil.removePipelineTarget(tableObject);
            } else {
                //hive
                String targetSchemaName = tableConf instanceof TableConfigurations ?
                        ((TableConfigurations) tableConf).getSchemaName() : null;
                String targetTableName = tableConf instanceof TableConfigurations ?
                        ((TableConfigurations) tableConf).getTableName() : null;

                // Returning here skips just this entry, because the return exits the lambda and
                // not the forEach. Non-TableConfigurations entries land here, since both names are
                // then null.
                if ((targetSchemaName == null) || (targetTableName == null)) {
                    LOGGER.info("Schema or Table Name Empty in {}", tableObject);
                    return;
                }

                LOGGER.warn("Dropping pipeline target hive table {}.{}", targetSchemaName, targetTableName);
                if (purgeMetaData) {
                    // Example: schema "s" and table "t" give "DROP TABLE IF EXISTS `s`.`t` PURGE".
                    // On the SPARK engine the same text has no PURGE keyword.
                    String table = String.format("`%s`.`%s`", targetSchemaName, targetTableName);

                    // PURGE is only added when the batch engine is not Spark
                    String dropStmt = String.format("DROP TABLE IF EXISTS %s %s", table,
                            BatchEngine.SPARK.equals(jobContext.getBatchEngine()) ? "" : "PURGE");

                    try {
                        // The metastore entry is removed only after the drop statement succeeds,
                        // so a failed drop leaves the metadata in place.
                        ExecutionEngineSessionFactory.getExecutionSession(jobContext).executeStatement(dropStmt);

                        LOGGER.info("Removing mongo target table {}", tableName);
                        AwbMetastoreUtil.removePipelineTarget(tableObject);
                    } catch (ExecutionSessionException e) {
                        LOGGER.error("Exception {}", getErrorMessage(e));
                        // Propagate throws, ending the forEach. Targets after the failing one are
                        // neither dropped nor removed from the metastore.
                        Throwables.propagate(new IWRunTimeException("{REMOVE_PIPELINE_TARGET}", e));
                    }
                }
            }
        });
    }

    /**
     * Returns false for a missing configuration, and true only for
     * KeyValueTableEntityConfiguration.
     */
    private static boolean isKeyStoreTargetDbObject(PipelineTableEntity targetDbObject) {
        Configuration tableConf = targetDbObject.getConfiguration();
        if (tableConf == null) {
            return false;
        }
        return tableConf instanceof KeyValueTableEntityConfiguration;
    }

    /**
     * Returns false when the configuration is null, and true only when it is a
     * SnowFlakeTableEntityConfiguration.
     */
    public static boolean isSnowFlakeTargetDbObject(PipelineTableEntity targetDbObject) {
        Configuration tableConf = targetDbObject.getConfiguration();
        if (tableConf == null) {
            return false;
        }
        return tableConf instanceof SnowFlakeTableEntityConfiguration;
    }

    /**
     * Returns false when the configuration is null, and true only when it is an
     * AzureDWTableEntityConfiguration.
     */
    public static boolean isAzureDWTargetDbobject(PipelineTableEntity targetDbObject) {
        Configuration tableConf = targetDbObject.getConfiguration();
        if (tableConf == null) {
            return false;
        }
        return (tableConf instanceof AzureDWTableEntityConfiguration);
    }

    /**
     * Deletes storage directories of non-sink targets unless their path is whitelisted. Without
     * purgeHDFSData, it only logs that cleanup must be done by hand.
     */
    public static void removeTargetsLocation(List<PipelineTableEntity> targetTableObjects,
                                             Set<String> whiteListHDFSLocation, boolean purgeHDFSData) {
        LOGGER.info("Skipping HDFS Locations {}", whiteListHDFSLocation);
        targetTableObjects.forEach(tableObject -> {
            Configuration tableConf = tableObject.getConfiguration();
            if (!(tableConf instanceof SinkConfigurations)) {
                //hive
                String tableBasePath = Util.addSeparatorIfNotExists(tableObject.getHdfsPath());
                if (!whiteListHDFSLocation.contains(tableBasePath)) {
                    try {
                        if (purgeHDFSData) {
                            LOGGER.info("Cleaning up hdfs path {}", tableBasePath);
                            IWFileSystem iwFileSystem = IWFileSystem.getFileSystemFromPath(tableBasePath);
                            iwFileSystem.getHdfsUtils().deleteDirIfExists(tableBasePath);
                        } else {
                            LOGGER.info("Target HDFS Cleanup to be done Manually Path= {}", tableBasePath);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Exception {}", getErrorMessage(e));
                        // Any failure on one path is wrapped and rethrown. The loop stops there,
                        // so later targets keep their directories.
                        Throwables.propagate(new IWRunTimeException("{HADOOP_TARGET_PATH_UPDATE_ERROR}", e));

                    }
                }
            }
        });
    }

    /**
     * A null or empty list returns before the pipelineId check, so a null id is rejected only when
     * there are models to remove.
     */
    public static void removePipelineAnalyticsModels(String pipelineId,
                                                     List<AnalyticsModelEntity> removeAnalyticsModelNodes, boolean purgeMetaData) {
        if ((removeAnalyticsModelNodes == null) || (removeAnalyticsModelNodes.isEmpty())) {
            LOGGER.debug("No Export Model Node Ids");
            return;
        }
        Preconditions.checkNotNull(pipelineId, "Pipeline Id cannot be null");
        removeAnalyticsModelNodes.forEach(analyticsModelDBObj -> {
            LOGGER.info("Dropping  Model {}", analyticsModelDBObj);
            // Null elements in the list are logged and skipped, without stopping the remaining
            // models.
            if (analyticsModelDBObj == null) {
                LOGGER.info("Export Model is empty");
                return;
            }

            try {
                String analyticsModelBasePath = analyticsModelDBObj.getAnalyticsModelPath();
                String analyticsModelName = analyticsModelDBObj.getAnalyticsModelName();
                // The deleted directory is derived from the stored base path through AwbPathUtil,
                // not the stored value itself.
                String analyticsModelPath = AwbPathUtil.getAnalyticsModelPath(analyticsModelBasePath);
                LOGGER.info("Deleting Export Model {}, HDFS Path {}", analyticsModelName, analyticsModelPath);

                IWFileSystem iwFileSystem = IWFileSystem.getFileSystemFromPath(analyticsModelPath);
                iwFileSystem.getHdfsUtils().deleteDirIfExists(analyticsModelPath);
            } catch (Exception e) {
                LOGGER.error("Error while deleting export model {}", analyticsModelDBObj);
                // The deletion failure is rethrown, so the metadata removal below is skipped for
                // this model and all later ones.
                Throwables.propagate(e);
            }

            // Metadata is removed only after the directory delete succeeded, and only when
            // purgeMetaData is true.
            if (purgeMetaData) {
                //Delete the export model in table
                MetadataAccessFactory.getAnalyticsModel().remove(analyticsModelDBObj);
            }
        });
    }

    /**
     * Matches only lowercase names, because AUDIT_COLUMNS stores lowercased enum names and this
     * method does no case folding.
     */
    public static boolean isAuditColumn(String columnName) {
        return AUDIT_COLUMNS.contains(columnName);
    }

    /**
     * Null or empty names count as not hidden. Other names are compared case-insensitively.
     */
    public static boolean isHiddenColumn(String columnName) {
        if (Strings.isNullOrEmpty(columnName)) {
            return false;
        }
        return HIDDEN_COLUMNS.contains(columnName.toLowerCase());
    }

    /**
     * Replaces each variable with its translated value, using a parser built over every node in
     * the DAG.
     */
    public static void validatePipelineParameters(JobContext jobContext,
                                                  Dag<PipelineNode> pipelineNodeDag) {
        //Parse the variables for expressions
        // Validate if all the variables is correct or not
        Set<String> variableKeys = jobContext.getVariableKeys();

        ExpressionParser expressionParser = ExpressionParserFactory.getParser(null,
                pipelineNodeDag.getAllNodes(), jobContext);

        // Variables whose supplier yields null are left untouched. Each other variable's supplier
        // is replaced by one returning the translated string.
        variableKeys.forEach(variableKey -> {
            try {
                if (jobContext.getVariable(variableKey).get() != null) {
                    String variableValue = expressionParser.translateExpression(
                            (String) jobContext.getVariable(variableKey).get()).get();
                    jobContext.setVariable(variableKey, () -> variableValue);
                }
            } catch (Exception e) {
                // A failure is reported against the DAG's start nodes with a SEMANTIC_ERROR
                // validation error. It is wrapped in IWRunTimeException so convertToErrorWrapper
                // can later find the PipelineExecutionException in the cause chain. The first
                // failing variable stops the loop.
                HashSet<PipelineNode> pipelineNodes = new HashSet<PipelineNode>(pipelineNodeDag.getStartNodes());
                PipelineExecutionException pipelineExecutionException = new PipelineExecutionException(pipelineNodes);
                PipelineValidationError validationError = new PipelineValidationError(
                        String.format("Error while validating pipeline parameter '%s'", variableKey),
                        Code.SEMANTIC_ERROR);
                pipelineExecutionException.setValidationError(validationError);
                Throwables.propagate(new IWRunTimeException("{PIPELINE_PARAMETERS_VALIDATION_ISSUE}",
                        pipelineExecutionException));
            }
        });
    }

    /**
     * Every end-node target must be an EndVertex; the cast throws otherwise. The result keeps the
     * pipeline's target order and is empty when nothing matches.
     */
    public static List<PipelineNode> getPipelineTargetNodes(Pipeline pipeline, String databaseName,
                                                            String schemaName,
                                                            String tableName) {
        List<PipelineNode> nodes = Lists.newArrayList();
        for (PipelineNode node : pipeline.getEndNodesTargets()) {
            if (((EndVertex) node).compareEndNode(databaseName, schemaName, tableName)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Asks the schema handler created for this job's context whether the target's schema and table
     * exist. Any failure is rethrown, so a normal return always carries the handler's own answer.
     */
    public static boolean checkTableExists(JobContext jobContext, TargetNode targetNode) {
        try {
            BaseSchemaHandler schemaInstance = SchemaFactory
                    .createSchemaInstance(jobContext);
            return schemaInstance.checkTable(jobContext, targetNode.getSchemaName(), targetNode.getTableName());
        } catch (Exception e) {
            Throwables.propagate(e);
            return false;
        }
    }

    /**
     * Performs the same check as the TargetNode overload, for a LoadTarget's schema and table
     * names.
     */
    public static boolean checkTableExists(JobContext jobContext, LoadTarget targetNode) {
        try {
            BaseSchemaHandler schemaInstance = SchemaFactory
                    .createSchemaInstance(jobContext);
            return schemaInstance.checkTable(jobContext, targetNode.getSchemaName(), targetNode.getTableName());
        } catch (Exception e) {
            Throwables.propagate(e);
            return false;
        }
    }

    /**
     * Appends the target table's column names, in schema order, to the caller's list. The list is
     * not cleared first. The method returns true on normal completion; failures are rethrown
     * rather than reported through the result.
     */
    public static boolean getTableColumns(JobContext jobContext, TargetNode targetNode,
                                          List<String> originalColumnNames) {
        try {
            BaseSchemaHandler schemaInstance = SchemaFactory
                    .createSchemaInstance(jobContext);
            List<TableColumn> columnList = schemaInstance.getTableSchema(jobContext,
                    targetNode.getSchemaName(), targetNode.getTableName(),
                    false);
            columnList.forEach(c -> originalColumnNames.add(c.getName()));
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        return true;
    }

    /**
     * Performs the same column lookup as the TargetNode overload, for a LoadTarget.
     */
    public static boolean getTableColumns(JobContext jobContext, LoadTarget targetNode,
                                          List<String> originalColumnNames) {
        try {
            BaseSchemaHandler schemaInstance = SchemaFactory
                    .createSchemaInstance(jobContext);
            List<TableColumn> columnList = schemaInstance.getTableSchema(jobContext,
                    targetNode.getSchemaName(), targetNode.getTableName(),
                    false);
            columnList.forEach(c -> originalColumnNames.add(c.getName()));
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        return true;
    }

    /**
     * Maps null to 0 so callers can combine fields that may be null without checking each one.
     */
    public static int hashCode(Object nullable) {
        int hashCode = nullable == null ? 0 : nullable.hashCode();
        return hashCode;
    }

    /**
     * Hashes the constant's name rather than using Enum.hashCode, which is identity-based. This
     * keeps the value stable across JVM runs; null gives 0.
     */
    public static int hashcodeForEnums(Enum nullable) {
        return nullable == null ? 0 : nullable.name().hashCode();
    }

    /**
     * Draws a random int below 36^4 = 1679616 and writes it in base 36, then left-pads it to four
     * characters. Example: 35 becomes "z", then "0000z", then "000z"; the largest value, 1679615,
     * gives "zzzz".
     */
    public static String getTinyUUID() {
        return StringUtils.right(
                "0000" + Integer.toString((int) (Math.random() * Math.pow(36, 4)) << 0, 36), 4);
    }

    /**
     * Replaces underscores with spaces and uppercases only the first character, e.g. "pipeline_id"
     * becomes "Pipeline id".
     */
    private static String formatFieldString(Object field) {
        return StringUtils.capitalize(StringUtils.replace(String.valueOf(field), "_", " "));
    }

    /**
     * Example: "pipeline_id" gives "Pipeline id cannot be empty".
     */
    public static String prepareErrorMessageForEmptyOrNullValue(Object field) {
        if (field != null) {
            return formatFieldString(field) + " cannot be empty";
        }
        // Reached only with a null field, which formatFieldString renders as the text "null".
        return prepareErrorMessageForNullValue(field);
    }

    /**
     * A null field is rendered as "null" and then capitalized, giving "Null cannot be null".
     */
    public static String prepareErrorMessageForNullValue(Object field) {
        return formatFieldString(field) + " cannot be null";
    }

    public static String getSCD2Granularity(JobContext jobContext) {
        return jobContext.getJobConf().getSCD2Granularity();
    }

    /**
     * Treats the first record returned for this pipeline and job type as the latest. Watermarks
     * come from the latest successful run, checkpoints from the latest run of any outcome, and the
     * DAG checksum is copied only when that latest record has one.
     */
    public static void loadControlRecord(JobContext jobContext) {
        List<ControlTableEntity> controlTableEntities = AwbMetastoreUtil.getPipelineControlRecords(jobContext.getPipelineId(), jobContext.getJobConf().getAwbJobType());
        jobContext.getAuditControlContext().loadWatermarks(getLatestSuccessControlRecord(controlTableEntities));
        jobContext.getAuditControlContext().loadCheckpoints(getLatestControlRecord(controlTableEntities));
        ControlTableEntity latestControlTableEntity = getLatestControlRecord(controlTableEntities);
        if (latestControlTableEntity != null && latestControlTableEntity.getPipelineDagChecksum() != null) {
            jobContext.getAuditControlContext().setPipelineDagChecksum(getLatestControlRecord(controlTableEntities).getPipelineDagChecksum());
        }

    }

    /**
     * Relies on the list being ordered newest first. An empty list gives null, while a null list
     * is not accepted.
     */
    public static ControlTableEntity getLatestControlRecord(List<ControlTableEntity> controlTableEntities) {
        return controlTableEntities.size() > 0 ? controlTableEntities.get(0) : null;
    }

    /**
     * Returns the first record whose success flag is true, which is the newest success when the
     * list is ordered newest first. A null list, or one with no success, gives null.
     */
    public static ControlTableEntity getLatestSuccessControlRecord(List<ControlTableEntity> controlTableEntities) {
        ControlTableEntity latestSuccessControlRecord = null;
        if (controlTableEntities != null) {
            for (ControlTableEntity controlRecord : controlTableEntities) {
                if (controlRecord.getSuccess()) {
                    latestSuccessControlRecord = controlRecord;
                    break;
                }
            }
        }
        return latestSuccessControlRecord;
    }

    /**
     * Logs the manifest contents. Any Throwable is caught and logged as a warning, so this never
     * fails the caller.
     */
    public static void printManifestFile() {
        try {
            String path = AwbPathUtil.getIWManifestFilePath();
            LOGGER.info("Manifest file: ");
            io.milerix.adapters.fs.IWFileSystem fs = FileSystemFactory.getFileSystem(path);
            LOGGER.info(fs.readFileToString(path));
            fs.close();

        } catch (Throwable e) {
            LOGGER.warn("Could not read Manifest file", e);
        }
    }

    public static String getPipelineJobUrl(String pipelineId, String jobId) {
        String address = getIWUIUrl();
        return (address + "/pipeline/" + pipelineId + "/build/job/" + jobId);
    }

    /**
     * Uses the configured UI host when set. Otherwise it uses the metadata DB address with every
     * ":digits" port part removed, e.g. "dbhost:5000" becomes "dbhost".
     */
    private static String getIWUIUrl() {
        String host;
        if (JobConf.getInstance().getIWUIHost() != null) {
            host = JobConf.getInstance().getIWUIHost();
        } else {
            host = JobConf.getInstance().getMetaDBIp();
            host = host.replaceAll(":\\d+", "");
        }
        int port = JobConf.getInstance().getIWUIPort();
        boolean httpsEnabled = JobConf.getInstance().getMeteorHttpsEnabled();
        String prefix = "http://";
        // With HTTPS enabled, both the scheme and the port switch; the port becomes the HTTPS port
        // instead of the UI port.
        if (httpsEnabled) {
            prefix = "https://";
            port = JobConf.getInstance().getMeteorHttpsPort();
        }
        return prefix + host + ":" + port;
    }

    /**
     * Returns true for character, XML, date, time and timestamp types, with or without time zone.
     * Every other JDBC type code gives false.
     */
    public static boolean isStringTypeFilter(int sqlType) {
        switch (sqlType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.SQLXML:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Builds UI error entries from one of three cases: a pipeline validation failure, an
     * interactive failure, or any other throwable.
     */
    public static List<ErrorWrapper> convertToErrorWrapper(Throwable cause) {
        List<ErrorWrapper> errorWrappers = Lists.newArrayList();
        Throwable rootCause = Throwables.getRootCause(cause);
        // The causal chain starts with cause itself. The first PipelineExecutionException or
        // InteractivePipelineException found, the outermost one, replaces the deepest cause as
        // rootCause.
        for (Throwable throwable : Throwables.getCausalChain(cause)) {
            if (throwable instanceof PipelineExecutionException || throwable instanceof InteractivePipelineException) {
                rootCause = throwable;
                break;
            }
        }
        if (cause instanceof PipelineExecutionException || rootCause instanceof PipelineExecutionException) {
            PipelineExecutionException pipelineExecutionException = (cause instanceof PipelineExecutionException) ?
                    (PipelineExecutionException) cause : (PipelineExecutionException) rootCause;
            // The pipeline-level validation error, such as the one set by
            // validatePipelineParameters, becomes an entry without a node id. It is added before
            // the per-node errors.
            if (pipelineExecutionException.getValidationError() != null) {
                ErrorWrapper errorWrapper = new ErrorWrapper();
                errorWrapper.setErrorMessage(pipelineExecutionException.getValidationError().getValidationErrorMessage());
                errorWrapper.setDetailedMessage(pipelineExecutionException.getValidationError().getValidationErrorDetail());
                errorWrapper.setErrorCode(pipelineExecutionException.getValidationError().getErrorCode().getCode());
                errorWrappers.add(errorWrapper);
            }
            // Adds one entry per error on each offending node. This branch can return an empty
            // list when there is neither a validation error nor node errors.
            for (PipelineNode errorNode : pipelineExecutionException.getOffendingNodes()) {
                for (io.milerix.awb.pipeline.errors.Error error : errorNode.getErrors().getErrors()) {
                    ErrorWrapper errorWrapper = new ErrorWrapper();
                    errorWrapper.setErrorNodeId(errorNode.getId());
                    if (error.getError() != null) {
                        errorWrapper.setErrorMessage(error.getError());
                        errorWrapper.setDetailedMessage(error.getDetailedMessage());
                    }
                    errorWrapper.setErrorProperty(error.getWhere());
                    errorWrapper.setErrorCode(error.getCode().getCode());
                    errorWrappers.add(errorWrapper);
                }
            }
        } else if (cause instanceof InteractivePipelineException || rootCause instanceof InteractivePipelineException) {
            // Interactive failures produce exactly one entry, tied to the view node and coded
            // UNKNOWN_ERROR.
            ErrorWrapper errorWrapper = new ErrorWrapper();
            InteractivePipelineException interactivePipelineException = (cause instanceof InteractivePipelineException) ?
                    (InteractivePipelineException) cause : (InteractivePipelineException) rootCause;
            errorWrapper.setErrorNodeId(interactivePipelineException.getViewNodeId());
            errorWrapper.setErrorMessage(interactivePipelineException.getErrorTitle());
            errorWrapper.setDetailedMessage(interactivePipelineException.getDetailedErrorMessage());
            errorWrapper.setErrorCode(Code.UNKNOWN_ERROR.getCode());
            errorWrappers.add(errorWrapper);
        } else {
            // Any other throwable produces one entry. Its message is "ClassName : message" from
            // the top-level cause, and its detail takes the same form from the deepest cause.
            ErrorWrapper errorWrapper = new ErrorWrapper();
            if (cause.getMessage() != null) {
                errorWrapper.setErrorMessage(cause.getClass().getName() + " : " + cause.getMessage());
            }
            if (rootCause != null && rootCause.getMessage() != null) {
                errorWrapper.setDetailedMessage(rootCause.getClass().getName() + " : " + rootCause.getMessage());
            }
            errorWrapper.setErrorCode(Code.UNKNOWN_ERROR.getCode());
            errorWrappers.add(errorWrapper);
        }

        return errorWrappers;
    }

    /**
     * Uses default mapper settings. The checked IOException is rethrown unchecked so callers need
     * no throws clause.
     */
    public static String serialize(Object object) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a fully qualified class name. The native service wins over the file store when both
     * flags are set, and the REST service is the default.
     */
    public static String getMetadataServiceImpl() {
        if (JobConf.getInstance().useNativeMetadataService()) {
            return "io.milerix.metadata.service.impl.NativeMetadataService";
        }
        if (JobConf.getInstance().useFileStoreMetadataService()) {
            return "io.milerix.awb.metadata.FileMetadataStore";
        }

        return "io.milerix.metadata.service.impl.RestMetadataService";
    }


    /**
     * Matches the source type case-insensitively, e.g. "oracle" selects the Oracle column. A null
     * or unlisted type gets the default column.
     */
    public static String getSourceTypeComparatorColumn(String sourceType) {
        JobConf jobConf = JobConf.getInstance();
        if (sourceType != null) {
            switch (sourceType.toUpperCase()) {
                case "ORACLE":
                    return jobConf.getOracleSourceTypeComparatorColumn();
                case "SQL SERVER":
                    return jobConf.getSqlServerSourceTypeComparatorColumn();
                case "DB2":
                    return jobConf.getDB2SourceTypeComparatorColumn();
                case "SYBASEIQ":
                    return jobConf.getSybaseIqSourceTypeComparatorColumn();
                default:
                    return jobConf.getDefaultSourceTypeComparatorColumn();
            }
        } else {
            return jobConf.getDefaultSourceTypeComparatorColumn();
        }
    }

    /**
     * Rejects a missing setting explicitly. Matching is case-insensitive, and a name with no Env
     * constant makes valueOf throw IllegalArgumentException.
     */
    public static ExecutionMode.Env getExecutionEnvironment() {
        String executionEnvStr = JobConf.getInstance().getExecutionMode();

        if (executionEnvStr == null) {
            throw new IllegalArgumentException("Execution environment can not be null");
        }
        return ExecutionMode.Env.valueOf(executionEnvStr.toUpperCase());
    }

    /**
     * Refreshes the Kerberos ticket only when security is enabled. Failures are printed and logged
     * as a warning but not rethrown, so the job continues.
     */
    public static void initSecurity(JobConf jobConf) {

        try {
            if (jobConf.isIWSecurityKerberosEnabled()) {
                KerberosUtils.refreshKerberos();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.warn("Failed while while refreshing kerberos ticket");
        }
    }
}
