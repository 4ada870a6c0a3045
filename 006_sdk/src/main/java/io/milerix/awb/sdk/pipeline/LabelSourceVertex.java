/*
 * Source vertex that exposes a schema name and a table name.
 */
package io.milerix.awb.sdk.pipeline;

public interface LabelSourceVertex extends SourceVertex {
    String getSchemaName();

    String getTableName();
}
