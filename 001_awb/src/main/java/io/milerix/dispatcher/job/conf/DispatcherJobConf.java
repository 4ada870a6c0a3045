package io.milerix.dispatcher.job.conf;

import java.util.Properties;

/**
 * Launch settings of a dispatched job; additionalConfigs go to the job as they are.
 */
public abstract class DispatcherJobConf {

    /**
     * Null until set; the getter returns this same Properties object, not a copy.
     */
    private Properties additionalConfigs;

    public Properties getAdditionalConfigs() {
        return additionalConfigs;
    }

    public void setAdditionalConfigs(Properties additionalConfigs) {
        this.additionalConfigs = additionalConfigs;
    }
}
