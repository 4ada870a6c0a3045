/*
 * Declares, on top of SchemaHandler, a boolean table check and two ways to get TableColumn lists:
 * from a catalog table, with a flag for quoting every column name, or from a data object.
 */
package io.milerix.awb.schema;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.sdk.schema.SchemaHandler;
import io.milerix.awb.utils.column.TableColumn;

import java.util.List;

public interface BaseSchemaHandler extends SchemaHandler {

    boolean checkTable(final JobContext jobContext, final String catalog, final String tableName);

    List<TableColumn> getTableSchema(final JobContext jobContext, final String catalog, final String tableName,final boolean quoteAllColumnNames);
    List<TableColumn> getObjectSchema(final Object data);
}
