package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.pipeline.dto.convertors.MetaStoreObjectGenerator;
import io.milerix.awb.sdk.translator.LoadTargetTranslator;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * The translator of a load target on Spark, which the load-target task hands its rows to.
 */
public interface SparkLoadTargetTranslator extends LoadTargetTranslator {

    /**
     * The query of the rows to write, with the given values of the target's audit columns (none
     * when null).
     */
    String getSelectQuery(Map<String, String> auditColumnValues);

    /**
     * The state of the translation, holding the values of the query's parameters.
     */
    SqlTranslatorState getState();

    /**
     * Writes the rows to the target's store in the given sync mode.
     */
    void write(Dataset<Row> rows, LoadTarget.SyncMode syncMode);

    /**
     * The number of rows in the target after the write.
     */
    long getTargetRowCount();

    /**
     * The converter of the target into its metastore table, with the columns written.
     */
    MetaStoreObjectGenerator getMetastoreObjectConverter(JobContext jobContext, List<ColumnProperties> targetSchema);
}
