// Stand-in for the Databricks file system (DBFS) of a workspace, which can't be had here: its
// files are kept in the local folder data/dbfs/ under IW_HOME, the DBFS path dbfs:/a/b (or /a/b)
// being that folder's a/b, whatever the host.
package io.milerix.adapters.fs;

import io.milerix.awb.utils.config.AwbPathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;

public class DBFSRemoteFileSystem implements IWFileSystem {

    private final HadoopFileSystem local = new HadoopFileSystem(URI.create("file:///"));

    private final String root = new File(AwbPathUtil.getIWHome(), "data/dbfs").getAbsolutePath();

    /**
     * Both arguments are ignored, so no token is checked: a wrong or empty one still gives a
     * working file system, unlike DBFS itself, which refuses unauthenticated requests.
     */
    public DBFSRemoteFileSystem(String databricksHost, String databricksToken) {
    }

    private String local(String path) {
        return root + new Path(path).toUri().getPath();
    }

    @Override
    public boolean exists(String path) throws IOException {
        return local.exists(local(path));
    }

    @Override
    public void delete(String path) throws IOException {
        local.delete(local(path));
    }

    @Override
    public void mkdirs(String path) throws IOException {
        local.mkdirs(local(path));
    }

    @Override
    public List<String> listFiles(String path) throws IOException {
        List<String> files = local.listFiles(local(path));
        return files == null ? null : files.stream()
                .map(file -> "dbfs:" + new Path(file).toUri().getPath().substring(root.length())).collect(Collectors.toList());
    }

    @Override
    public String readFileToString(String path) throws IOException {
        return local.readFileToString(local(path));
    }

    @Override
    public InputStream read(String path) throws IOException {
        return local.read(local(path));
    }

    @Override
    public void write(String path, InputStream inputStream) throws IOException {
        local.write(local(path), inputStream);
    }

    @Override
    public void write(String path, String content) throws IOException {
        local.write(local(path), content);
    }

    @Override
    public void copyFromLocal(String localPath, String path) throws IOException {
        local.copyFromLocal(localPath, local(path));
    }

    @Override
    public void copyToLocal(String path, String localPath) throws IOException {
        local.copyToLocal(local(path), localPath);
    }

    @Override
    public void move(String sourcePath, String destinationPath) throws IOException {
        local.move(local(sourcePath), local(destinationPath));
    }

    @Override
    public boolean isFile(String path) throws IOException {
        return local.isFile(local(path));
    }

    @Override
    public long getSize(String path) throws IOException {
        return local.getSize(local(path));
    }

    @Override
    public void close() {
    }
}
