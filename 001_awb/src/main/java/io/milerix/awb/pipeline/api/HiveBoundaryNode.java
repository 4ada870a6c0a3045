/*
 * Boundary node that wraps a SourceNode and is also a label sink.
 */
package io.milerix.awb.pipeline.api;

import io.milerix.awb.pipeline.dto.SourceNode;
import io.milerix.awb.sdk.pipeline.LabelSinkVertex;

public interface HiveBoundaryNode extends LabelSinkVertex,BoundaryNode<SourceNode>{
}
