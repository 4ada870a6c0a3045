package io.milerix.adapters.filesystem;

import io.milerix.adapters.fs.HadoopFileSystem;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Directory operations on table and sample locations.
 */
public class HdfsUtils {

    // Names Spark and Hadoop give to their own files and folders (_SUCCESS, _temporary, .crc, ...).
    private static final PathFilter NOT_HIDDEN = path -> !path.getName().startsWith("_") && !path.getName().startsWith(".");

    private final HadoopFileSystem fileSystem;

    public HdfsUtils(HadoopFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Copies the source directory to the destination path on the destination file system; with
     * overwrite, an existing destination is deleted first.
     */
    public boolean copyDir(String source, String destination, boolean overwrite, IWFileSystem destinationFileSystem) throws IOException {
        Path sourcePath = new Path(source);
        Path destinationPath = new Path(destination);
        // The destination may be on another file system than the source; it must be a
        // HadoopFileSystem, or the cast fails.
        FileSystem destinationFs = ((HadoopFileSystem) destinationFileSystem).getFileSystem(destinationPath);
        // FileUtil.copy puts the source inside an existing destination directory, so deleting it
        // first makes the copy land at the destination itself. Without overwrite, an existing
        // destination directory gets the source copied beneath it.
        if (overwrite && destinationFs.exists(destinationPath)) {
            destinationFs.delete(destinationPath, true);
        }
        // The source is kept (deleteSource is false).
        return FileUtil.copy(fileSystem.getFileSystem(sourcePath), sourcePath, destinationFs, destinationPath,
                false, overwrite, fileSystem.getConf());
    }

    public void deleteDirIfExists(String dir) throws IOException {
        // Recursive, and a missing path is no error.
        fileSystem.delete(dir);
    }

    /**
     * The partitions under a table directory: the paths, relative to it, of its deepest
     * sub-directories (e.g. "year=2020/month=1"); none when the directory does not exist.
     */
    public Set<String> getSubDirsPartitions(String dir) throws IOException {
        Set<String> partitions = new HashSet<>();
        Path dirPath = new Path(dir);
        FileSystem fs = fileSystem.getFileSystem(dirPath);
        if (fs.exists(dirPath)) {
            addLeafDirs(fs, dirPath, "", partitions);
        }
        return partitions;
    }

    private void addLeafDirs(FileSystem fs, Path dir, String relativePath, Set<String> partitions) throws IOException {
        boolean hasSubDirs = false;
        // Hidden names are skipped so that Spark's marker files and temporary folders never count
        // as partitions; plain files are ignored.
        for (FileStatus status : fs.listStatus(dir, NOT_HIDDEN)) {
            if (status.isDirectory()) {
                hasSubDirs = true;
                String name = status.getPath().getName();
                addLeafDirs(fs, status.getPath(), relativePath.isEmpty() ? name : relativePath + "/" + name, partitions);
            }
        }
        // The table directory itself never counts, so an unpartitioned or empty table gives no
        // partitions.
        if (!hasSubDirs && !relativePath.isEmpty()) {
            partitions.add(relativePath);
        }
    }

    public boolean isRoot(String path) {
        return new Path(path).isRoot();
    }

    /**
     * Moves the source directory to the destination path, replacing what is there.
     */
    public void moveDirToDir(String source, String destination) throws IOException {
        // A rename onto an existing directory would move the source inside it, hence the delete.
        // Between the delete and the move, the destination does not exist.
        fileSystem.delete(destination);
        // The rename needs the destination's parent to exist.
        fileSystem.mkdirs(new Path(destination).getParent().toString());
        fileSystem.move(source, destination);
    }
}
