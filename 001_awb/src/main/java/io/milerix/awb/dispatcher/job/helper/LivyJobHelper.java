/*
 * Builds a Livy dispatch config from the job conf and runs against the local file system. Nothing
 * is uploaded, so uploadResources does nothing and the classpath is returned as local jar paths.
 */
package io.milerix.awb.dispatcher.job.helper;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.dispatcher.job.DispatcherJobHelper;
import io.milerix.awb.utils.IOUtil;
import io.milerix.awb.utils.Util;
import io.milerix.dispatcher.job.conf.DispatcherJobConf;
import io.milerix.dispatcher.job.conf.LivyDispatcherJobConf;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LivyJobHelper extends DispatcherJobHelper {

	private static Logger LOGGER = LoggerFactory.getLogger(LivyJobHelper.class);

	public LivyJobHelper(JobConf pipelineJobConf) {
		super(pipelineJobConf);
		this.fs = FileSystemFactory.getFileSystem(FileSystemFactory.Scheme.LOCAL_FILE_SYSTEM);
	}

	@Override
	public void uploadResources() {
	}

	@Override
	public DispatcherJobConf getJobConf() {
		LivyDispatcherJobConf livyDispatcherJobConf = new LivyDispatcherJobConf();
		// Three property sources are layered with putAll: the job conf, then the pipeline advance
		// conf, then the file at the Livy config path. On duplicate keys the later source wins, so
		// the file's values override both.
		livyDispatcherJobConf.setAdditionalConfigs(Util.toProperties(jobConf));
		if (jobConf.getPipelineAdvanceConf() != null) {
			livyDispatcherJobConf.getAdditionalConfigs().putAll(jobConf.getPipelineAdvanceConf());
		}
		Properties livyConf = IOUtil.getPropertiesFromFile(jobConf.getLivyConfigPath());
		livyDispatcherJobConf.getAdditionalConfigs().putAll(livyConf);
		return livyDispatcherJobConf;
	}

	@Override
	public List<String> getClassPathJars() {
		// The jars are not uploaded, so the local paths are returned unchanged and joined only for
		// logging.
		List<String> localClassPathJars = getLocalClasspathJarList();
		String classPathJars = String.join(Constants.CLASS_PATH_SEPARATOR, localClassPathJars);
		LOGGER.info("Local class path is :  {} ", classPathJars);
		return localClassPathJars;
	}

}
