/*
 * Pipeline start vertex; only re-declares getId inherited through DagNode.
 */
package io.milerix.awb.sdk.pipeline;

public interface SourceVertex extends Vertex {
    @Override
    String getId();
}
