/*
 * Wraps the IWFileSystem adapter for three file chores: loading a Properties file from whichever
 * file system the path selects, copying an HDFS file or directory tree into a local directory, and
 * deleting a local path when it exists.
 */
package io.milerix.awb.utils;

import com.google.common.base.Throwables;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.FileSystemFactory.Scheme;
import io.milerix.adapters.fs.IWFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(IOUtil.class);

  /**
   * Returns null rather than throwing when the read fails, so callers receive null in place of an
   * empty Properties. The stream is closed by try-with-resources.
   */
  public static Properties getPropertiesFromFile(String path) {
    try {
      Properties properties = new Properties();
      IWFileSystem iwFileSystem = FileSystemFactory.getFileSystem(path);
      try (InputStream inputStream = iwFileSystem.read(path)) {
        properties.load(inputStream);
      }
      return properties;
    } catch (IOException e) {
      LOGGER.error("Error reading file {}", path, e);
      return null;
    }
  }

  public static void copyHdfsFilesToLocalRecursively(String remoteHdfsPath, String localDir) {
    try {
      IWFileSystem hadoopFileSystem = FileSystemFactory.getFileSystem(Scheme.HDFS);
      // Ensure local dir exists
      File localFile = new File(localDir);
      // The mkdirs result is ignored; a directory that already exists is fine.
      localFile.mkdirs();
      copyFromRemoteToLocal(hadoopFileSystem, remoteHdfsPath, localDir);
    } catch (Exception e) {
      LOGGER.error("While copying spark files to local. ", e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * A file is copied directly. A directory is listed and each entry is recursed into, and every
   * nested file is given the same localDir argument. A null listing copies nothing, and the first
   * failure stops the walk.
   */
  private static void copyFromRemoteToLocal(
      IWFileSystem iwFileSystem,
      String remotePath,
      String localDir) throws IOException {
    if (iwFileSystem.isFile(remotePath)) {
      iwFileSystem.copyToLocal(remotePath, localDir);
    } else {
      List<String> remoteFiles = iwFileSystem.listFiles(remotePath);
      if(remoteFiles != null) {
        for (String remoteFile : remoteFiles) {
          try {
            copyFromRemoteToLocal(iwFileSystem, remoteFile, localDir);
          } catch (Exception e) {
            LOGGER.error("Failed to copy remote file {} to local path {}", remoteFile, localDir);
            e.printStackTrace();
            throw Throwables.propagate(e);
          }
        }
      }
    }
  }

  public static void deleteLocalDir(String localPath) throws IOException {
    IWFileSystem localFileSystem = FileSystemFactory.getFileSystem(Scheme.LOCAL_FILE_SYSTEM);
    // Checking exists first makes deleting an absent path a no-op.
    if (localFileSystem.exists(localPath)) {
      localFileSystem.delete(localPath);
    }
  }
}
