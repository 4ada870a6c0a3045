/*
 * Collects up to six optional property sets through chained with-calls and turns them into one
 * JobConf in build. The general, extra and pipeline-advance sets are merged into a single flat
 * property map that seeds the JobConf. The pipeline-advance, Spark, Hive and Impala sets are also
 * attached to it as separate groups, and any set left unset is skipped.
 */
package io.milerix.awb.conf;

import java.util.Map;
import java.util.Properties;

public class JobConfBuilder {

    private Properties iwConf;
    private Properties pipelineAdvanceConf;
    private Properties sparkConf;
    private Properties hiveConf;
    private Properties impalaConf;
    private Properties extraConf;

    public JobConfBuilder withIWConf(Properties iwConf){
        this.iwConf = iwConf;
        return this;
    }

    public JobConfBuilder withEntityAdvanceConf(Properties pipelineAdvanceConf){
        this.pipelineAdvanceConf = pipelineAdvanceConf;
        return this;
    }

    public JobConfBuilder withSparkConf(Properties sparkConf){
        this.sparkConf = sparkConf;
        return this;
    }

    public JobConfBuilder withHiveConf(Properties hiveConf){
        this.hiveConf = hiveConf;
        return this;
    }

    public JobConfBuilder withImpalaConf(Properties impalaConf){
        this.impalaConf = impalaConf;
        return this;
    }

    public JobConfBuilder withExtraConf(Properties extraConf){
        this.extraConf = extraConf;
        return this;
    }

    public JobConf build(){
        // Merge order sets precedence because a later putAll overwrites equal keys: if iwConf has
        // a=1 and extraConf has a=2, the result holds a=2, and pipelineAdvanceConf overrides both.
        Properties finalJobConfProps = new Properties();
        if(iwConf!=null){
            finalJobConfProps.putAll(iwConf);
        }
        if(extraConf!=null){
            finalJobConfProps.putAll(extraConf);
        }
        if(pipelineAdvanceConf!=null){
            finalJobConfProps.putAll(pipelineAdvanceConf);
        }

        JobConf jobConf = JobConf.getInstance((Map) finalJobConfProps);
        if(pipelineAdvanceConf!=null){
            jobConf.setPipelineAdvanceConf(pipelineAdvanceConf);
        }
        if(sparkConf!=null){
            jobConf.setSparkConf(sparkConf);
        }
        if(hiveConf!=null){
            jobConf.setHiveConf(hiveConf);
        }
        if(impalaConf!=null){
            jobConf.setImpalaConf(impalaConf);
        }
        return jobConf;
    }
}
