/*
 * Prepares a job to run on Databricks. The constructor reads the job entity from the metastore and
 * copies its host, token and cluster template into jobConf. It then opens a DBFS client with the
 * same credentials and precomputes local-to-remote path pairs for classpath jars and files.
 * uploadResources pushes those pairs plus conf files through a ResourceHelper and can mirror
 * metadata into a file store with a background sync back. getMainClassArgs writes the encoded job
 * conf to DBFS and passes its path, and cleanup stops the sync, removes the job base path and
 * closes the client.
 */
package io.milerix.awb.dispatcher.job.helper;

import io.milerix.adapters.fs.DBFSRemoteFileSystem;
import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.dispatcher.job.DispatcherJobHelper;
import io.milerix.awb.dispatcher.job.ResourceHelper;
import io.milerix.awb.metadata.AwbMetastoreUtil;
import io.milerix.awb.metadata.FileStoreToMongoSyncHelper;
import io.milerix.awb.metadata.MongoToFileStoreSyncHelper;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.utils.Util;
import io.milerix.dispatcher.job.conf.DatabricksDispatcherJobConf;
import io.milerix.metadata.impl.dto.job.JobEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksJobHelper extends DispatcherJobHelper {

	private static Logger LOGGER = LoggerFactory.getLogger(DatabricksJobHelper.class);

	private String databricksDTHome;
	private String databricksIWConfHome;
	private String databricksLibsBasePath;
	private String dbfsFilesBasePath;
	private String dbfsJobBasePath;
	private String fileStoreLocation;
	private String dbfsJobConfFilePath;

	private List<Pair<String, String>> localAndRemoteClassPathMapping;
	private List<Pair<String, String>> localAndRemoteFilesMapping;

	private ResourceHelper resourceHelper;
	private FileStoreToMongoSyncHelper mongoSyncHelper;

	public DatabricksJobHelper(JobConf jobConf) {
		super(jobConf);
		// The entity is read once here, and its host and token feed both jobConf and the DBFS
		// client, so getJobConf and the file operations use the same credentials.
		JobEntity jobEntity = AwbMetastoreUtil.getJobEntity(jobConf.getJobId());
		jobConf.setDatabricksHost(jobEntity.getDbfsHost());
		jobConf.setDatabricksToken(jobEntity.getDbfsToken());
		// The cluster template object is stored as a JSON string and is later handed to the
		// dispatcher conf as-is in getJobConf.
		jobConf.setDatabricksJobClusterTemplate(Util.convertObjectToJson(jobEntity.getParams().getClusterTemplate()));
		this.fs = new DBFSRemoteFileSystem(jobEntity.getDbfsHost(), jobEntity.getDbfsToken());
		this.databricksDTHome = jobConf.getRemoteDTHome();
		this.databricksIWConfHome = jobConf.getRemoteIWConfHome();
		this.databricksLibsBasePath = jobConf.getRemoteDTLibsBasePath();
		// Each pair's first element is treated as the local jar and its second as the remote
		// location under the libs base path; getClassPathJars and uploadResources both reuse this
		// list.
		this.localAndRemoteClassPathMapping = getLocalAndRemotePathMapping(getLocalClasspathJarList(), databricksLibsBasePath);
		this.dbfsFilesBasePath = jobConf.getRemoteDTFilesBasePath();
		this.localAndRemoteFilesMapping = getLocalAndRemotePathMapping(getLocalClasspathFiles(), dbfsFilesBasePath);
		this.dbfsJobBasePath = PipelineUtil.getRemoteJobBasePath(jobConf, jobConf.getJobId());
		this.dbfsJobConfFilePath = PipelineUtil.getRemoteJobConfFilePath(jobConf, jobConf.getJobId());
	}

	@Override
	public DatabricksDispatcherJobConf getJobConf() {
		DatabricksDispatcherJobConf databricksJobConf = new DatabricksDispatcherJobConf();
		databricksJobConf.setEntityType(jobConf.getEntityType());
		databricksJobConf.setEntityId(jobConf.getPipelineId());
		databricksJobConf.setIwUser(jobConf.getJobUser());
		databricksJobConf.setDatabricksHost(Util.addSchemeIfNotContains(jobConf.getDatabricksHost(), "https://"));
		databricksJobConf.setDatabricksToken(jobConf.getDatabricksToken());
		databricksJobConf.setIwClusterTemplateJson(jobConf.getDatabricksJobClusterTemplate());
		databricksJobConf.setDatabricksClusterTemplatePath(jobConf.getDatabricksDfTemplatePath());
		// For job id "42" the namespace becomes "transformation.42".
		databricksJobConf.setSparkMetricsNamespace("transformation."+jobConf.getJobId());

		// The Properties from getSparkConf are modified in place, and advance-conf entries
		// overwrite Spark entries with the same key.
		Properties sparkJobConf = jobConf.getSparkConf();
		if(jobConf.getPipelineAdvanceConf() != null) {
			sparkJobConf.putAll(jobConf.getPipelineAdvanceConf());
		}
		databricksJobConf.setAdditionalConfigs(sparkJobConf);
		return databricksJobConf;
	}

	/**
	 * Uploads necessary files like properties, jars etc. to jobs base path
	 */
	@Override
	public void uploadResources() throws IOException {
		// When upload is disabled, resourceHelper stays null, and cleanup skips it.
		if (!jobConf.disableUploadResources()) {
			// Conf files are added first, then jars, then files, so they are uploaded in that
			// order.
			List<Pair<String, String>> localAndRemoteResourcePairList = new ArrayList<>();
			localAndRemoteResourcePairList.addAll(getLocalAndRemoteIWConfPathMapping(databricksIWConfHome));
			localAndRemoteResourcePairList.addAll(localAndRemoteClassPathMapping);
			localAndRemoteResourcePairList.addAll(localAndRemoteFilesMapping);
			resourceHelper = new ResourceHelper(jobConf, fs, databricksDTHome);
			resourceHelper.uploadLocalResources(localAndRemoteResourcePairList);
		}
		// file_store_location is put into jobConf before the sync helpers are built from jobConf.
		// The Mongo copy runs before the metadata implementation class is switched and the reverse
		// sync task is started.
		if (jobConf.useFileStoreMetadataService()) {
			fileStoreLocation = PipelineUtil.getFileStoreLocation(jobConf, jobConf.getJobId());
			jobConf.put("file_store_location", fileStoreLocation);
			MongoToFileStoreSyncHelper fileStoreSyncHelper = new MongoToFileStoreSyncHelper(jobConf, fs);
			fileStoreSyncHelper.copyMongoDocumentsOnFileStore();
			jobConf.put("metadata_service_implementation_class", "io.milerix.awb.metadata.FileMetadataStore");
			mongoSyncHelper = new FileStoreToMongoSyncHelper(jobConf, fs);
			mongoSyncHelper.startSyncMetaDataTask();
		}
	}

	@Override
	public List<String> getClassPathJars() {
		// The local keys are used only for the debug log; callers receive the remote paths.
		List<String> localClassPathJars = Util.getAllKeys(localAndRemoteClassPathMapping);
		LOGGER.debug("Local class path is :  {} ", String.join(Constants.CLASS_PATH_SEPARATOR, localClassPathJars));
		List<String> remoteClassPathJars = Util.getAllValues(localAndRemoteClassPathMapping);
		return remoteClassPathJars;
	}

	@Override
	public String[] getMainClassArgs() {
		String encodedJobConf = PipelineUtil.getEncodedJobConf(jobConf);
		try {
			// A conf file left from an earlier run is deleted before the new content is written.
			if(fs.exists(dbfsJobConfFilePath)){
				fs.delete(dbfsJobConfFilePath);
			}
			fs.write(dbfsJobConfFilePath, new ByteArrayInputStream(encodedJobConf.getBytes("UTF-8")));
			return new String[]{"-jobConfPath", dbfsJobConfFilePath};
		} catch (IOException e) {
			// The IOException is wrapped because this override declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void cleanup() throws IOException {
		// Each step is null-guarded, so cleanup also works when uploadResources never ran or
		// skipped parts.
		try {
			if (mongoSyncHelper != null)
				mongoSyncHelper.stop();
			if (resourceHelper != null) {
				resourceHelper.cleanup();
			}
			if (fs != null) {
				LOGGER.debug("Deleting dbfs job base path : "+ dbfsJobBasePath);
				fs.delete(dbfsJobBasePath);
				fs.close();
			}
		}
		catch (Exception e){
			e.printStackTrace();
			LOGGER.info("Failed while cleaning up resources.");
		}
	}

}
