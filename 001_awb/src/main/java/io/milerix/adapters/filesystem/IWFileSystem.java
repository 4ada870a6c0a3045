package io.milerix.adapters.filesystem;

import io.milerix.adapters.fs.FileSystemFactory;

import java.io.Closeable;

/**
 * A file system that gives the directory helpers of HdfsUtils.
 */
public interface IWFileSystem extends Closeable {

    /**
     * The file system of the path's scheme, as FileSystemFactory.getFileSystem(String) gives it;
     * its adapter implements this interface too.
     */
    static IWFileSystem getFileSystemFromPath(String path) {
        // FileSystemFactory gives a HadoopFileSystem, which implements both interfaces, so the
        // cast holds.
        return (IWFileSystem) FileSystemFactory.getFileSystem(path);
    }

    /**
     * A new HdfsUtils on each call, bound to this file system.
     */
    HdfsUtils getHdfsUtils();
}
