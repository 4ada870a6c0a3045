/*
 * Builds a native dispatch config on the local file system. Nothing is uploaded, getClassPathJars
 * returns local jar paths, and getJobConf passes the whole job conf as properties.
 */
package io.milerix.awb.dispatcher.job.helper;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.dispatcher.job.DispatcherJobHelper;
import io.milerix.awb.utils.Util;
import io.milerix.dispatcher.job.conf.NativeDispatcherJobConf;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeJobHelper extends DispatcherJobHelper {

	private static Logger LOGGER = LoggerFactory.getLogger(NativeJobHelper.class);

	public NativeJobHelper(JobConf jobConf) {
		super(jobConf);
		this.fs = FileSystemFactory.getFileSystem(FileSystemFactory.Scheme.LOCAL_FILE_SYSTEM);
	}

	@Override
	public void uploadResources() {
	}

	@Override
	public List<String> getClassPathJars() {
		// Local paths are returned directly because uploadResources copies nothing elsewhere.
		List<String> localClassPathJars = getLocalClasspathJarList();
		String classPathJars = String.join(Constants.CLASS_PATH_SEPARATOR, localClassPathJars);
		LOGGER.info("Local class path is :  {} ", classPathJars);
		return localClassPathJars;
	}

	@Override
	public NativeDispatcherJobConf getJobConf() {
		NativeDispatcherJobConf nativeJobConf = new NativeDispatcherJobConf();
		// Every entry of the job conf becomes an additional config, with no advance-conf or file
		// layering.
		nativeJobConf.setAdditionalConfigs(Util.toProperties(jobConf));
		return nativeJobConf;
	}
}
