/*
 * Builds, once per process, the MetaDataService and one DAO per metadata collection, all sharing
 * that one service, and serves the DAOs through static getters. getInstance loads the service
 * class by reflection and caches the factory in a static field under the class lock. The static
 * getters dereference that field directly, so getInstance must have succeeded before any getter is
 * called, or they throw NullPointerException. Several DAOs share the PipelineRecordsDAO type and
 * differ only by their collection name.
 */
package io.milerix.metadata.repo.impl;

import io.milerix.awb.metadata.AwbMetastoreConstants;
import io.milerix.metadata.MetaDataService;
import io.milerix.metadata.api.dao.metrics.TableMetricsDAO;
import io.milerix.metadata.api.dao.sources.SourceDAO;
import io.milerix.metadata.api.dao.tables.TableDAO;
import io.milerix.metadata.api.metaAPI.MetaDataTableName;
import io.milerix.metadata.exception.MetadataAccessException;
import io.milerix.metadata.impl.dto.metrics.TableMetrics;
import io.milerix.metadata.impl.dto.sources.SourceEntity;
import io.milerix.metadata.impl.dto.tables.PipelineTableEntity;

import java.util.Properties;

/**
 * Access to the metadata. The first getInstance call of a process creates the MetaDataService
 * named by metadata_service_implementation_class with its (Properties) constructor, given the
 * same properties, and the DAOs over it; later calls return that instance, whatever their
 * properties. The static getters hand out its DAOs.
 */
public class MetadataAccessFactory {

    public static final String METADATA_SERVICE_IMPLEMENTATION_CLASS_KEY = "metadata_service_implementation_class";

    /**
     * Set by the first successful getInstance and never reset; a failed creation leaves it null,
     * so the next call tries again.
     */
    private static MetadataAccessFactory instance;

    private final MetaDataService metaDataService;
    /**
     * Held as concrete classes; the getters hand table, source and tableMetrics out through their
     * DAO interfaces.
     */
    private final TableRepository table;
    private final SourceRepository source;
    private final TableMetricsRepository tableMetrics;
    private final JobDAO job;
    private final JobSummaryDAO jobSummary;
    private final ControlTableDAO controlTable;
    private final PipelinePropertiesDAO pipelineProperties;
    private final PipelineDAO pipeline;
    private final AnalyticsModelDAO analyticsModel;
    private final DomainDAO domain;
    private final NotificationDAO notification;
    private final PendingCDCDAO pendingCDC;
    private final ProvisioningConfigDAO provisioningConfig;
    private final RunDetailsDAO runDetails;
    /**
     * The PipelineRecordsDAO fields differ only in collection; for each one, remove deletes the
     * records with a given pipelineId.
     */
    private final PipelineRecordsDAO pipelineVersions;
    private final PipelineRecordsDAO pipelineAuditLog;
    private final PipelineRecordsDAO pipelineVersionAuditLog;
    private final PipelineRecordsDAO pipelineLock;
    private final PipelineRecordsDAO pipelineVersionLock;
    private final PipelineRecordsDAO metricsTablePipelineLoad;
    private final PipelineRecordsDAO entityConfigs;
    private final PipelineRecordsDAO accessLog;

    /**
     * Every DAO receives this same service. Collection names come from lowercased
     * MetaDataTableName values, from AwbMetastoreConstants, or from literals.
     */
    private MetadataAccessFactory(MetaDataService metaDataService) {
        this.metaDataService = metaDataService;
        table = new TableRepository(metaDataService, collection(MetaDataTableName.TABLES));
        source = new SourceRepository(metaDataService, "sources");
        tableMetrics = new TableMetricsRepository(metaDataService, AwbMetastoreConstants.COLLECTION_TARGET_METRICS);
        job = new JobDAO(metaDataService, collection(MetaDataTableName.JOBS));
        jobSummary = new JobSummaryDAO(metaDataService, "job_summary");
        controlTable = new ControlTableDAO(metaDataService, collection(MetaDataTableName.CONTROL_TABLE));
        pipelineProperties = new PipelinePropertiesDAO(metaDataService, "pipeline_properties");
        pipeline = new PipelineDAO(metaDataService, AwbMetastoreConstants.COLLECTION_PIPELINES);
        analyticsModel = new AnalyticsModelDAO(metaDataService, AwbMetastoreConstants.COLLECTION_ANALYTICS_MODELS);
        domain = new DomainDAO(metaDataService, AwbMetastoreConstants.COLLECTION_DOMAINS);
        notification = new NotificationDAO(metaDataService, "notifications");
        pendingCDC = new PendingCDCDAO(metaDataService, "pending_cdc");
        provisioningConfig = new ProvisioningConfigDAO(metaDataService, "provisioning_config");
        runDetails = new RunDetailsDAO(metaDataService, collection(MetaDataTableName.DATABRICKS_RUN_DETAILS));
        pipelineVersions = new PipelineRecordsDAO(metaDataService, "pipeline_versions");
        pipelineAuditLog = new PipelineRecordsDAO(metaDataService, "pipeline_audit_log");
        pipelineVersionAuditLog = new PipelineRecordsDAO(metaDataService, "pipeline_version_audit_log");
        pipelineLock = new PipelineRecordsDAO(metaDataService, "pipeline_lock");
        pipelineVersionLock = new PipelineRecordsDAO(metaDataService, "pipeline_version_lock");
        // Same collection as tableMetrics: one DAO saves metrics into COLLECTION_TARGET_METRICS,
        // this one removes records from it by pipelineId.
        metricsTablePipelineLoad = new PipelineRecordsDAO(metaDataService, AwbMetastoreConstants.COLLECTION_TARGET_METRICS);
        entityConfigs = new PipelineRecordsDAO(metaDataService, AwbMetastoreConstants.COLLECTION_ENTITY_CONFIG);
        accessLog = new PipelineRecordsDAO(metaDataService, "access_log");
    }

