package io.milerix.awb.sqlimport.structure;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Schema and table name of a table named in the imported SQL. Equality ignores case, because the
 * parser hands names in upper case while the mappings hold them in lower case; the schema may be
 * null for a one-part name.
 */
public class TableIdentifier {
  public final String schemaName;
  public final String tableName;

  public TableIdentifier(String schemaName, String tableName) {
    this.schemaName = schemaName;
    this.tableName = tableName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * Tells whether the pipeline parameter appears in the schema or table name.
   */
  public boolean contains(String parameter) {
    // False for a null parameter and for null parts, since StringUtils.contains is null-safe.
    return StringUtils.contains(schemaName, parameter) || StringUtils.contains(tableName, parameter);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TableIdentifier)) {
      return false;
    }
    TableIdentifier that = (TableIdentifier) o;
    // Two null schemas count as equal, so a one-part name matches only another one-part name.
    return StringUtils.equalsIgnoreCase(schemaName, that.schemaName)
        && StringUtils.equalsIgnoreCase(tableName, that.tableName);
  }

  @Override
  public int hashCode() {
    // Lower-cases both parts so names that are equal ignoring case hash alike, as HashMap lookups
    // need. A null part hashes as null.
    return Objects.hash(StringUtils.lowerCase(schemaName), StringUtils.lowerCase(tableName));
  }

  @Override
  public String toString() {
    // ("sales", "orders") prints sales.orders; (null, "orders") prints orders.
    return (schemaName == null) ? tableName : schemaName + "." + tableName;
  }
}
