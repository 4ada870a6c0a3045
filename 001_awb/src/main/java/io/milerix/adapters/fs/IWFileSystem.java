package io.milerix.adapters.fs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * File operations on the paths of one file system (local, HDFS, DBFS, ...).
 */
public interface IWFileSystem extends Closeable {

    /**
     * Works for files and directories alike.
     */
    boolean exists(String path) throws IOException;

    /**
     * Deletes a file, or a directory with everything under it.
     */
    void delete(String path) throws IOException;

    /**
     * Makes any missing parents too; an existing directory is no error.
     */
    void mkdirs(String path) throws IOException;

    /**
     * The paths of the entries directly under a directory, null when the path does not exist.
     */
    List<String> listFiles(String path) throws IOException;

    /**
     * The whole file, decoded as UTF-8.
     */
    String readFileToString(String path) throws IOException;

    InputStream read(String path) throws IOException;

    /**
     * Writes the stream to the file, replacing it if it exists.
     */
    void write(String path, InputStream inputStream) throws IOException;

    void write(String path, String content) throws IOException;

    /**
     * The local file is kept; an existing destination is replaced.
     */
    void copyFromLocal(String localPath, String path) throws IOException;

    /**
     * Copies the file to the local path, or into it when that is an existing directory.
     */
    void copyToLocal(String path, String localPath) throws IOException;

    /**
     * A rename on the source's file system; a refused rename throws an IOException.
     */
    void move(String sourcePath, String destinationPath) throws IOException;

    /**
     * False for a directory and for a missing path.
     */
    boolean isFile(String path) throws IOException;

    /**
     * The length of the file in bytes, 0 when it does not exist.
     */
    long getSize(String path) throws IOException;
}