    /**
     * Synchronized so that concurrent first calls create one service. The properties are used only
     * on the call that creates the instance; later calls ignore them.
     */
    public static synchronized MetadataAccessFactory getInstance(Properties properties) {
        if (instance == null) {
            // With the key absent this is null; Class.forName then throws NullPointerException,
            // which is not a ReflectiveOperationException and passes out unwrapped.
            String implementationClass = properties.getProperty(METADATA_SERVICE_IMPLEMENTATION_CLASS_KEY);
            try {
                // Needs a public constructor taking Properties. A missing class or constructor, or
                // a constructor that throws (InvocationTargetException), lands in the catch; a
                // class that is not a MetaDataService fails the cast instead.
                MetaDataService metaDataService = (MetaDataService) Class.forName(implementationClass)
                        .getConstructor(Properties.class).newInstance(properties);
                instance = new MetadataAccessFactory(metaDataService);
            } catch (ReflectiveOperationException e) {
                // Wraps the reflective failure with the class name; instance stays null, so a
                // later call retries creation.
                throw new MetadataAccessException("Unable to create the metadata service " + implementationClass, e);
            }
        }
        return instance;
    }

    /**
     * The collection the sync helpers name by toString().toLowerCase().
     */
    private static String collection(MetaDataTableName tableName) {
        // When toString returns the constant's name, JOBS gives "jobs"; toLowerCase uses the
        // default locale.
        return tableName.toString().toLowerCase();
    }

    /**
     * An instance method, unlike the static DAO getters, so callers reach the shared service
     * through getInstance.
     */
    public MetaDataService getMetaDataService() {
        return metaDataService;
    }

    /**
     * Called before a successful getInstance, this and the following getters throw
     * NullPointerException.
     */
    public static TableDAO<PipelineTableEntity> getTable() {
        return instance.table;
    }

    public static SourceDAO<SourceEntity> getSource() {
        return instance.source;
    }

    public static TableMetricsDAO<TableMetrics> getTableMetrics() {
        return instance.tableMetrics;
    }

    /**
     * JobDAO and the DAOs below are returned as their concrete types, with all their public
     * methods.
     */
    public static JobDAO getJob() {
        return instance.job;
    }

    public static JobSummaryDAO getJobSummaryDAO() {
        return instance.jobSummary;
    }

    public static ControlTableDAO getControlTable() {
        return instance.controlTable;
    }

    public static PipelinePropertiesDAO getPipelineProperties() {
        return instance.pipelineProperties;
    }

    public static PipelineDAO getPipeline() {
        return instance.pipeline;
    }

    public static AnalyticsModelDAO getAnalyticsModel() {
        return instance.analyticsModel;
    }

    public static DomainDAO getDomain() {
        return instance.domain;
    }

    public static NotificationDAO getNotificationDAO() {
        return instance.notification;
    }

    public static PendingCDCDAO getPendingCDC() {
        return instance.pendingCDC;
    }

    public static ProvisioningConfigDAO getProvisioningConfig() {
        return instance.provisioningConfig;
    }

    public static RunDetailsDAO getRunDetailsDAO() {
        return instance.runDetails;
    }

    public static PipelineRecordsDAO getPipelineVersionsDAO() {
        return instance.pipelineVersions;
    }

    public static PipelineRecordsDAO getPipelineAuditLogDAO() {
        return instance.pipelineAuditLog;
    }

    public static PipelineRecordsDAO getPipelineVersionAuditLogDAO() {
        return instance.pipelineVersionAuditLog;
    }

    public static PipelineRecordsDAO getPipelineLockDAO() {
        return instance.pipelineLock;
    }

    public static PipelineRecordsDAO getPipelineVersionLockDAO() {
        return instance.pipelineVersionLock;
    }

    public static PipelineRecordsDAO getMetricsTablePipelineLoadDAO() {
        return instance.metricsTablePipelineLoad;
    }

    public static PipelineRecordsDAO getEntityConfigsDAO() {
        return instance.entityConfigs;
    }

    public static PipelineRecordsDAO getAccessLogDAO() {
        return instance.accessLog;
    }
}
