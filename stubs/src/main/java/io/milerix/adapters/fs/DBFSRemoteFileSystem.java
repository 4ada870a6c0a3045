// Stand-in for the Databricks DBFS REST file system, which can't be had here: every file
// operation fails with an IOException that names the host.
package io.milerix.adapters.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DBFSRemoteFileSystem implements IWFileSystem {

    private final String databricksHost;

    public DBFSRemoteFileSystem(String databricksHost, String databricksToken) {
        this.databricksHost = databricksHost;
    }

    private IOException unavailable(String path) {
        return new IOException(String.format("DBFS of %s is not available here (path %s)", databricksHost, path));
    }

    @Override
    public boolean exists(String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public void delete(String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public void mkdirs(String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public List<String> listFiles(String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public String readFileToString(String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public InputStream read(String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public void write(String path, InputStream inputStream) throws IOException {
        throw unavailable(path);
    }

    @Override
    public void write(String path, String content) throws IOException {
        throw unavailable(path);
    }

    @Override
    public void copyFromLocal(String localPath, String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public void copyToLocal(String path, String localPath) throws IOException {
        throw unavailable(path);
    }

    @Override
    public void move(String sourcePath, String destinationPath) throws IOException {
        throw unavailable(sourcePath);
    }

    @Override
    public boolean isFile(String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public long getSize(String path) throws IOException {
        throw unavailable(path);
    }

    @Override
    public void close() {
    }
}
