/*
 * Checks a target node's output columns against an existing table, works out which output columns
 * are new, and records the result in a SchemaValidatorContext. The constructor fixes the existing
 * table schema and a case-folded name-to-type map for the new columns. validateSchema first marks
 * new entities additive and builds the ordered column list, and only then runs the two mismatch
 * checks, which throw IWRunTimeException. The order matters because the first check skips additive
 * entities. The Entity objects of the target node are changed in place, so their additive flags
 * outlast the call.
 */
package io.milerix.awb.schema;

import com.google.common.collect.Lists;

import io.milerix.awb.Constants;
import io.milerix.awb.audit.columns.DTAuditColumns;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.awb.utils.config.AwbUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaValidator.class);

    private TargetNode targetNode;
    private JobContext jobContext;
    /**
     * Columns of the existing table; an output entity whose name is absent here, compared ignoring
     * case, counts as a new column, and this list's order drives the ordered column list.
     */
    private List<TableColumn> mainTableSchema;
    private Map<String, String> deltaTableSchema;

    public SchemaValidator(TargetNode targetNode, JobContext jobContext,
                    List<TableColumn> mainTableSchema,
                    Map<String, String> deltaTableSchema) {
        this.targetNode = targetNode;
        this.jobContext = jobContext;
        this.mainTableSchema = mainTableSchema;
        // Keys are lower-cased into a sorted TreeMap so lookups can use a lower-cased given name;
        // if two keys differ only by case, e.g. "Amount" and "AMOUNT", the one met later in the
        // input map's iteration wins.
        this.deltaTableSchema = deltaTableSchema.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> entry.getKey().toLowerCase(),
                        Map.Entry::getValue,
                        (oldValue, newValue) -> newValue,
                        TreeMap::new
                ));
    }

    /**
     * Returns the context filled by findAndUpdateSchemaChangeEntities when both checks pass;
     * otherwise throws IWRunTimeException with a message naming the mismatched columns.
     */
    public SchemaValidatorContext validateSchema() {
        List<String> originalColumnNames = Lists.newArrayList();
        SchemaValidatorContext schemaValidatorContext = new SchemaValidatorContext();

        // originalColumnNames is handed over empty and read afterwards as the table's column
        // names; both checks below compare those names case-sensitively.
        AwbUtil.getTableColumns(jobContext, targetNode, originalColumnNames);
        // Must run before the loop, because it sets the additive flag that lets new columns pass
        // the missing-column check.
        findAndUpdateSchemaChangeEntities(schemaValidatorContext);

        Iterator<Entity> nodeColumns = targetNode.getOutputEntities().iterator();
        for (final Entity outputEntity : targetNode.getOutputEntities()) {
            // Hidden and excluded entities are skipped; any other non-additive entity whose given
            // name is not an exact table column name fails the validation.
            if (AwbUtil.isHiddenColumn(outputEntity.getGivenName())) {
                // hidden columns need not exist
            } else if (outputEntity.shouldExclude()) {
                // no need for the dropped columns that can be missing or exist
            } else if (!outputEntity.isAdditive() &&
                    !originalColumnNames.contains(outputEntity.getGivenName())) {
                Stream<Entity> columns = Stream.concat(Stream.of(outputEntity), Lists.newArrayList(nodeColumns).stream());
                String error = String.format("Schema mismatch, column(s) %s not found in the table!",
                        columns.map(Entity::getGivenName).collect(Collectors.joining(", ")));
                LOGGER.info(error);
                throw new IWRunTimeException("{SCHEMA SYNC ERROR}", new Exception(error));
            }
        }

        // Exact given names, so a table column "Id" does not match an output entity "id" in the
        // reverse check.
        Set<String> outputColumnNames = targetNode.getOutputEntities()
                .stream()
                .map(Entity::getGivenName)
                .collect(Collectors.toSet());

        List<String> unmatchedColumnNames = Lists.newArrayList();
        originalColumnNames.forEach(columnName -> {
            if (!outputColumnNames.contains(columnName)) {
                unmatchedColumnNames.add(columnName);
            }
        });

        // Every table column must be produced by the output, and all missing ones are reported
        // together, e.g. table [id, amt, ts] against output [id, amt] reports ts.
        if (unmatchedColumnNames.size() > 0) {
            String error = String.format("Schema mismatch, column(s) %s not found in Output!",
                    unmatchedColumnNames.stream().collect(Collectors.joining(", ")));
            LOGGER.info(error);
            throw new IWRunTimeException("{SCHEMA SYNC ERROR}", new Exception(error));
        }

        return schemaValidatorContext;
    }

    /**
     * Finds output entities missing from mainTableSchema, flags them additive on the shared Entity
     * objects, pairs each with its type from deltaTableSchema, and stores the additive flag, the
     * typed columns and the ordered column list in the context.
     */
    private void findAndUpdateSchemaChangeEntities(SchemaValidatorContext schemaValidatorContext) {
        List<Entity> deltaEntities = getEntityDeltaDifference();
        deltaEntities.forEach(entity -> entity.setAdditive(true));

        List<TableColumn> deltaColumnDataTypes = Lists.newArrayList();

        for (final Entity entity : deltaEntities) {
            // An entity with no entry in deltaTableSchema gets no TableColumn here but still
            // counts toward the additive flag and the ordered list.
            if (deltaTableSchema.containsKey(entity.getGivenName().toLowerCase())) {
                TableColumn tableColumn = new TableColumn(entity.getGivenName(),
                        deltaTableSchema.get(entity.getGivenName().toLowerCase()));
                deltaColumnDataTypes.add(tableColumn);
                LOGGER.debug("information of additive schema with datatype is {},{}",
                        tableColumn.getName(), tableColumn.getType());
            }
            LOGGER.info("Delta entity {}", entity.getGivenName());
        }

        schemaValidatorContext.setAdditive(!deltaEntities.isEmpty());
        schemaValidatorContext.setDeltaEntities(deltaColumnDataTypes);
        // Storage format is compared to DELTA ignoring case; only that format keeps partition
        // columns in their table position.
        List<String> orderedEntities = targetNode.getStorageFormat().equalsIgnoreCase(Constants.FileFormat.DELTA.toString()) ?
                getDeltaOrderedEntityGivenNames(schemaValidatorContext, deltaEntities) : getOrderedEntityGivenNames(schemaValidatorContext, deltaEntities);
        schemaValidatorContext.setOrderedEntities(orderedEntities);
    }

    /**
     * Returns output entities whose lower-cased given name is not a lower-cased main schema name,
     * e.g. main [id, name] and output [ID, name, age] give [age]. Any exception is logged as a
     * warning and the list held so far is returned, which is empty if the failure came before the
     * assignment.
     */
    private List<Entity> getEntityDeltaDifference() {
        List<Entity> differenceColumnList = new ArrayList<>();
        try {
            List<String> mainColumnNames = mainTableSchema.stream().map(i -> i.getName().toLowerCase())
                    .collect(Collectors.toList());
            differenceColumnList = targetNode.getOutputEntities()
                    .stream()
                    .filter(deltaCol -> !mainColumnNames.contains(deltaCol.getGivenName().toLowerCase()))
                    .collect(Collectors.toList());
            LOGGER.info("Delta column list {}", String.join(", ",
                    differenceColumnList.stream().map(i -> i.getGivenName()).collect(Collectors.toList())));
        } catch (Exception e) {
            LOGGER.warn("Exception {}", AwbUtil.getErrorMessage(e));
        }
        return differenceColumnList;
    }

    /**
     * Builds names in three passes: ordinary main columns, then new columns, then main columns
     * matching a primary partition column or ZIW_SEC_P, each ignoring case. E.g. main [id, amt,
     * dt] with partition dt and new [age] gives [id, amt, age, dt]. Names keep the main schema's
     * spelling, and a partition column absent from the main schema is never added.
     */
    private List<String> getOrderedEntityGivenNames(SchemaValidatorContext schemaValidatorContext, List<Entity> deltaEntities) {
        List<String> selectColumnList = Lists.newArrayList();
        LOGGER.info("Additive Schema {}", schemaValidatorContext.isAdditive());

        mainTableSchema.stream().forEach(i -> {
            if (!targetNode.getPrimaryPartitionColumns().stream()
                    .anyMatch(column -> column.getGivenName().equalsIgnoreCase(i.getName()))
                    && !i.getName().equalsIgnoreCase(DTAuditColumns.ZIW_SEC_P.toString()))
                selectColumnList.add(String.format("%s", i.getName()));
        });
        LOGGER.info("Select List after adding main Table Schema {}", String.join(", ", selectColumnList));

        deltaEntities.stream().forEach(i -> selectColumnList.add(String.format("%s", i.getGivenName())));
        LOGGER.info("Select List after adding delta columns {}", String.join(", ", selectColumnList));

        mainTableSchema.stream().forEach(i -> {
            if (targetNode.getPrimaryPartitionColumns().stream()
                    .anyMatch(column -> column.getGivenName().equalsIgnoreCase(i.getName()))
                    || i.getName().equalsIgnoreCase(DTAuditColumns.ZIW_SEC_P.toString()))
                selectColumnList.add(String.format("%s", i.getName()));
        });

        LOGGER.info("Select List after adding primary partition columns {}", String.join(", ", selectColumnList));
        return selectColumnList;
    }

    /**
     * Keeps the main schema order untouched and appends new columns, so main [id, amt, dt] and new
     * [age] give [id, amt, dt, age].
     */
    private List<String> getDeltaOrderedEntityGivenNames(SchemaValidatorContext schemaValidatorContext,
                    List<Entity> deltaEntities) {
        LOGGER.info("Ordering column list for delta format");
        List<String> selectColumnList = Lists.newArrayList();
        LOGGER.info("Additive Schema {}", schemaValidatorContext.isAdditive());

        mainTableSchema.stream().forEach(i -> selectColumnList.add(String.format("%s", i.getName())));
        LOGGER.info("Select List after adding main Table Schema {}", String.join(", ", selectColumnList));

        deltaEntities.stream().forEach(i -> selectColumnList.add(String.format("%s", i.getGivenName())));
        LOGGER.info("Select List after adding delta columns {}", String.join(", ", selectColumnList));

        return selectColumnList;
    }
}
