/*
 * Parses a job configuration JSON string into a Configuration and wraps it in a JobConf, first
 * replacing loosely parsed nested values with typed objects.
 */
package io.milerix.awb.conf;

import io.milerix.awb.session.configs.dto.ExecutorConfigs;
import io.milerix.awb.utils.Util;

import java.io.IOException;
import java.util.Set;

public class JobConfMapper {

    public JobConf getJobConfFrom(String jobConfJson) {
        try {
            Configuration conf = Util.parse(jobConfJson, Configuration.class);

            // Generic JSON parsing leaves nested objects as plain maps and lists, so each value is
            // written back to JSON and read again as ExecutorConfigs or a Set, which lets later
            // readers cast them directly. The two extension lists are converted only when executor
            // configs are present, and as Sets they keep no duplicate entries.
            if (conf.get("dt_executor_configs") != null) {
                Object executorConfigObject = conf.get("dt_executor_configs");
                String executorConfigJson = Util.convertObjectToJson(executorConfigObject);
                ExecutorConfigs executorConfigs = Util.convertJsonToObject(executorConfigJson, ExecutorConfigs.class);
                conf.put("dt_executor_configs", executorConfigs);

                Object javaExtensionsObjectList = conf.get("dt_pipeline_java_extensions");
                String javaExtensionsJson = Util.convertObjectToJson(javaExtensionsObjectList);
                Set<String> javaExtensionsSet = Util.convertJsonToObject(javaExtensionsJson, Set.class);
                conf.put("dt_pipeline_java_extensions", javaExtensionsSet);

                Object pythonExtensionsObjectList = conf.get("dt_pipeline_python_extensions");
                String pythonExtensionsJson = Util.convertObjectToJson(pythonExtensionsObjectList);
                Set<String> pythonExtensionsSet = Util.convertJsonToObject(pythonExtensionsJson, Set.class);
                conf.put("dt_pipeline_python_extensions", pythonExtensionsSet);
            }

            return JobConf.getInstance(conf);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
