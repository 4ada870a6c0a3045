/*
 * Prepares a JobConf's executor settings before a job runs. initExecutorConfigs reads the batch
 * engine and job type from the JobConf. For interactive jobs it replaces the executor configs with
 * ones mapped from a YAML file. For Hive or interactive jobs it then lists UDF jars, from HDFS for
 * Hive or from the local UDF directory otherwise, and appends one "ADD JAR <path>" statement per
 * jar. Any failure is printed and rethrown unchecked.
 */
package io.milerix.awb.utils;

import com.google.common.base.Throwables;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.FileSystemFactory.Scheme;
import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.sdk.engine.BatchEngine;
import io.milerix.awb.sdk.job.JobType;
import io.milerix.awb.session.configs.dto.ExecutorConfigMapper;
import io.milerix.awb.session.configs.dto.ExecutorConfigs;
import io.milerix.awb.tools.AuthorizationUtil;
import io.milerix.awb.utils.config.AwbPathUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExecutionConfigHandler {

  public ExecutionConfigHandler() {

  }

  public void initExecutorConfigs(JobConf jobConf) {
    try {
      // valueOf throws IllegalArgumentException for an unknown name. Only the job type is
      // upper-cased, so the engine string must match a BatchEngine constant exactly.
      BatchEngine batchEngine = BatchEngine.valueOf(jobConf.getExecutionEngine());
      JobType jobType = JobType.valueOf(jobConf.getAwbJobType().toUpperCase());
      ExecutorConfigs executorConfigs = jobConf.getExecutorConfigs();
      if (jobType == JobType.AWB_INTERACTIVE) {
        ExecutorConfigMapper executorConfigMapper = new ExecutorConfigMapper();
        String yamlConfig = AwbPathUtil.getExecutorConfigYamlFilePath();
        // The mapped configs are stored back on the JobConf, so the jar statements added below
        // land on the object the job will use.
        executorConfigs = executorConfigMapper.map(jobConf, yamlConfig, batchEngine.name());
        jobConf.setExecutorConfigs(executorConfigs);
      }

      if (batchEngine == BatchEngine.HIVE || jobType == JobType.AWB_INTERACTIVE) {
        addJarStatementsToExecutorConfigs(jobConf, executorConfigs);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in a
      // RuntimeException.
      throw Throwables.propagate(e);
    }
  }

  private void addJarStatementsToExecutorConfigs(JobConf jobConf, ExecutorConfigs executorConfigs) throws IOException {
    //checking if dynamic udf loading is enabled. Only for hive execution engine
    List<String> udfJars;
    String localUdfsHome = jobConf.getUDFsDirPath();
    
    BatchEngine batchEngine = BatchEngine.valueOf(jobConf.getExecutionEngine());
    if (batchEngine == BatchEngine.HIVE) {
      String hdfsUdfsHome = AwbPathUtil.getUDFsHDFSPath();
      IWFileSystem iwFileSystem;
      // Jars are uploaded only when dynamic UDF loading is on and Sentry is off. The HDFS
      // directory is listed in every Hive case, so a skipped upload leaves whatever jars are
      // already there.
      if (jobConf.isDynamicHiveUDFLoadEnabled()) {
        if (!AuthorizationUtil.isSentryEnabled()) {
          UDFHelper.uploadUdfJarsOnHdfs(localUdfsHome, hdfsUdfsHome);
        }
      }
      iwFileSystem = FileSystemFactory.getFileSystem(Scheme.HDFS);
      udfJars = getUdfJars(iwFileSystem, hdfsUdfsHome);
    } else {
      IWFileSystem iwFileSystem = FileSystemFactory.getFileSystem(Scheme.LOCAL_FILE_SYSTEM);
      udfJars = getUdfJars(iwFileSystem, localUdfsHome);
    }
    List<String> addJarStatements = getAddJARStatements(udfJars);
    if (executorConfigs.getUdfJarStatements() == null) {
      executorConfigs.setUdfJarStatements(new ArrayList<>());
    }
    // addAll appends to any existing statements, so running this twice on the same configs
    // duplicates them.
    executorConfigs.getUdfJarStatements().addAll(addJarStatements);
  }

  private List<String> getUdfJars(IWFileSystem iwFileSystem, String udfsPath) throws IOException {
    // A null listing yields an empty list. Only regular files whose name ends in ".jar",
    // case-sensitive, are kept.
    List<String> fileList = iwFileSystem.listFiles(udfsPath);
    List<String> jarFiles = new ArrayList<>();
    //filtering .jar files
    if (fileList != null) {
      fileList.forEach(file -> {
        try {
          if (iwFileSystem.isFile(file) && file.endsWith(".jar")) {
            jarFiles.add(file);
          }
        } catch (IOException e) {
          e.printStackTrace();
          // The lambda cannot throw a checked IOException, so it is wrapped here.
          throw Throwables.propagate(e);
        }
      });
    }
    return jarFiles;
  }

  private List<String> getAddJARStatements(List<String> jarsPathList) {
    List<String> addJarStatements = new ArrayList<>();

    if(jarsPathList != null) {
      for (String jarPath : jarsPathList) {
        addJarStatements.add(getAddJARStatement(jarPath));
      }
    }
    return addJarStatements;
  }

  private String getAddJARStatement(String jarPath) {
    if(jarPath != null) {
      // For example, "/udfs/a.jar" becomes "ADD JAR /udfs/a.jar". A null path returns null, which
      // the caller adds to the list as a null entry.
      return String.format("ADD JAR %s", jarPath);
    }
    return null;
  }
}
