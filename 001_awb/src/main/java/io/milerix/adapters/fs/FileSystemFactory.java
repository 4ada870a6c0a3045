package io.milerix.adapters.fs;

import java.net.URI;

import org.apache.hadoop.fs.Path;

/**
 * Gives the file system for a path or a scheme.
 */
public class FileSystemFactory {

    public enum Scheme {
        HDFS("hdfs"),
        DBFS("dbfs"),
        LOCAL_FILE_SYSTEM("file");

        public final String schemeName;

        Scheme(String schemeName) {
            this.schemeName = schemeName;
        }
    }

    /**
     * The file system of the path's scheme; a path without a scheme is a local one.
     */
    public static IWFileSystem getFileSystem(String path) {
        String scheme = new Path(path).toUri().getScheme();
        // The scheme compares exactly, so "file" and a missing scheme are the only local cases.
        if (scheme == null || Scheme.LOCAL_FILE_SYSTEM.schemeName.equals(scheme)) {
            return getFileSystem(Scheme.LOCAL_FILE_SYSTEM);
        }
        // Any other scheme (hdfs, dbfs, s3a, ...) gets no default URI; the path's own scheme picks
        // the Hadoop file system.
        return new HadoopFileSystem();
    }

    /**
     * LOCAL_FILE_SYSTEM takes paths without a scheme as local ones; HDFS and DBFS take them as
     * paths of the default file system of the Hadoop configuration (the cluster's HDFS, or DBFS on
     * a Databricks cluster).
     */
    public static IWFileSystem getFileSystem(Scheme scheme) {
        if (scheme == Scheme.LOCAL_FILE_SYSTEM) {
            return new HadoopFileSystem(URI.create("file:///"));
        }
        return new HadoopFileSystem();
    }
}
