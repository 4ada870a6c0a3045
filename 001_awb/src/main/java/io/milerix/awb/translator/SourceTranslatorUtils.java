/*
 * Assembles the read query for a pipeline source node. constructSourceQuery picks a plain select
 * or a current-view query and adds the watermark filter for incremental loads. It then appends a
 * deleted-records part: a UNION with the history_ table for source tables, or a ZIW_IS_DELETED
 * filter for other tables when that is enabled. Watermark values come from a WaterMarkHandler
 * built for the same node and job context.
 */
package io.milerix.awb.translator;

import io.milerix.awb.audit.columns.DTAuditColumns;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.utils.watermark.WaterMarkHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceTranslatorUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SourceTranslatorUtils.class);
    private SourceNode node;
    private JobContext jobContext;
    private WaterMarkHandler waterMarkHandler;

    public SourceTranslatorUtils(SourceNode node, JobContext jobContext) {
        this.node = node;
        this.jobContext = jobContext;
        this.waterMarkHandler = new WaterMarkHandler(node, jobContext);
    }

    /**
     * The result is the source query, then the deleted-records part, then a trailing space. For a
     * view, fromTable is not used.
     */
    public String constructSourceQuery(String fromTable, String selectColumnsExpr) {
        String filerCondition = "";
        if(node.loadIncrementally()) {
            filerCondition = getIncrementalFilterCondition();
        }
        String sourceQuery;
        if(node.isView()) {
            sourceQuery = getSourceCurrentViewQuery(selectColumnsExpr, filerCondition);
        } else {
            sourceQuery = String.format("%s FROM %s %s", selectColumnsExpr, fromTable, filerCondition);
        }
        final String deleteRecordsQuery = getQueryForDeletedRecords(selectColumnsExpr);
        return String.format("%s %s ", sourceQuery, deleteRecordsQuery);
    }



    /**
     * Returns an empty string unless delete handling is on and the node is not injected.
     */
    private String getQueryForDeletedRecords(String columns) {
        if (node.handleDeleteRecords() && !node.isInjected()) {
            final StringBuilder builder = new StringBuilder();
            builder.append(" ");
            if (node.getTableType().equalsIgnoreCase("source")) {
                // With useHiveUnionAll the text is " UNION ALL ". Otherwise it is " UNION  ",
                // which removes duplicate rows across both parts.
                builder.append(String.format(" UNION %s ", jobContext.getJobConf().useHiveUnionAll() ? "ALL" : ""));
                builder.append(constructDeletedRecordsQuery(columns));
                if(node.loadIncrementally()){
                    // The deleted-records query already has a WHERE, so the watermark filter is
                    // joined with AND instead: " WHERE ts <= 20" becomes " AND ts <= 20".
                    builder.append(getIncrementalFilterCondition().replace(" WHERE ", " AND "));
                }
            } else {
                // fetch only the records that are not marked as deleted
                if (node.handleDeleteRecordEnabled()) {
                    // The main query has a WHERE only when an incremental load found a watermark.
                    if (node.loadIncrementally() && !getIncrementalFilterCondition().isEmpty()) {
                        builder.append(" AND ");
                    } else {
                        builder.append(" WHERE ");
                    }
                    builder.append(String.format(" `%s`='false' ", DTAuditColumns.ZIW_IS_DELETED.name()));
                } else {
                    return "";
                }

            }
            return builder.toString();
        }
        return "";
    }


    public String getSourceCurrentViewQuery(String selectColumnsExpr, String filerCondition){
        return new CurrentViewQueryUtils(node).getFilteredCurrentViewQuery(selectColumnsExpr, filerCondition);
    }

    /**
     * Each call asks the watermark handler again for both values. The result is empty when no
     * filter applies, which callers test with isEmpty.
     */
    public String getIncrementalFilterCondition() {
        return getWhereClause(node.getIncrementalLoadWatermarkColumn().getInputName(), waterMarkHandler.getLowWatermarkValue(), waterMarkHandler
            .getHighWatermarkValue());
    }

    public String constructDeletedRecordsQuery(String selectColumnExpr) {
        // For schema s and table t this reads `s`.`history_t` and keeps only the rows marked
        // deleted.
        final String fromHistoryTable = String.format("`%s`.`%s%s`", node.getSchemaName(), "history_", node.getTableName());
        return String.format("%s FROM %s WHERE `%s`='true'", selectColumnExpr, fromHistoryTable, DTAuditColumns.ZIW_IS_DELETED);
    }



    /**
     * The column must be non-null and at least one watermark present, else the result is empty.
     * Values are inserted as given, without quoting: column ts with low 10 and high 20 gives "
     * WHERE ts <= 20 AND ts > 10", and only high 20 gives " WHERE ts <= 20". The low bound is
     * exclusive and the high bound inclusive.
     */
    private String getWhereClause(String filterColumnName,
                                  String lowWaterMark, String highWaterMark) {
        final boolean filterColumnPresent = filterColumnName != null;
        final boolean highWatermarkPresent = highWaterMark != null;
        final boolean lowWatermarkPresent = lowWaterMark != null;

        final boolean filterColHighOrLowWatermarksPresent = filterColumnPresent && (highWatermarkPresent || lowWatermarkPresent);
        final StringBuilder whereCondition = new StringBuilder();

        if (filterColHighOrLowWatermarksPresent) {
            whereCondition.append(" WHERE ");

            if (highWatermarkPresent) {
                whereCondition.append(String.format("%s <= %s", filterColumnName, highWaterMark));
            }
            if (highWatermarkPresent && lowWatermarkPresent) {
                whereCondition.append(" AND ");
            }
            if (lowWatermarkPresent) {
                whereCondition.append(String.format("%s > %s", filterColumnName, lowWaterMark));
            }
        }

        return whereCondition.toString();

    }
}
