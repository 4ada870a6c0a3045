/*
 * Holds one table reference from a parsed query: its table identifier, alias and the set of input
 * column names, plus a map for renamed columns.
 */
package io.milerix.awb.sqlimport.structure;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class Source {
  public final TableIdentifier tableIdentifier;
  public final String alias;
  public final Set<String> columnNames;
  public final Map<String, String> renamedColumns;

  public Source(TableIdentifier tableIdentifier, String alias, Set<String> columnNames) {
    this.tableIdentifier = tableIdentifier;
    this.alias = alias;
    this.columnNames = columnNames;
    // Starts as an empty mutable map; final fixes only the reference, so entries can still be
    // added after construction.
    this.renamedColumns = Maps.newHashMap();
  }

  public Set<String> getInputColumns() {
    return this.columnNames;
  }

  @Override
  public String toString() {
    return "Source{" +
        "db='" + tableIdentifier.schemaName + '\'' +
        ", table='" + tableIdentifier.tableName + '\'' +
        ", alias='" + alias + '\'' +
        '}';
  }
}
