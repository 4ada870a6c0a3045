/*
 * Reads a target table's current schema through a SchemaFactory handler and derives column lists
 * from a TargetNode's output entities. getSchema turns any failure into an empty list, while
 * getResetOutputEntities fails with an IllegalStateException. The two select-list methods set the
 * column order used for a target. Hive-compatible targets get regular columns, then primary
 * partition columns, then ziw_sec_p last; other targets use the node's used output entities in
 * stream order.
 */
package io.milerix.awb.utils.exception;

import com.google.common.collect.Lists;

import io.milerix.awb.audit.columns.DTAuditColumns;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.Entity;
import io.milerix.awb.pipeline.dto.TargetNode;
import io.milerix.awb.schema.BaseSchemaHandler;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.schema.SchemaFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionMetaDataUtils {

    protected static Logger LOGGER = LoggerFactory.getLogger(ExecutionMetaDataUtils.class);


    /**
     * Any exception from creating the handler or reading the schema is logged as a warning and
     * yields an empty mutable list, so callers cannot tell a failure from a table with no columns.
     */
    public static List<TableColumn> getSchema(String schemaName, String tableName, JobContext context, boolean getHiddenColumns) {
        try {
            BaseSchemaHandler schemaFactory = SchemaFactory.createSchemaInstance(context);
            return schemaFactory.getTableSchema(context, schemaName, tableName, getHiddenColumns);
        }catch(Exception e) {
            LOGGER.warn("Exception : {}", AwbUtil.getErrorMessage(e));
            return Lists.newArrayList();
        }
    }

    /**
     * Keeps only output entities whose given name exactly matches a column name (case-sensitive),
     * hidden columns included. The result follows the table's column order. Entities with no
     * matching column are dropped, and several entities sharing one name are all kept.
     */
    public List<Entity> getResetOutputEntities(TargetNode node, JobContext jobContext) {
       List<Entity> outputEntities = node.getOutputEntities();
       List<TableColumn> tableColumnListAfterSchemaSync;
       try {
           BaseSchemaHandler schemaFactory = SchemaFactory.createSchemaInstance(jobContext);
           tableColumnListAfterSchemaSync = schemaFactory.getTableSchema(jobContext, node.getSchemaName(), node.getTableName(), true);
       } catch (Exception e) {
           throw new IllegalStateException("Unable to read schema for " + node.getSchemaName() + "." + node.getTableName(), e);
       }
       List<Entity> entityList = new ArrayList<>();
       for(TableColumn tableColumn : tableColumnListAfterSchemaSync){
           for(Entity entity : outputEntities){
               if(tableColumn.getName().equals(entity.getGivenName())){
                   entityList.add(entity);
               }
           }
       }
       LOGGER.debug("Entity list Names {}" ,entityList.stream().map(i -> i.getGivenName()).collect(Collectors.toList()));
       return entityList;
   }


    public List<String> getSparkHiveCompatibleSelectList(TargetNode targetNode) {
        List<String> selectColumnList = Lists.newArrayList();

        //Add all output columns except partition columns and ziw_sec_p
        LOGGER.info("value is additive {}" ,targetNode.getSchemaChanged().toString());
        for (Entity entity : targetNode.getOutputEntities()) {
            // contains depends on Entity equality. ziw_sec_p is skipped here, compared ignoring
            // case, so it appears only once, at the end.
            if (!targetNode.getPrimaryPartitionColumns().contains(entity) && !entity.getGivenName().equalsIgnoreCase(DTAuditColumns.ZIW_SEC_P.name().toLowerCase())) {
                LOGGER.info("select list is {}", entity.getGivenName());
                selectColumnList.add(entity.getGivenName());
            }
        }

        //Add partition columns at the end
        for (Entity entity : targetNode.getPrimaryPartitionColumns()) {
            selectColumnList.add(entity.getGivenName());
        }

        // Appended every time, even when the node has no such output entity.
        selectColumnList.add(DTAuditColumns.ZIW_SEC_P.name().toLowerCase());
        return selectColumnList;
    }

    /**
     * Passes true to getOutputEntitiesUsed and keeps that stream's order; partition columns are
     * not moved to the end.
     */
    public List<String> getSparkNonHiveCompatibleSelectList(TargetNode targetNode){
        //for non-hive schema, we don't need the partition columns at the end of the list. So, for the select list,
        // get all the columns that are used while processing the destination.
        return targetNode.getOutputEntitiesUsed(true).map(i -> i.getGivenName()).collect(Collectors
                .toList());
    }

}
