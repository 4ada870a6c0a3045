/*
 * Loads the executor settings for one batch engine from a YAML file. map reads the file through
 * the file system that matches its path and substitutes job-configuration values into the text. It
 * then parses the text as a stream of YAML documents, each one an ExecutorConfigs, and returns the
 * first whose batchEngine matches the one requested, ignoring case. A null engine or no matching
 * document gives null. Read, substitution and parse errors are printed and rethrown unchecked.
 */
package io.milerix.awb.session.configs.dto;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.utils.VariableParser;
import io.milerix.awb.utils.config.AwbPathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorConfigMapper {
    private static Logger LOGGER = LoggerFactory.getLogger(ExecutorConfigMapper.class);

    public ExecutorConfigs map(final JobConf jobConf, final String yamlPath, final String batchEngine) {
        try {
            if (batchEngine == null) {
                return null;
            }
            // The UDF path goes into jobConf before the text is substituted, since substitution on
            // the next lines reads values from this jobConf.
            jobConf.setIWHDFSUdfHome(AwbPathUtil.getUDFsHDFSPath());
            String originalYamlContent = fetchYamlContent(yamlPath);
            String modifiedYamlContent = assignValuesToVariables(jobConf, originalYamlContent);
            List<ExecutorConfigs> executorConfigsList = mapToExecutorConfigs(modifiedYamlContent);
            for (ExecutorConfigs executorConfigs : executorConfigsList) {
                // The match ignores case, so "spark" matches a document with batchEngine "SPARK";
                // a document with no batchEngine never matches.
                if (batchEngine.equalsIgnoreCase(executorConfigs.getBatchEngine()))
                    return executorConfigs;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrows the exception, so the null below is returned only when no document matched.
            Throwables.propagate(e);
        }
        return null;
    }

    private String fetchYamlContent(String yamlPath) throws IOException {
        final IWFileSystem iwFileSystem = FileSystemFactory.getFileSystem(yamlPath);
        InputStream inputStream = iwFileSystem.read(yamlPath);
        // Reads the whole stream into one string using the platform default character set.
        String yamlContent = IOUtils.toString(inputStream);
        return yamlContent;
    }

    private String assignValuesToVariables(JobConf jobConf, String originalYamlContent) {
        VariableParser variableParser = new VariableParser();
        return variableParser.assignValuesToVariable(jobConf, originalYamlContent);
    }

    private List<ExecutorConfigs> mapToExecutorConfigs(String yamlContent) {
        List<ExecutorConfigs> executorConfigs = Lists.newArrayList();
        try {
            YAMLFactory yaml = new YAMLFactory();
            ObjectMapper mapper = new ObjectMapper(yaml);
            YAMLParser parser = yaml.createParser(yamlContent);
            // Each YAML document, separated by "---", becomes one ExecutorConfigs; readAll
            // collects them in file order.
            List<ExecutorConfigs> configObjects = mapper.readValues(parser, new TypeReference<ExecutorConfigs>() {}).readAll();
            if (configObjects != null) {
                configObjects.forEach(configObject -> executorConfigs.add((ExecutorConfigs) configObject));
            }
        } catch (IOException e) {
            LOGGER.error("Error occurred while parsing executor configurations: {}", Throwables.getStackTraceAsString(e));
            Throwables.propagate(e);
        }

        return executorConfigs;
    }
}
