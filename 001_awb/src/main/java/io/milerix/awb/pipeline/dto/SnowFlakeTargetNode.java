/*
 * Represents a pipeline load target whose JSON-bound settings are checked and turned into a
 * java.util.Properties of connection options for a Snowflake load. The node's resolveReferences
 * calls the nested Properties.resolveReferences, which checks the required fields and then has
 * SnowFlakeDataConnection fill its connectionProperties map. That step copies database and schema
 * from the enclosing Properties, derives a staging table name when none is given, and decrypts the
 * password. It then maps the configured natural-key names onto the node's output entities.
 * getStagingTableName and getSnowFlakeConnectionProp read that resolved map, so they return null
 * or an empty map until resolveReferences has run.
 */
package io.milerix.awb.pipeline.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.pipeline.errors.Severity;
import io.milerix.awb.pipeline.errors.Validator;
import io.milerix.awb.sdk.pipeline.Vertex;
import io.milerix.platform.common.encryption.EncryptionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives fixed answers to several LoadTarget hooks: not injected, no reference vertex, no audit
 * columns, not intermediate, and always an interactive cut point.
 */
public class SnowFlakeTargetNode extends LoadTarget {
  private static final Logger LOGGER = LoggerFactory.getLogger(SnowFlakeTargetNode.class);

  /**
   * Keys of the resolved connection map that getSnowFlakeConnectionProp returns; each is set by
   * SnowFlakeDataConnection.resolveReferences, and empty string stands for a missing value.
   */
  public static final String SF_URL_KEY = "sfURL";
  public static final String SF_ACCOUNT_KEY = "sfAccount";
  public static final String SF_USER_KEY = "sfUser";
  public static final String SF_PASSWORD_KEY = "sfPassword";
  public static final String SF_WAREHOUSE_KEY = "sfWarehouse";
  public static final String SF_STAGING_TABLE_KEY = "sfStagingTable";
  public static final String SF_JDBC_EXTRA_PARAMS = "sfJdbcExtraParams";
  public static final String SF_DATABASE_KEY = "sfDatabase";
  public static final String SF_SCHEMA_KEY = "sfSchema";

