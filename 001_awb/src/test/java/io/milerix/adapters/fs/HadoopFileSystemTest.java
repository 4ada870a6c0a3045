/*
 * Tests the file system adapter against a JUnit temporary directory. FileSystemFactory picks an
 * implementation from a plain path, a file: URI or a scheme. The tests cover writing, reading,
 * listing, size, deletion, what missing paths return, and partition discovery through HdfsUtils.
 */
package io.milerix.adapters.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.milerix.adapters.filesystem.HdfsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HadoopFileSystemTest {

    @TempDir
    Path dir;

    @Test
    void localPathsWithAndWithoutSchemeRoundTrip() throws Exception {
        String plain = dir.resolve("store/coll/doc.json").toString();
        IWFileSystem fs = FileSystemFactory.getFileSystem(plain);
        fs.write(plain, "{\"a\":1}");
        assertEquals("{\"a\":1}", fs.readFileToString(plain));

        // dir.toUri() ends with a slash because the directory exists, so this is a file: URI into
        // the same folder as the plain path above.
        String uri = dir.toUri() + "store/coll/other.json";
        IWFileSystem uriFs = FileSystemFactory.getFileSystem(uri);
        uriFs.write(uri, "x");
        assertTrue(uriFs.isFile(uri));
        // One byte, "x", was written, so the size is 1.
        assertEquals(1, uriFs.getSize(uri));

        String coll = dir.resolve("store/coll").toString();
        List<String> files = fs.listFiles(coll);
        // The listing holds plain paths, even for the file written through the URI; comparing sets
        // makes the order irrelevant.
        assertEquals(Set.of(plain, coll + "/other.json"), Set.copyOf(files));
        // no checksum files beside the data
        assertEquals(List.of("doc.json", "other.json"), List.of(new File(coll).list()).stream().sorted().toList());

        // Deleting the store folder removes the files under it too, so the first file no longer
        // exists.
        fs.delete(dir.resolve("store").toString());
        assertFalse(fs.exists(plain));
    }

    @Test
    void missingPath() throws Exception {
        String missing = dir.resolve("none/file.txt").toString();
        IWFileSystem fs = FileSystemFactory.getFileSystem(FileSystemFactory.Scheme.LOCAL_FILE_SYSTEM);
        assertFalse(fs.exists(missing));
        assertFalse(fs.isFile(missing));
        // A missing path gives size 0 and a null listing rather than an exception; only reading it
        // throws.
        assertEquals(0, fs.getSize(missing));
        assertNull(fs.listFiles(missing));
        assertThrows(FileNotFoundException.class, () -> fs.readFileToString(missing));
    }

    @Test
    void partitionsAreTheDeepestVisibleSubDirectories() throws Exception {
        HadoopFileSystem fs = (HadoopFileSystem) FileSystemFactory.getFileSystem(dir.toString());
        // Empty files; _temporary and _SUCCESS sit beside the partition folders.
        for (String file : List.of("y=1/m=1/a.parquet", "y=1/m=2/a.parquet", "y=2/a.parquet", "_temporary/0/a", "_SUCCESS")) {
            fs.write(dir.resolve("t/" + file).toString(), "");
        }
        HdfsUtils hdfsUtils = fs.getHdfsUtils();
        // Only the deepest folders count, given relative to t: y=1 holds subfolders and is left
        // out, and the underscore entries are not partitions.
        assertEquals(Set.of("y=1/m=1", "y=1/m=2", "y=2"), hdfsUtils.getSubDirsPartitions(dir.resolve("t").toString()));
        // A folder that does not exist yields an empty set.
        assertEquals(Set.of(), hdfsUtils.getSubDirsPartitions(dir.resolve("none").toString()));
    }
}
