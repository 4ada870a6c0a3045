/*
 * Prepares a Spark job that runs through the Hadoop file system, following the same flow as the
 * Databricks helper. The constructor builds local-to-remote pairs for jars and files and caches
 * their local and remote jar lists. uploadResources copies conf files, jars and files and can
 * start a file-store metadata sync. getJobConf assembles the Spark properties, adding Kerberos
 * settings, filtering spark.yarn.jars and listing remote files. getMainClassArgs writes the
 * encoded job conf to the remote path, and cleanup undoes the upload and sync.
 */
package io.milerix.awb.dispatcher.job.helper;

import io.milerix.adapters.fs.HadoopFileSystem;
import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.dispatcher.job.DispatcherJobHelper;
import io.milerix.awb.dispatcher.job.ResourceHelper;
import io.milerix.awb.metadata.FileStoreToMongoSyncHelper;
import io.milerix.awb.metadata.MongoToFileStoreSyncHelper;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.dispatcher.job.conf.DispatcherJobConf;
import io.milerix.dispatcher.job.conf.SparkDispatcherJobConf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class used to upload Job jars and other files/properties etc. to hdfs
 */
public class SparkJobHelper extends DispatcherJobHelper {

	private static Logger LOGGER = LoggerFactory.getLogger(SparkJobHelper.class);

	private String hdfsDTHome;
	private String hdfsIWConfHome;
	private String hdfsLibsBasePath;
	private String hdfsFilesBasePath;
	private String hdfsJobBasePath;
	private String hdfsJobConfFilePath;
	private String fileStoreLocation;

	private List<String> localClassPathJars;
	private List<String> remoteClassPathJars;
	private List<Pair<String, String>> localAndRemoteLibsPathMapping;
	private List<Pair<String, String>> localAndRemoteFilesMapping;

	private ResourceHelper resourceHelper;
	private FileStoreToMongoSyncHelper mongoSyncHelper;

	public SparkJobHelper(JobConf jobConf) {
		super(jobConf);
		this.fs = new HadoopFileSystem();
		this.hdfsDTHome = jobConf.getRemoteDTHome();
		this.hdfsIWConfHome = jobConf.getRemoteIWConfHome();
		this.hdfsLibsBasePath = jobConf.getRemoteDTLibsBasePath();
		this.localAndRemoteLibsPathMapping = getLocalAndRemotePathMapping(getLocalClasspathJarList(), hdfsLibsBasePath);
		this.hdfsFilesBasePath = jobConf.getRemoteDTFilesBasePath();
		this.localAndRemoteFilesMapping = getLocalAndRemotePathMapping(getLocalClasspathFiles(), hdfsFilesBasePath);
		this.hdfsJobBasePath = PipelineUtil.getRemoteJobBasePath(jobConf, jobConf.getJobId());
		this.hdfsJobConfFilePath = PipelineUtil.getRemoteJobConfFilePath(jobConf, jobConf.getJobId());
		// The jar pairs are split once here. Keys serve as local paths, used for logging and for
		// filtering spark.yarn.jars, and values serve as the remote classpath.
		this.localClassPathJars = Util.getAllKeys(localAndRemoteLibsPathMapping);
		this.remoteClassPathJars = Util.getAllValues(localAndRemoteLibsPathMapping);
	}

	@Override
	public List<String> getClassPathJars() {
		LOGGER.debug("Local class path is :  {} ", String.join(Constants.CLASS_PATH_SEPARATOR, localClassPathJars));
		return remoteClassPathJars;
	}

