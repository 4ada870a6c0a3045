/*
 * Base for dispatcher-specific job helpers. Subclasses supply the dispatcher configuration, upload
 * resources and choose classpath jars. This class builds the main-class arguments from the encoded
 * JobConf and computes local-to-remote path pairs. Its two classpath collectors gather files from
 * the configured batch classpath and from extension directories into one set, split them into jars
 * and non-jar files, then optionally keep one path per file name and drop configured suffixes. The
 * file system handle is closed through cleanup when the caller is done.
 */
package io.milerix.awb.dispatcher.job;

import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.Constants;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.dispatcher.job.conf.DispatcherJobConf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public abstract class DispatcherJobHelper {

    /**
     * Closed in cleanup. Nothing in this class assigns it, so it stays null unless a subclass sets
     * it.
     */
    protected IWFileSystem fs;
    protected JobConf jobConf;

    public DispatcherJobHelper(JobConf jobConf) {
        this.jobConf = jobConf;
    }

    public abstract DispatcherJobConf getJobConf();

    public abstract void uploadResources() throws IOException;

    public abstract List<String> getClassPathJars();

    /**
     * Returns exactly two arguments, a flag and the encoded configuration, so the launched main
     * class receives the whole JobConf as a single string.
     */
    public String[] getMainClassArgs() {
        String encodedJobConf = PipelineUtil.getEncodedJobConf(jobConf);
        return new String[] {"-jobConf", encodedJobConf};
    }

    public void cleanup() throws IOException {
        // The null check lets helpers that never opened a file system call cleanup without
        // failing.
        if(fs != null) {
            fs.close();
        }
    }

    /**
     * Pairs each existing local file with a remote path under the prefix, keyed by its parent
     * directory so that same-named files from different directories stay apart. Missing files are
     * skipped, and a null list gives an empty result. With a separator of /, the file
     * /opt/lib/a.jar and prefix p give combinePath(p, "_opt_lib") followed by /a.jar.
     */
    public static List<Pair<String, String>> getLocalAndRemotePathMapping(List<String> localFilesPath, String remotePathPrefix) {
        List<Pair<String,String>> localAndRemotePathPairList = new ArrayList<>();

        if(localFilesPath != null) {
            for(String localFilePath :localFilesPath) {
                File localFile = new File(localFilePath);
                if(localFile.exists()) {
                    final String localFileParentDir = localFile.getParent();
                    final String localFileName = localFile.getName();

                    //remoteFileParentDir is baseDir + local parent dir (with replaced directory separator)
                    final String remoteFileParentDir = Util.combinePath(remotePathPrefix, localFileParentDir.replace(Constants.DIRECTORY_PATH_SEPARATOR, "_"));

                    final String remoteFilePath = remoteFileParentDir + Constants.DIRECTORY_PATH_SEPARATOR + localFileName;
                    localAndRemotePathPairList.add(new ImmutablePair<>(localFilePath, remoteFilePath));
                }
            }
        }
        return localAndRemotePathPairList;
    }

    /**
     * Unlike the path mapping, the remote path keeps only the file name. Two local files with the
     * same name therefore map to the same remote path. Nonexistent files are skipped, and a null
     * list gives an empty result.
     */
    public static List<Pair<String, String>> getLocalAndRemoteConfFilesMapping(List<String> localConfFilesPath, String remoteConfFilesHome) {
        List<Pair<String,String>> localAndRemoteConfPathPairList = new ArrayList<>();

        if(localConfFilesPath != null) {
            for(String localConfFilePath : localConfFilesPath) {
                File localConfFile = new File(localConfFilePath);
                if(localConfFile.exists()) {
                    final String localFileName = localConfFile.getName();
                    final String remoteConfFilePath = Util.combinePath(remoteConfFilesHome, localFileName);
                    localAndRemoteConfPathPairList.add(new ImmutablePair<>(localConfFilePath, remoteConfFilePath));
                }
            }
        }

        return localAndRemoteConfPathPairList;
    }

    /**
     * Maps the two local properties files, conf and error, into the remote home by file name only.
     */
    public static List<Pair<String, String>> getLocalAndRemoteIWConfPathMapping(String remoteIwConfHome) {
        List<String> localConfFilesPath = new ArrayList<>();
        localConfFilesPath.add(AwbPathUtil.getIWConfPropertiesPath());
        localConfFilesPath.add(AwbPathUtil.getIWErrorPropertiesPath());

        return getLocalAndRemoteConfFilesMapping(localConfFilesPath, remoteIwConfHome);
    }

    /**
     * The set removes exact duplicate paths gathered from the classpath and Java extension
     * directories, and then only .jar entries remain. Because the source is a HashSet, the order
     * of the returned list is unspecified.
     */
    protected List<String> getLocalClasspathJarList() {
        String localClassPath = jobConf.getDFBatchClassPath();
        Set<String> pipelineJavaExtensions = jobConf.getPipelineJavaExtensions();

        Set<String> fileSet = new HashSet<>();
        // List all the jars/files under local classpath.
        fileSet.addAll(Util.getFileListFromClasspath(localClassPath));

        // Include Java extensions
        if(pipelineJavaExtensions != null) {
            for(String extensionId: pipelineJavaExtensions) {
                String pipelineExtensionDir = PipelineUtil.getExtensionPath(extensionId);
                fileSet.addAll(Util.getFileList(pipelineExtensionDir));
            }
        }

        // Use only jars.
        List<String> classpathJarList = new ArrayList<>();
        for(String file: fileSet) {
            if(file.endsWith(".jar")) {
                classpathJarList.add(file);
            }
        }

        // Take only distinct files path
        if (jobConf.shouldIncludeUniqueJars()) {
            // With this flag, same-named jars in different directories collapse to a single path.
            classpathJarList = getUniqueFiles(classpathJarList);
        }

        // exclude files
        if (jobConf.getDTSparkExcludedJars() != null) {
            // The setting is a comma-separated list of suffixes, and any path ending in one of
            // them is dropped; for example, guava.jar removes /opt/lib/guava.jar.
            List<String> jarsToExclude = Arrays.asList(jobConf.getDTSparkExcludedJars().split(","));
            classpathJarList = excludeFiles(classpathJarList, jarsToExclude);
        }

        return classpathJarList;
    }

    /**
     * Mirror of the jar collector for non-jar files. It adds the local Python API directory and
     * Python extension directories in place of Java ones. The unique-name step reuses the same
     * flag, while exclusion reads a separate excluded-files setting.
     */
    protected List<String> getLocalClasspathFiles() {
        String localClassPath = jobConf.getDFBatchClassPath();
        Set<String> pipelinePythonExtensions = jobConf.getPipelinePythonExtensions();

        Set<String> fileSet = new HashSet<>();
        // List all the jars/files under local classpath.
        fileSet.addAll(Util.getFileListFromClasspath(localClassPath));
        // Load python script
        String localPythonScripts = AwbPathUtil.getLocalPythonAPIHome();
        fileSet.addAll(Util.getFileList(localPythonScripts));
        // Include python extensions
        if(pipelinePythonExtensions != null) {
            for(String extensionId: pipelinePythonExtensions) {
                String pipelineExtensionDir = PipelineUtil.getExtensionPath(extensionId);
                fileSet.addAll(Util.getFileList(pipelineExtensionDir));
            }
        }

        // Use only non-jar files.
        List<String> classpathConfList = new ArrayList<>();
        for(String file: fileSet) {
            if(!file.endsWith(".jar")) {
                classpathConfList.add(file);
            }
        }

        // Take only distinct files path
        if (jobConf.shouldIncludeUniqueJars()) {
            classpathConfList = getUniqueFiles(classpathConfList);
        }

        // exclude files
        if (jobConf.getDTSparkExcludedFiles() != null) {
            List<String> filesToExclude = Arrays.asList(jobConf.getDTSparkExcludedFiles().split(","));
            classpathConfList = excludeFiles(classpathConfList, filesToExclude);
        }

        return classpathConfList;
    }

    /**
     * Groups paths by the text after the last / and keeps the first path in each group, so
     * /a/x.jar and /b/x.jar yield only one of them. Which one is kept depends on input order, and
     * the result follows HashMap key order.
     */
    private List<String> getUniqueFiles(List<String> fileList) {
        Map<String, List<String>> uniqueFilesMap = new HashMap<>();

        if(fileList != null) {
            for (String file : fileList) {
                int length = file.split("/").length;
                String fileName = file.split("/")[length - 1];
                if (!uniqueFilesMap.containsKey(fileName)) {
                    List<String> filePaths = new ArrayList<>();
                    uniqueFilesMap.put(fileName, filePaths);
                }
                uniqueFilesMap.get(fileName).add(file);
            }
        }

        List<String> uniqueFileList = new ArrayList<>();
        for (String fileName : uniqueFilesMap.keySet()) {
            if (!uniqueFilesMap.get(fileName).isEmpty()) {
                uniqueFileList.add(uniqueFilesMap.get(fileName).get(0));
            }
        }

        return uniqueFileList;
    }

    /**
     * Keeps each file whose path ends with none of the exclusion entries; a single matching suffix
     * is enough to drop it.
     */
    private List<String> excludeFiles(List<String> files, List<String> filesToExclude) {
        List<String> includedFiles = new ArrayList<>();
        if (files != null && filesToExclude != null && !filesToExclude.isEmpty()) {
            for (String file : files) {
                boolean shouldExclude = false;
                for (String fileToExclude : filesToExclude) {
                    if (file.endsWith(fileToExclude))
                        shouldExclude = true;
                }
                if (!shouldExclude) {
                    includedFiles.add(file);
                }
            }
        }

        return includedFiles;
    }
}
