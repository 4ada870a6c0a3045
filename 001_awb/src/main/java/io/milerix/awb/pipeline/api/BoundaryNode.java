/*
 * Contract for a vertex that is both source and sink at a pipeline boundary, exposing the vertex
 * it wraps; it is intermediate by default.
 */
package io.milerix.awb.pipeline.api;

import io.milerix.awb.sdk.pipeline.SinkVertex;
import io.milerix.awb.sdk.pipeline.SourceVertex;
import io.milerix.awb.sdk.pipeline.Vertex;

public interface BoundaryNode<T extends Vertex> extends SourceVertex, SinkVertex {

    T getSource();

    void setBoundaryDetails(String domainId,String jobId,String pipelineId);

    default boolean isIntermediate() {
        return true;
    }
}