	@Override
	public String[] getMainClassArgs() {
		// Any existing conf file is deleted first, then the encoded conf is written as UTF-8. The
		// job receives only the path via -jobConfPath.
		String encodedJobConf = PipelineUtil.getEncodedJobConf(jobConf);
		try {
			if(fs.exists(hdfsJobConfFilePath)){
				fs.delete(hdfsJobConfFilePath);
			}
			fs.write(hdfsJobConfFilePath, new ByteArrayInputStream(encodedJobConf.getBytes("UTF-8")));
			return new String[]{"-jobConfPath", hdfsJobConfFilePath};
		} catch (IOException e) {
			// The IOException is wrapped because this override declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uploads necessary files like properties, jars etc. to jobs base path
	 */
	@Override
	public void uploadResources() throws IOException {
		// If upload is disabled, resourceHelper stays null and cleanup skips it. Conf files, then
		// jars, then files are uploaded in that order.
		if (!jobConf.disableUploadResources()) {
			List<Pair<String, String>> localAndRemoteResourcePairList = new ArrayList<>();
			localAndRemoteResourcePairList.addAll(getLocalAndRemoteIWConfPathMapping(hdfsIWConfHome));
			localAndRemoteResourcePairList.addAll(localAndRemoteLibsPathMapping);
			localAndRemoteResourcePairList.addAll(localAndRemoteFilesMapping);
			resourceHelper = new ResourceHelper(jobConf, fs, hdfsDTHome);
			resourceHelper.uploadLocalResources(localAndRemoteResourcePairList);
		}
		// The file store location is put into jobConf before either sync helper is built from it.
		// The metadata implementation class is switched only after the Mongo documents are copied.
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
	public DispatcherJobConf getJobConf() {
		SparkDispatcherJobConf sparkDispatcherJobConf = new SparkDispatcherJobConf();
		Properties sparkJobConf = jobConf.getSparkConf();
		// A null Spark conf is replaced with empty Properties so the advance conf and Kerberos
		// keys can still be added.
		if(sparkJobConf == null) {
			sparkJobConf = new Properties();
		}
		if(jobConf.getPipelineAdvanceConf() != null) {
			sparkJobConf.putAll(jobConf.getPipelineAdvanceConf());
		}

		String dtMainClassJarPath = AwbPathUtil.getDTCommonsJarPath();
		// With Kerberos enabled, the user's principal and keytab file are set as
		// spark.yarn.principal and spark.yarn.keytab.
		if (PipelineUtil.isKerberosEnabled(jobConf)) {
			sparkJobConf.setProperty("spark.yarn.principal", PipelineUtil.getIWUserKerberosPrincipal(jobConf));
			sparkJobConf.setProperty("spark.yarn.keytab", PipelineUtil.getIWUserKeytabFile(jobConf));
		}

		// An entry is dropped when its scheme-stripped form appears as a substring of the DF batch
		// classpath string or matches a local classpath jar. Kept entries keep their original
		// form. For example, with "/opt/a.jar,/opt/b.jar" where /opt/b.jar is a local jar, the
		// value becomes "/opt/a.jar". If both are found, the key is removed entirely.
		if(sparkJobConf.containsKey("spark.yarn.jars")) {
			List<String> sparkYarnJarsFinal = new ArrayList<>();
			String[] sparkYarnJars = sparkJobConf.getProperty("spark.yarn.jars").split(",");
			String dtLibsClasspath = jobConf.getDFBatchClassPath();
			for (String sparkYarnJar : sparkYarnJars) {
				String sparkYarnJarWithoutScheme = Util.removeSchemeIfContains(sparkYarnJar);
				if (!dtLibsClasspath.contains(sparkYarnJarWithoutScheme) && !localClassPathJars.contains(sparkYarnJarWithoutScheme)) {
					sparkYarnJarsFinal.add(sparkYarnJar);
				}
			}
			if (sparkYarnJarsFinal.isEmpty()) {
				sparkJobConf.remove("spark.yarn.jars");
			} else {
				sparkJobConf.put("spark.yarn.jars", String.join(",", sparkYarnJarsFinal));
			}
		}

		LOGGER.debug("Using spark conf  : {}", sparkJobConf);
		sparkDispatcherJobConf.setAdditionalConfigs(sparkJobConf);
		sparkDispatcherJobConf.setMainClassJarPath(dtMainClassJarPath);
		// The remote locations of the uploaded files are handed over as Spark files.
		List<String> remoteFiles = Util.getAllValues(localAndRemoteFilesMapping);
		if(remoteFiles!=null){
			sparkDispatcherJobConf.setSparkFiles(remoteFiles);
		}
		return sparkDispatcherJobConf;
	}

	@Override
	public void cleanup() throws IOException {
		// The sync stops first, then resource cleanup runs, then the job base path is deleted and
		// fs closed. With no try block here, an exception propagates and skips the later steps.
		if (mongoSyncHelper != null)
			mongoSyncHelper.stop();
		if (resourceHelper != null) {
			resourceHelper.cleanup();
		}
		if (fs != null) {
			LOGGER.debug("Deleting hdfs job base path : "+ hdfsJobBasePath);
			fs.delete(hdfsJobBasePath);
			fs.close();
		}
	}
}
