package io.milerix.awb.exec.spark.translator;

import io.milerix.awb.pipeline.dto.LoadTarget;
import io.milerix.awb.sdk.translator.LoadTargetTranslator;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * The translator of a load target on Spark, which the load-target task hands its rows to.
 */
public interface SparkLoadTargetTranslator extends LoadTargetTranslator {

    /**
     * The query of the rows to write.
     */
    String getSelectQuery();

    /**
     * Writes the rows to the target's store in the given sync mode.
     */
    void write(Dataset<Row> rows, LoadTarget.SyncMode syncMode);

    /**
     * The number of rows in the target after the write.
     */
    long getTargetRowCount();
}
