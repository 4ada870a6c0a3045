/*
 * Lazily created singleton that supplies one class loader per extension and pushes extension jars
 * into Spark. Jar paths come from the extension's directory via `PipelineUtil` and
 * `FileSystemFactory`. The first loader chosen for an extension is cached and returned on every
 * later call. A loader is either the thread's context loader, when the class already loads there,
 * or a new `AwbClassLoader` over the jars whose parent is that context loader.
 */
package io.milerix.awb.utils.classloader;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.extensions.exceptions.ExtensionsInitializationException;
import io.milerix.awb.pipeline.util.PipelineUtil;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtensionUtils.class);
    /**
     * Keyed by extension id only, so the class name and jar list given on later calls for the same
     * id do not change the cached loader.
     */
    private Map<String, ClassLoader> extensionToClassLoaderMap = Maps.newHashMap();
    private static ExtensionUtils INSTANCE;

    private ExtensionUtils() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public synchronized static ExtensionUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ExtensionUtils();
        }
        return INSTANCE;
    }

    /**
     * Get ClassLoader for specified Extension
     * Each Class loader is initialised with the extension jars
     * After this invocation, the returned ClassLoader must be set as part of currentThread
     * before loading a class, using AwbClassLoader.setClassLoader()
     *
     * @param extensionId
     * @param className
     * @return
     */
    public synchronized ClassLoader getClassLoader(String extensionId, String className) throws ExtensionsInitializationException, IOException {
        // An extension id that is not null still has to resolve to a directory containing jars, or
        // `getExtensionJarFiles` throws.
        if (extensionId == null) {
            throw new ExtensionsInitializationException("No such extension registered");
        }
        // We will initialise our class loader with the given extension
        List<String> jarUrls = getExtensionJarFiles(extensionId);
        LOGGER.trace("Jar files {}", jarUrls);
        return getLoader(extensionId, className, jarUrls);
    }

    /**
     * Returns null both when the class is not found and when the current class loader is disabled
     * in `JobConf`. Callers cannot tell these cases apart.
     */
    public synchronized Class getClassFromCurrentClassLoader(String className) {
        Class aClass = null;
        if(!JobConf.getInstance().isCurrentClassLoaderDisabled()) {
            try {
                aClass = Thread.currentThread().getContextClassLoader().loadClass(className);
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Class {} not Found in ClassLoader ", className);
            }
        }
        return aClass;
    }

    /**
     * Adds the jars of the specified extension to the SparkContext
     *
     * @param spark
     * @param extensionId
     */
    public synchronized void addJarsToSparkContext(SparkSession spark, String extensionId) throws ExtensionsInitializationException, IOException {
        // Listing runs before the try block, so a missing or empty jar directory throws
        // `ExtensionsInitializationException` directly rather than being wrapped.
        List<String> extensionJarList = getExtensionJarFiles(extensionId);

        try {
            // A null session fails here, inside the try, and is rethrown through
            // `IWRunTimeException.propagate` with the `EXTENSIONS_EXECUTION_ERROR` code.
            Preconditions.checkState(spark != null, "Spark Session not available");
            extensionJarList.forEach(jarFile -> {
                LOGGER.debug("Adding Jar to Spark {}", jarFile);
                spark.sparkContext().addJar(jarFile);
            });
        } catch (Exception e) {
            LOGGER.error("Exception {}", e.getMessage());
            IWRunTimeException.propagate(e, "EXTENSIONS_EXECUTION_ERROR");
        }
    }

    private List<String> getExtensionJarFiles(String extensionId) throws ExtensionsInitializationException, IOException {
        String extensionPath = PipelineUtil.getExtensionPath(extensionId);
        // The file system implementation is chosen from the path itself. Null and empty listings
        // are both treated as a missing extension.
        List<String> jarFiles = FileSystemFactory.getFileSystem(extensionPath).listFiles(extensionPath);
        if (jarFiles == null || jarFiles.isEmpty()) {
            String error = "No jars found at extension path " + extensionPath;
            LOGGER.error(error);
            throw new ExtensionsInitializationException(error);
        }
        return jarFiles;
    }

    private ClassLoader getLoader(String extensionName, String className, List<String> jarUrls) {
        // A cache hit skips both the class probe and the jar list, even though the jars were
        // already listed by the caller.
        ClassLoader classLoader = extensionToClassLoaderMap.get(extensionName);
        if (classLoader == null) {
            // Probing the class through `getClassFromCurrentClassLoader` respects the `JobConf`
            // switch. When that switch is set, a new loader is always built.
            if (getClassFromCurrentClassLoader(className) != null) {
                // The class is already reachable, so use the current class loader
                classLoader = Thread.currentThread().getContextClassLoader();
            } else {
                // The parent of each extension's AwbClassLoader
                // is the current context class loader
                classLoader = new AwbClassLoader(new URL[0], Thread.currentThread().getContextClassLoader());
                // The lambda below needs an effectively final variable, and `classLoader` is
                // reassigned above.
                ClassLoader finalClassLoader = classLoader;
                jarUrls.forEach(((AwbClassLoader) finalClassLoader)::addURL);
            }
            // Both kinds of loader are cached, so an extension whose class was first found in the
            // context loader never gets its own jars added.
            extensionToClassLoaderMap.put(extensionName, classLoader);
        }
        return classLoader;
    }
}
