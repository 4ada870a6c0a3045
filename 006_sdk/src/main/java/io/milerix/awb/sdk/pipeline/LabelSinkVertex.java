/*
 * Sink vertex that exposes a schema name, table name and HDFS location.
 */
package io.milerix.awb.sdk.pipeline;

public interface LabelSinkVertex extends SinkVertex {

    String getSchemaName();

    String getTableName();

    String getHdfsLocation();

}
