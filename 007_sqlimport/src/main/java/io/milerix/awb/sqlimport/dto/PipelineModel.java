/*
 * Carries the generated pipeline and its parameter list under model and pipeline_parameters, plus
 * a wrapper that never appears in JSON. With NON_NULL on the class, any field still null is left
 * out of the output.
 */
package io.milerix.awb.sqlimport.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.awb.pipeline.dto.Pipeline;
import io.milerix.awb.sqlimport.util.PipelineWrapper;
import io.milerix.metadata.impl.dto.job.entity_configs.KVPair;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PipelineModel {

    public static final String MODEL_KEY = "model";
    public static final String PARAMETERS_KEY = "pipeline_parameters";

    @JsonProperty(MODEL_KEY)
    private Pipeline pipeline;
    @JsonProperty(PARAMETERS_KEY)
    private List<KVPair> pipelineParameters = null;
    /**
     * Because it is ignored, a model sent back by a client arrives without it; ImportHandler
     * creates a new one whenever it builds a pipeline.
     */
    @JsonIgnore
    private PipelineWrapper pipelineWrapper;

    public Pipeline getPipeline() {
        return pipeline;
    }

    public void setPipeline(Pipeline model) {
        this.pipeline = model;
    }

    public List<KVPair> getPipelineParameters() {
        return pipelineParameters;
    }

    public void setPipelineParameters(List<KVPair> pipelineKVObjects) {
        this.pipelineParameters = pipelineKVObjects;
    }

    public PipelineWrapper getPipelineWrapper() {
        return pipelineWrapper;
    }

    public void setPipelineWrapper(PipelineWrapper pipelineWrapper) {
        this.pipelineWrapper = pipelineWrapper;
    }
}
