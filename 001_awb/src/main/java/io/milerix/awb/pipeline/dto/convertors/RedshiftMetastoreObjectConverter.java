/*
 * Builds the Redshift configuration for a load target while
 * MetaStoreObjectGenerator.getConvertedTable assembles the table entity. It reads the node's sync
 * mode as the build mode, along with its schema and table names. Natural-key columns are reduced
 * to their given names. The read and write engine lists come from the inherited
 * getSupportedEngines, which returns empty lists, so both are empty. The finished configuration is
 * then attached to the shared table.
 */
package io.milerix.awb.pipeline.dto.convertors;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.RedshiftTargetNode;
import io.milerix.awb.sdk.engine.SupportedExecutionEngines;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;
import io.milerix.metadata.impl.dto.tables.configuration.RedshiftTableEntityConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedshiftMetastoreObjectConverter extends LoadTargetMetastoreObjectConverter {

    /**
     * Per-instance logger named after the runtime class.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    public RedshiftMetastoreObjectConverter(LoadTarget node, JobContext jobContext, List<ColumnProperties> tableColumns) {
        super(node, jobContext, tableColumns);
    }

    public RedshiftMetastoreObjectConverter(LoadTarget targetNode, JobContext jobContext) {
        super(targetNode, jobContext);
    }

    @Override
    protected void setConfigurations() {
        setRedshiftDWConfigurations();
    }

    private void setRedshiftDWConfigurations() {
        RedshiftTableEntityConfiguration redshiftConfig = new RedshiftTableEntityConfiguration();
        // The target node must be a RedshiftTargetNode, otherwise the cast throws
        // ClassCastException.
        RedshiftTargetNode redshiftTargetNode = (RedshiftTargetNode) targetNode;
        // The node needs a non-null sync mode, because its string form is the build mode.
        redshiftConfig.setBuild_mode(redshiftTargetNode.getSyncMode().toString());
        redshiftConfig.setSchemaName(redshiftTargetNode.getSchemaName());
        redshiftConfig.setTableName(redshiftTargetNode.getTableName());
        // Natural keys are stored by given name; a null key list becomes an empty list in
        // getColumnNames.
        redshiftConfig.setNaturalKey(getColumnNames(redshiftTargetNode.getNaturalKeyColumns()));
        SupportedExecutionEngines executionEngines = getSupportedEngines();
        // Both lists are empty because the inherited getSupportedEngines reports no engines.
        redshiftConfig.setReadSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForReadOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        redshiftConfig.setWriteSupportedBatchEngines(executionEngines.getSupportedBatchEnginesForWriteOperation().stream().map(Enum::toString).collect(Collectors.toList()));
        LOGGER.debug("Successfully created configuration object");
        // Replaces any configuration already on the table; table must already exist, which
        // getConvertedTable ensures.
        table.setConfiguration(redshiftConfig);
    }
}
