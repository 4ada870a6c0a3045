package io.milerix.awb.exec.hive.schema;

import com.google.common.collect.Lists;

import io.milerix.awb.context.JobContext;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exec.hive.session.HiveSession;
import io.milerix.awb.schema.BaseSchemaHandler;
import io.milerix.awb.utils.column.TableColumn;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.impl.dto.tables.columns.ColumnProperties;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Table existence and columns from HiveServer2: the tables of its JDBC metadata, and the columns
 * of a query's result.
 */
public class HiveSchemaHandler implements BaseSchemaHandler {

    @Override
    public boolean checkTable(JobContext jobContext, String schemaName, String tableName) {
        AtomicBoolean found = new AtomicBoolean();
        // The lambda cannot assign a local variable, so the result is carried out in an
        // AtomicBoolean.
        new HiveSession(jobContext).run(connection -> {
            // A null catalog does not narrow the search, and a null type list matches every table
            // type, views included.
            try (ResultSet tables = connection.getMetaData().getTables(null, schemaName, tableName, null)) {
                while (tables.next()) {
                    // The name is a pattern, in which _ stands for any character.
                    if (tableName.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                        found.set(true);
                    }
                }
            }
        });
        return found.get();
    }

    /**
     * The columns of the table in its order (partition columns last), none when there is no such
     * table; the hidden columns (ZIW_SEC_P) only when asked for.
     */
    @Override
    public List<TableColumn> getTableSchema(JobContext jobContext, String schemaName, String tableName, boolean withHiddenColumns) {
        // Checked first so that a missing table gives an empty list instead of a failing query.
        if (!checkTable(jobContext, schemaName, tableName)) {
            return Lists.newArrayList();
        }
        List<TableColumn> columns = Lists.newArrayList();
        // LIMIT 0 reads no rows; only the result's metadata is used.
        new HiveSession(jobContext).executeQuery(String.format("SELECT * FROM `%s`.`%s` LIMIT 0", schemaName, tableName),
                rows -> columns.addAll(getObjectSchema(rows.getMetaData())));
        return columns.stream()
                .filter(column -> withHiddenColumns || !AwbUtil.isHiddenColumn(column.getName()))
                .collect(Collectors.toList());
    }

    /**
     * The columns of a result (its ResultSetMetaData).
     */
    @Override
    public List<TableColumn> getObjectSchema(Object data) {
        ResultSetMetaData metaData = (ResultSetMetaData) data;
        try {
            List<TableColumn> columns = Lists.newArrayList();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // JDBC columns count from 1. The label is the column's alias, which is the name
                // the query gives it.
                columns.add(new TableColumn(metaData.getColumnLabel(i), getTypeName(metaData, i)));
            }
            return columns;
        } catch (SQLException e) {
            throw new IWRunTimeException("{TASK_EXECUTION_ERROR}", e);
        }
    }

    /**
     * The columns of a result as the metadata store keeps them, with the JDBC type of each.
     */
    public static List<ColumnProperties> getColumnProperties(ResultSetMetaData metaData) throws SQLException {
        List<ColumnProperties> columns = Lists.newArrayList();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columns.add(new ColumnProperties(metaData.getColumnLabel(i), getTypeName(metaData, i), metaData.getColumnType(i), null, null, null));
        }
        return columns;
    }

    /**
     * The Hive type of a result column, with the precision and scale of a decimal and the length
     * of a char or varchar.
     */
    public static String getTypeName(ResultSetMetaData metaData, int column) throws SQLException {
        // Lower-cased so that the cases match whatever case the driver reports.
        String type = metaData.getColumnTypeName(column).toLowerCase();
        switch (type) {
            case "decimal":
                // For example, precision 10 and scale 2 give "decimal(10,2)".
                return String.format("decimal(%d,%d)", metaData.getPrecision(column), metaData.getScale(column));
            case "char":
            case "varchar":
                // For char and varchar the precision holds the length, so varchar of 255 gives
                // "varchar(255)".
                return String.format("%s(%d)", type, metaData.getPrecision(column));
            default:
                return type;
        }
    }
}