  public final String STORAGE_FORMAT ="net.snowflake.spark.snowflake";
  public final String JDBC_DRIVER_CLASS="net.snowflake.client.jdbc.SnowflakeDriver";
  /**
   * Most node getters go through this object and its nested connection, so both must be bound
   * before those getters are called.
   */
  private Properties properties;

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties properties){
    this.properties=properties;
  }

  /**
   * Holds the data_connection_properties block; the JSON-bound fields keep the raw values, and
   * connectionProperties holds the resolved copy.
   */
  public static class SnowFlakeDataConnection {

    public static final String URL_KEY = "url";
    public static final String ACCOUNT_KEY = "account";
    public static final String USER_KEY = "user_name";
    public static final String PASSWORD_KEY = "password";
    public static final String WAREHOUSE_KEY = "warehouse";
    public static final String STAGING_TABLE_KEY="sfStagingTable";
    public static final String JDBC_EXTRA_PARAMS ="additional_params";

    /**
     * Ignored by JSON; filled only by resolveReferences or replaced whole through
     * Properties.setConnectionProperties, and after resolution it holds the decrypted password.
     */
    @JsonIgnore
    private java.util.Properties connectionProperties = new java.util.Properties();

    @JsonProperty(SnowFlakeDataConnection.URL_KEY)
    private String url;
    @JsonProperty(SnowFlakeDataConnection.ACCOUNT_KEY)
    private String account;
    @JsonProperty(SnowFlakeDataConnection.USER_KEY)
    private String userName;
    @JsonProperty(SnowFlakeDataConnection.PASSWORD_KEY)
    private String password;
    @JsonProperty(SnowFlakeDataConnection.WAREHOUSE_KEY)
    private String warehouse;
    @JsonProperty(SnowFlakeDataConnection.STAGING_TABLE_KEY)
    private String StagingTableName;
    @JsonProperty(SnowFlakeDataConnection.JDBC_EXTRA_PARAMS)
    private String jdbcparams;

    public String getUrl() {
      return url;
    }

    public String getAccount() {
      return account;
    }

    public String getUserName() {
      return userName;
    }

    public String getPassword() {
      return password;
    }

    public String getWarehouse() {
      return warehouse;
    }

    /**
     * Reads the resolved map, not the StagingTableName field, so it returns null before
     * resolveReferences and afterwards either the configured name or the derived default.
     */
    public String getStagingTableName() {
      return connectionProperties.getProperty(SF_STAGING_TABLE_KEY);
    }

    public String getJdbcparams() {
      return jdbcparams;
    }

    public void setJdbcparams(String jdbcparams) {
      this.jdbcparams = jdbcparams;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public void setAccount(String account) {
      this.account = account;
    }

    public void setUserName(String userName) {
      this.userName = userName;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public void setWarehouse(String warehouse) {
      this.warehouse = warehouse;
    }

    /**
     * Writes only the raw field; the getter sees the new name only after the next
     * resolveReferences.
     */
    public void setStagingTableName(String stagingTableName) {
      StagingTableName = stagingTableName;
    }

    /**
     * Dereferences properties without a null check, so callers must pass the enclosing Properties,
     * as Properties.resolveReferences does with this.
     */
    public void resolveReferences(Validator validator, Properties properties) {

      // Every null field is stored as an empty string, since java.util.Properties rejects null
      // values; the checkNotNull calls below therefore test the fields themselves.
      connectionProperties.setProperty(SF_URL_KEY, this.url != null ? this.url : "");
      connectionProperties.setProperty(SF_ACCOUNT_KEY, this.account != null ? this.account : "");
      connectionProperties.setProperty(SF_USER_KEY, this.userName != null ? this.userName : "");
      connectionProperties.setProperty(SF_PASSWORD_KEY, this.password != null ? this.password : "");
      connectionProperties.setProperty(SF_WAREHOUSE_KEY, this.warehouse != null ? this.warehouse : "");
      connectionProperties.setProperty(SF_JDBC_EXTRA_PARAMS, this.jdbcparams != null ? this.jdbcparams : "");
      // When no staging name is configured the default is the upper-cased target table name plus
      // "_STAGING_TEMP", e.g. table "orders" gives "ORDERS_STAGING_TEMP". Without a table_name,
      // which the caller records as a validation error, there is no default.
      connectionProperties.setProperty(SF_STAGING_TABLE_KEY,this.StagingTableName ==null ? (properties.tableName != null ? properties.getTableName().concat("_STAGING_TEMP") : "") :this.StagingTableName);
      // Database and schema come through getters that upper-case them, so "sales" is stored as
      // "SALES" and a missing value as "".
      connectionProperties.setProperty(SF_DATABASE_KEY, properties.getDatabaseName() !=null ? properties.getDatabaseName() : "");
      connectionProperties.setProperty(SF_SCHEMA_KEY, properties.getSchemaName() !=null ? properties.getSchemaName() : "");
      // The check only records a LOW-severity problem; resolution goes on, and a missing password
      // stays stored as "".
      validator.checkNotNull(this.password, PASSWORD_KEY, Severity.LOW);
      if (this.password != null) {
        // Overwrites the encrypted value stored just above; a repeat call re-reads the encrypted
        // field first, so the value is not decrypted twice.
        String decryptedPassword = EncryptionUtil.decryptPassword(connectionProperties.getProperty(SF_PASSWORD_KEY));
        connectionProperties.setProperty(SF_PASSWORD_KEY, decryptedPassword);
      }

      validator.checkNotNull(this.account, ACCOUNT_KEY, Severity.LOW);
      validator.checkNotNull(this.url, URL_KEY, Severity.LOW);
      validator.checkNotNull(this.warehouse, WAREHOUSE_KEY, Severity.LOW);
      validator.checkNotNull(this.userName, USER_KEY, Severity.LOW);
    }
  }

  /**
   * JSON-bound target settings; the table, schema and database getters return upper-cased names.
   */
  public static class Properties {
    private static final String BUILD_MODE = "build_mode";
    private static final String TABLE_NAME = "table_name";
    private static final String NATURAL_KEY = "natural_key";
    private static final String SCHEMA_NAME = "schema_name";
    private static final String DATABASE_NAME = "database_name";
    private static final String DATA_CONNECTION_PROPERTIES = "data_connection_properties";

    @JsonProperty(DATA_CONNECTION_PROPERTIES)
    private SnowFlakeDataConnection snowFlakeDataConnection;
    @JsonProperty(BUILD_MODE)
    private SyncMode buildMode;
    @JsonProperty(TABLE_NAME)
    private String tableName;
    @JsonProperty(NATURAL_KEY)
    private List<String> naturalKeyProp;
    @JsonProperty(SCHEMA_NAME)
    private String schemaname;
    @JsonProperty(DATABASE_NAME)
    private String databasename;

    /**
     * Rebuilt by resolveReferences from naturalKeyProp and holds only the columns that resolved
     * and are not excluded.
     */
    @JsonIgnore
    private List<Entity> naturalKeyColumns;
    /**
     * Column name to data type name; set from outside and read by getValidateDataTypes, which
     * fails with NullPointerException if it was never set.
     */
    @JsonIgnore
    private Map<String, String> columnMap;

    public String getSchemaName() {
      return schemaname == null ? null : schemaname.toUpperCase();
    }

    public void setSchemaName(String schemaname) {
      this.schemaname = schemaname;
    }

    public String getDatabaseName() {
      return databasename == null ? null : databasename.toUpperCase();
    }

    public void setDatabaseName(String databasename) {
      this.databasename = databasename;
    }

    public List<Entity> getNaturalKeyColumns() {
      return naturalKeyColumns;
    }

    public void setNaturalKeyColumns(List<Entity> naturalKeyColumns) {
      this.naturalKeyColumns = naturalKeyColumns;
    }

    /**
     * Needs snowFlakeDataConnection to be bound; otherwise the assignment throws
     * NullPointerException.
     */
    public void setConnectionProperties(java.util.Properties connectionProperties) {
      this.snowFlakeDataConnection.connectionProperties = connectionProperties;
    }

    public SyncMode getBuildMode() {
      return buildMode;
    }

    public void setBuildMode(SyncMode buildMode) {
      this.buildMode = buildMode;
    }

    public void setNaturalKeyColProp(List<String> naturalKeyProp) {
      this.naturalKeyProp = naturalKeyProp;
    }

    public String getTableName() {
      // Unlike the schema and database getters this has no null guard, so a missing table_name
      // throws NullPointerException; the connection code tests the raw field before calling it.
      return tableName.toUpperCase();
    }

    public void setTableName(String tableName) {
      this.tableName = tableName;
    }

    public Map<String, String> getColumnMap() {
      return columnMap;
    }

    public void setColumnMap(Map<String, String> columnMap) {
      this.columnMap = columnMap;
    }

    /**
     * Callers pass a lower-cased name; a null result means no output entity of that name.
     */
    public Entity resolveOutputEntityByName(SnowFlakeTargetNode node, String name) {
      return node.getOutputEntityByInputEntityName(name);
    }

    /**
     * Never returns false: it gathers every column whose type is exactly array, struct or map,
     * ignoring case, and then throws one Exception. "ARRAY" matches but "array<string>" does not.
     */
    public Boolean getValidateDataTypes() throws Exception {
      String[] unSupportedColumns = {"array","struct","map"};
      HashMap<String,String> columnsUnSupported=Maps.newHashMap();
      for (Map.Entry<String,String> entry: columnMap.entrySet()){
        String val=entry.getValue().toLowerCase();
        if (Arrays.stream(unSupportedColumns).anyMatch(columnType -> columnType.equalsIgnoreCase(entry.getValue().toLowerCase()))){
          columnsUnSupported.put(entry.getKey(),val);
          LOGGER.debug("Unsupported column: {}, datatype: {}",entry.getKey(),val);
        }
      }
      // The message names no column; the offending names and types appear only in the debug log
      // above.
      if (columnsUnSupported.size()>0){
        throw new Exception("Some data types are not supported. Please check target.");
      }
      return true;
    }

    /**
     * The severity argument applies only to the per-column natural-key checks; the other checks
     * use LOW or the validator's default.
     */
    public void resolveReferences(Validator validator, SnowFlakeTargetNode node, Severity severity) {
      // The message embeds the list of all SyncMode constants, so a missing build_mode error shows
      // the valid choices.
      validator.checkNotNull(buildMode, String.format("Available build options are %s . Build mode", Arrays.asList(SyncMode.values())));
      validator.checkNotNull(tableName, TABLE_NAME, Severity.LOW);
      validator.checkNotNull(databasename, DATABASE_NAME, Severity.LOW);
      validator.checkNotNull(schemaname, SCHEMA_NAME, Severity.LOW);
      validator.checkNotNull(snowFlakeDataConnection, DATA_CONNECTION_PROPERTIES, Severity.LOW);

      // Runs inside checkingField/fieldChecked so its errors are reported under
      // data_connection_properties; passing this lets the connection derive the staging default
      // and copy the database and schema.
      if (snowFlakeDataConnection != null) {
        validator.checkingField(DATA_CONNECTION_PROPERTIES);
        snowFlakeDataConnection.resolveReferences(validator, this);
        validator.fieldChecked();
      }

      // checkState returns whether the condition held. The list is recreated on each call, so
      // repeat resolutions do not pile up entries.
      if (validator.checkState(naturalKeyProp != null && naturalKeyProp.size() > 0, NATURAL_KEY, "No natural keys found!")) {
        this.naturalKeyColumns = Lists.newArrayListWithCapacity(naturalKeyProp.size());
        validator.checkingField(NATURAL_KEY);
        for(int i = 0; i < this.naturalKeyProp.size(); ++i) {
          String columnName = this.naturalKeyProp.get(i);
          // Lookup uses the lower-cased name, e.g. "OrderId" is looked up as "orderid".
          Entity c = this.resolveOutputEntityByName(node, columnName.toLowerCase());
          // A column that is missing or excluded is reported and skipped, so naturalKeyColumns can
          // be shorter than natural_key.
          if (validator.checkState(c != null && !c.shouldExclude(), NATURAL_KEY, String.format(
                          "Natural key column %s not found or excluded!", columnName), severity)) {
            this.naturalKeyColumns.add(c);
          }
        }
      }

    }

  }

  /**
   * Validation only checks column data types, so setColumnMap must have been called first.
   */
  public void validate()throws Exception{
    validateColumnDatatypes();
  }

  public void validateColumnDatatypes() throws Exception {
    getProperties().getValidateDataTypes();
  }

  @Override public String getSchemaName() {
    return this.properties.getSchemaName();
  }

  @Override public String getTableName() {
    return this.properties.getTableName();
  }

  @Override public boolean isInjected() {
    return false;
  }

  @Override public Vertex getReference() {
    return null;
  }

  /**
   * The sync mode is the build_mode field; setSyncMode writes the same field.
   */
  @Override public SyncMode getSyncMode() {
    return properties.buildMode;
  }

  public void setSyncMode(SyncMode syncMode) {
    this.properties.buildMode = syncMode;
  }

  @Override public boolean addAuditColumns() {
    return false;
  }

  /**
   * Ignores jobContext and uses the job-wide configuration's row-count setting.
   */
  @Override
  public boolean updateRowCount(JobContext jobContext) {
    return JobConf.getInstance().validateRowcount();
  }

  public String getURL(){
    return this.properties.snowFlakeDataConnection.getUrl();
  }

  /**
   * Returns the live map itself; it is empty until resolveReferences has filled it.
   */
  public java.util.Properties getSnowFlakeConnectionProp(){
    return this.properties.snowFlakeDataConnection.connectionProperties;
  }

  @Override
  public boolean isIntermediate() {
    return false;
  }

  public String getDatabaseName() {
    return this.properties.getDatabaseName();
  }
  public String getStagingTableName() {
    return this.properties.snowFlakeDataConnection.getStagingTableName();
  }

  public List<Entity> getNaturalKeyColumns() {
    return this.properties.getNaturalKeyColumns();
  }

  public Map<String, String> getColumnMap() {
    return getProperties().getColumnMap();
  }

  public void setColumnMap(Map<String, String> columnMap) {
    getProperties().setColumnMap(columnMap);
  }
  /**
   * Errors from the whole properties tree are reported under "properties", with LOW severity for
   * natural-key problems.
   */
  @Override
  public void resolveReferences(Validator validator, JobContext jobContext) {
    validator.checkingField("properties");
    this.properties.resolveReferences(validator, this, Severity.LOW);
    validator.fieldChecked();
  }

  /**
   * Parents are not consulted; every non-excluded output entity is appended without clearing the
   * list first, so a second call adds duplicates.
   */
  @Override protected void setEntitiesUsedFromParent(List<PipelineNode> parents)
  {
    outputEntities.stream().filter(e -> !e.shouldExclude())
            .forEach(c -> outputEntitiesUsed.add(c));
    LOGGER.debug("Node Id {}, Columns Used {}", getId(), this.outputEntitiesUsed);
  }

  @Override protected Entity getPropertyEntityById(String id) {
    return null;
  }
  @Override
  public boolean isInteractiveCutPoint() {
    return true;
  }

  /**
   * Compares case-sensitively against the upper-cased names, so callers must pass upper case:
   * "sales" does not match a stored "SALES". Null arguments throw NullPointerException.
   */
  @Override
  public boolean compareEndNode(String databaseName, String schemaName, String tableName) {
    if (schemaName.equals(getSchemaName()) && tableName.equals(getTableName()) && databaseName.equals(getDatabaseName())){
      return true;
    }
    return false;
  }
}
