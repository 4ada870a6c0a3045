/*
 * Builds the text of a query that returns the current state of a source node's table, reading the
 * table's sync type and, when needed, its source from the metadata store. Full-load tables are
 * read directly. Other tables merge the main table with its cdc_ table and keep only the newest
 * row per row id that is not marked deleted.
 */
package io.milerix.awb.translator;

import io.milerix.awb.audit.columns.DTAuditColumns;
import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.api.dao.sources.SourceDAO;
import io.milerix.metadata.api.dao.tables.TableDAO;
import io.milerix.metadata.impl.dto.sources.SourceEntity;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;
import io.milerix.metadata.impl.dto.tables.configuration.TableEntityConfiguration;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.exception.IWException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   Builds current-view queries for a source node's table.
 */
public class CurrentViewQueryUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CurrentViewQueryUtils.class);
    private SourceNode node;
    private static final String FULL_LOAD = "full-load";
    private static final String CDC_LOG = "cdc-log";
    private static final String CDC_BATCH_ID_COLUMN = "cdc-batch-id";
    public static final String SQL_SERVER = "SQL Server";
    public static final String SOURCE_SUB_TYPE_DB2 = "DB2";
    public static final String ORACLE = "ORACLE";
    public static final String SYBASE_IQ = "SybaseIQ";


    public CurrentViewQueryUtils(SourceNode node) {
        this.node = node;
    }

    /**
     * The returned text starts with selectColumnsExpr, and no SELECT keyword is added here. A null
     * whereClause becomes empty. Any failure, including the metadata lookups, is rethrown as
     * IWException carrying only the message.
     */
    public String getFilteredCurrentViewQuery(String selectColumnsExpr, String whereClause) {

        whereClause = whereClause == null ? "" : whereClause;
        try {
            TableDAO<PipelineTableEntity> tableRepository = MetadataAccessFactory.getTable();
            PipelineTableEntity table = tableRepository.getOne(node.getTableId());
            TableEntityConfiguration tableConf = (TableEntityConfiguration) table.getConfiguration();
            LOGGER.info("sync type for source table: {}", tableConf.getSyncType());
            boolean isFullLoadSyncTypeTable = FULL_LOAD.equalsIgnoreCase(tableConf.getSyncType());
            if (isFullLoadSyncTypeTable) {
                return String.format(" %s FROM `%s`.`%s` %s", selectColumnsExpr, node.getSchemaName(), node.getTableName(), whereClause);
            }

            SourceDAO<SourceEntity> sourceRepository = MetadataAccessFactory.getSource();
            String sourceId = table.getSource();
            SourceEntity source = sourceRepository.getOne(sourceId);

            String comparisionColumn = getComparatorColumn(source, table);

            return getCurrentViewSelectStatementForNonFullLoadTable(selectColumnsExpr, whereClause, comparisionColumn);

        } catch (Exception e) {
            throw new IWException(e.getMessage());
        }

    }

    /**
     * The where clause filters both branches of the UNION ALL before ranking, so it narrows which
     * rows can become the latest one. Rows are grouped by ZIW_ROW_ID and ordered by the comparison
     * column descending. If row id 7 sits in `s`.`t` with value 1 and in `s`.`cdc_t` with value 5,
     * the cdc row gets ZIW_ROW_NUM 1 and is returned only when its ZIW_IS_DELETED is 'false'.
     */
    private String getCurrentViewSelectStatementForNonFullLoadTable(String selectColumnsExpr, String whereClause, String comparisionColumn) {
        final String fromMainTable = String.format("`%s`.`%s`", node.getSchemaName(), node.getTableName());
        final String cdcTable = String.format("`%s`.`cdc_%s`", node.getSchemaName(), node.getTableName());
        final String selectFromMainTable = String.format("SELECT * FROM %s %s ", fromMainTable, whereClause);
        final String selectFromCdcTable = String.format("SELECT * FROM %s %s", cdcTable, whereClause);

        final String query = String.format("%s FROM (SELECT ZIW_T1.*, ROW_NUMBER() OVER (PARTITION BY ZIW_T1.`%s` ORDER BY ZIW_T1.`%s` DESC) AS ZIW_ROW_NUM FROM ( %s UNION ALL %s ) ZIW_T1 ) ZIW_T2 WHERE ZIW_ROW_NUM = 1 AND `%s` = 'false'", selectColumnsExpr, DTAuditColumns.ZIW_ROW_ID.name(), comparisionColumn, selectFromMainTable, selectFromCdcTable, DTAuditColumns.ZIW_IS_DELETED.name());

        return query;
    }

    /**
     * A cdc-batch-id sync type uses the table's configured batch id column. Otherwise the column
     * is chosen from the source's sub type through AwbUtil.
     */
    private String getComparatorColumn(SourceEntity source, PipelineTableEntity table) {
        TableEntityConfiguration tableConf = (TableEntityConfiguration) table.getConfiguration();
        if (CDC_BATCH_ID_COLUMN.equalsIgnoreCase(tableConf.getSyncType())) {
            return tableConf.getBatchIdCdcColumn();
        }
        return AwbUtil.getSourceTypeComparatorColumn(source.getSourceSubType());
    }
}
