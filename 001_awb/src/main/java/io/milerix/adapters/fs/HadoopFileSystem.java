package io.milerix.adapters.fs;

import io.milerix.adapters.filesystem.HdfsUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;

/**
 * File system adapter on Hadoop's FileSystem API: each path goes to the Hadoop file system of its
 * scheme (file, hdfs, ...).
 */
public class HadoopFileSystem implements IWFileSystem, io.milerix.adapters.filesystem.IWFileSystem {

    /**
     * Each adapter has its own Configuration, loaded from the classpath's Hadoop site files.
     */
    private final Configuration conf = new Configuration();

    private final URI defaultUri;

    /**
     * Paths without a scheme are paths of the default file system of the Hadoop configuration.
     */
    public HadoopFileSystem() {
        this(null);
    }

    /**
     * Paths without a scheme are paths of the file system at defaultUri.
     */
    public HadoopFileSystem(URI defaultUri) {
        this.defaultUri = defaultUri;
    }

    public Configuration getConf() {
        return conf;
    }

    /**
     * The Hadoop file system of the path; the local one without its checksum layer, so that no
     * .crc files are written beside the files.
     */
    public FileSystem getFileSystem(Path path) throws IOException {
        // defaultUri applies only to paths without a scheme; a path with a scheme always goes to
        // its own file system.
        FileSystem fs = defaultUri != null && path.toUri().getScheme() == null
                ? FileSystem.get(defaultUri, conf) : path.getFileSystem(conf);
        // This also applies to HdfsUtils, which copies and lists through this method.
        return fs instanceof LocalFileSystem ? ((LocalFileSystem) fs).getRaw() : fs;
    }

    private FileSystem fs(String path) throws IOException {
        return getFileSystem(new Path(path));
    }

    @Override
    public boolean exists(String path) throws IOException {
        return fs(path).exists(new Path(path));
    }

    @Override
    public void delete(String path) throws IOException {
        fs(path).delete(new Path(path), true);
    }

    @Override
    public void mkdirs(String path) throws IOException {
        fs(path).mkdirs(new Path(path));
    }

    @Override
    public List<String> listFiles(String path) throws IOException {
        Path dir = new Path(path);
        FileSystem fs = fs(path);
        // A missing directory gives null rather than an empty list, so callers can tell missing
        // from empty.
        if (!fs.exists(dir)) {
            return null;
        }
        List<String> files = new ArrayList<>();
        for (FileStatus status : fs.listStatus(dir)) {
            // listStatus returns fully qualified paths; rebuilding each from dir keeps the form in
            // which the caller wrote the directory.
            files.add(new Path(dir, status.getPath().getName()).toString());
        }
        return files;
    }

    @Override
    public String readFileToString(String path) throws IOException {
        // The whole file is read into memory and decoded as UTF-8; the stream is closed
        // afterwards.
        try (InputStream inputStream = read(path)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    @Override
    public InputStream read(String path) throws IOException {
        return fs(path).open(new Path(path));
    }

    @Override
    public void write(String path, InputStream inputStream) throws IOException {
        // The file is replaced if it exists. The input stream is not closed here; the caller owns
        // it.
        try (OutputStream outputStream = fs(path).create(new Path(path), true)) {
            IOUtils.copy(inputStream, outputStream);
        }
    }

    @Override
    public void write(String path, String content) throws IOException {
        write(path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void copyFromLocal(String localPath, String path) throws IOException {
        // The local file is kept and an existing destination replaced.
        fs(path).copyFromLocalFile(false, true, new Path(localPath), new Path(path));
    }

    @Override
    public void copyToLocal(String path, String localPath) throws IOException {
        // The local file is written through the raw local file system, so no .crc file appears
        // beside it.
        fs(path).copyToLocalFile(false, new Path(path), new Path(localPath), true);
    }

    @Override
    public void move(String sourcePath, String destinationPath) throws IOException {
        // Hadoop's rename reports most failures (missing source, taken destination) by returning
        // false; those become an IOException here. Only the source's file system is asked, so both
        // paths must be on it.
        if (!fs(sourcePath).rename(new Path(sourcePath), new Path(destinationPath))) {
            throw new IOException(String.format("Could not move %s to %s", sourcePath, destinationPath));
        }
    }

    @Override
    public boolean isFile(String path) throws IOException {
        try {
            // A missing path and a directory both give false.
            return fs(path).getFileStatus(new Path(path)).isFile();
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public long getSize(String path) throws IOException {
        try {
            return fs(path).getFileStatus(new Path(path)).getLen();
        } catch (FileNotFoundException e) {
            // A missing file reads as 0 bytes, the same as an empty one.
            return 0;
        }
    }

    @Override
    public HdfsUtils getHdfsUtils() {
        return new HdfsUtils(this);
    }

    /**
     * Nothing to release: Hadoop shares its file system objects across the process (Spark
     * included), so they are left open.
     */
    @Override
    public void close() {
    }
}
