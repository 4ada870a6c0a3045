/*
 * Turns a JDBC result set into graph rows, each a map from column id to string value, and keeps an
 * optional tree string beside them. Each result column, with the table name removed, is resolved
 * against the viewing node's input entities to get its id. Columns of SQL type NULL are flagged on
 * the node and set hasVoidColumns, which getExecutionErrors in the base class later turns into an
 * error.
 */
package io.milerix.awb.executor.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.pipeline.dto.Column;
import io.milerix.awb.sdk.pipeline.LabelSinkVertex;
import io.milerix.awb.utils.config.AwbUtil;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

public class ExecutionGraphResult extends ExecutionResult {
    /**
     * Rows accumulate across calls to populateGraphData, and the getter returns this live list.
     */
    private List<Map<String, String>> graph_data = Lists.newArrayList();
    private String treeData;

    public ExecutionGraphResult(LabelSinkVertex sink) {
        super(sink);
    }

    public void populateGraphData(ResultSet graphData) throws SQLException {
        // Maps each column position to the id of its column, used as the key of each stored row.
        Map<Integer, String> positionToIdMap = Maps.newLinkedHashMap();
        ResultSetMetaData metaData = graphData.getMetaData();


        int nColumns = metaData.getColumnCount();

        for (int i = 1; i <= nColumns; i++) {

            // Strips this.tableName, the lower-cased sink id, from the column name so that it
            // matches the input entity's name.
            String name = AwbUtil.removeTableNameFromColumnName(this.tableName, metaData.getColumnName(i));
            // The looked-up column supplies the id under which this position's values are stored.
            Column column = (Column) this.viewingNode.getInputEntityByName(name);
            positionToIdMap.put(i, column.getId());

            int sqlType = metaData.getColumnType(i);
            if (sqlType == Types.NULL) {
                // JDBC columns are 1-based but the warning takes a 0-based index, so column 1 maps
                // to entity 0.
                this.viewingNode.setVoidEntityWarning(i - 1);
                this.hasVoidColumns = true;
            }
        }

        while (graphData.next()) {
            Map<String, String> data = Maps.newHashMap();
            for (Map.Entry<Integer, String> entry : positionToIdMap.entrySet()) {
                int i = entry.getKey();

                String value;
                // Binary values are not rendered: a non-null BLOB or BINARY value becomes the
                // placeholder text, and an SQL NULL stays null.
                switch (metaData.getColumnType(i)) {
                    case Types.BLOB:
                    case Types.BINARY:
                        value = graphData.getObject(i) == null ? null : "<binary>";
                        break;
                    case Types.CLOB:
                        Clob clob = graphData.getClob(i);
                        // Clob positions start at 1, so this reads the whole value; the long
                        // length is cast to int.
                        value = clob == null ? null : clob.getSubString(1, (int) clob.length());
                        break;
                    default:
                        value = graphData.getString(i);
                        break;
                }
                data.put(entry.getValue(), value);
            }
            this.graph_data.add(data);
        }
    }

    public List<Map<String, String>> getGraphData() {
        return graph_data;
    }

    public void setTreeData(String treeData) {
        this.treeData = treeData;
    }

    public String getTreeData() {
        return treeData;
    }
}
