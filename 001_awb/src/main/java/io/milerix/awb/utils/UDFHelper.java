package io.milerix.awb.utils;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.FileSystemFactory.Scheme;
import io.milerix.adapters.fs.IWFileSystem;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDFHelper {
  private static Logger LOGGER = LoggerFactory.getLogger(UDFHelper.class);
  
  public static void uploadUdfJarsOnHdfs(String localUdfsHome, String hdfsUdfsHome){
    List<String> localUdfJars = Util.getFileList(localUdfsHome);
    // Nothing is uploaded when the local listing is missing or no HDFS target is given.
    if (localUdfJars == null || hdfsUdfsHome == null) {
      return;
    }
    try{
      IWFileSystem hadoopFileSystem = FileSystemFactory.getFileSystem(Scheme.HDFS);

      if (!hadoopFileSystem.exists(hdfsUdfsHome)) {
        hadoopFileSystem.mkdirs(hdfsUdfsHome);
      }

      for (String localUdfJarPath : localUdfJars) {
        String fileName = new File(localUdfJarPath).getName();
        String hdfsJarFilePath = Util.combinePath(hdfsUdfsHome, fileName);

        // A size match is taken as "same jar", and the return ends the whole loop, so jars after
        // the first matching one are never uploaded.
        if (new File(localUdfJarPath).length() == hadoopFileSystem.getSize(hdfsJarFilePath)) {
          LOGGER.debug("Local {} and hdfs {} udf jars are same. Skipping uploading udf jars",
              localUdfJarPath, hdfsJarFilePath);
          return;
        }
        // The old copy is deleted first so copyFromLocal writes a fresh file.
        if (hadoopFileSystem.exists(hdfsJarFilePath)) {
          hadoopFileSystem.delete(hdfsJarFilePath);
        }
        LOGGER.debug("Copying udf jar from {} to {} ", localUdfJarPath, hdfsJarFilePath);
        hadoopFileSystem.copyFromLocal(localUdfJarPath, hdfsJarFilePath);
      }
    } catch (Exception e) {
      e.printStackTrace();
      LOGGER.error(String.format("Error while uploading udfs from local %s to hdfs %s.",
          localUdfsHome,
          hdfsUdfsHome), e);
    }
  }
}
