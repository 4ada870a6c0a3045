package io.milerix.awb.exec.spark.schema;

import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exec.spark.session.DFSparkSession;
import io.milerix.awb.schema.BaseSchemaHandler;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Table existence and columns from the Spark catalog.
 */
public class SparkSchemaHandler implements BaseSchemaHandler {

    @Override
    public boolean checkTable(JobContext jobContext, String schemaName, String tableName) {
        return DFSparkSession.getInstance(jobContext).getSpark().catalog().tableExists(schemaName, tableName);
    }

    /**
     * The columns of the table in its order, none when there is no such table; the hidden
     * columns (ZIW_SEC_P) only when asked for, as the callers' flag names them.
     */
    @Override
    public List<TableColumn> getTableSchema(JobContext jobContext, String schemaName, String tableName, boolean withHiddenColumns) {
        // A missing table gives an empty mutable list, not an exception.
        if (!checkTable(jobContext, schemaName, tableName)) {
            return Lists.newArrayList();
        }
        StructType schema = DFSparkSession.getInstance(jobContext).getSpark()
                .table(String.format("`%s`.`%s`", schemaName, tableName)).schema();
        // With withHiddenColumns false, hidden columns such as ZIW_SEC_P are dropped; the order of
        // the rest is kept.
        return getColumns(schema).stream()
                .filter(column -> withHiddenColumns || !AwbUtil.isHiddenColumn(column.getName()))
                .collect(Collectors.toList());
    }

    /**
     * The columns of a Dataset.
     */
    @Override
    public List<TableColumn> getObjectSchema(Object data) {
        return getColumns(((Dataset<?>) data).schema());
    }

    private static List<TableColumn> getColumns(StructType schema) {
        // Types are catalog strings, e.g. "int", "array<string>", "decimal(10,2)".
        return Arrays.stream(schema.fields())
                .map(field -> new TableColumn(field.name(), field.dataType().catalogString()))
                .collect(Collectors.toList());
    }

    /**
     * The columns as the metadata store keeps them, with the JDBC type of each.
     */
    public static List<ColumnProperties> getColumnProperties(StructType schema) {
        return Arrays.stream(schema.fields())
                .map(field -> new ColumnProperties(field.name(), field.dataType().catalogString(), getSqlType(field), null, null, null))
                .collect(Collectors.toList());
    }

    private static Integer getSqlType(StructField field) {
        scala.Option<org.apache.spark.sql.jdbc.JdbcType> jdbcType = JdbcUtils.getCommonJDBCType(field.dataType());
        // A java.sql.Types code, e.g. Types.INTEGER (4) for IntegerType. null where Spark has no
        // common JDBC type, as for a struct or map.
        return jdbcType.isDefined() ? jdbcType.get().jdbcNullType() : null;
    }
}
