/*
 * Helpers that load a properties file through the platform file-system adapter, and that list the
 * plain files, or only the .egg files, directly inside a local directory.
 */
package io.milerix.awb.utils.spark;

import com.google.common.collect.Lists;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.IWFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IOUtils.class);

    /**
     * Returns null instead of throwing when opening or reading the file fails with an IOException;
     * the stream is closed either way.
     */
    public static Properties getPropertiesFromFile(String path) {
        Properties properties = null;
        try {
            properties = new Properties();
            IWFileSystem iwFileSystem = FileSystemFactory.getFileSystem(path);
            try (InputStream inputStream = iwFileSystem.read(path)) {
                properties.load(inputStream);
            }
        } catch (IOException e) {
            LOGGER.error("Error reading file {}", path, e);
            properties = null;
        }
        return properties;
    }

    public static List<String> getFilesFromPath(String path) {
        List<String> files = Lists.newArrayList();
        // listFiles gives null when the path is not a readable directory, which yields an empty
        // list. Subdirectories are skipped, not searched.
        File[] directory = new File(path).listFiles();
        if (directory != null) {
            for (final File file : directory) {
                if (file.isFile()) files.add(file.getAbsolutePath());
            }
        }
        return files;
    }

    public static List<String> getPythonExtensionFilesFromSparkStagingDir(String basePath) {
        List<String> pythonFiles = Lists.newArrayList();
        File baseFile = new File(basePath);
        File[] directory = baseFile.listFiles();
        if (directory != null) {
            for (final File file : directory) {
                // Only the name's ending is checked, and the check is case-sensitive, so "x.EGG"
                // is not picked up.
                if (file.isFile() && file.getName().endsWith(".egg")) {
                    LOGGER.debug("Adding python extension {}", file.getAbsolutePath());
                    pythonFiles.add(file.getAbsolutePath());
                }
            }
        }
        return pythonFiles;
    }

    /**
     * Prints the absolute path of each file in one fixed local directory, one per line.
     */
    public static void main(String[] args) {
        List<String> files = getFilesFromPath("/tihhmp");
        files.stream().forEach(i -> System.out.println(i));
    }
}
