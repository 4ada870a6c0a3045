/*
 * Pipeline vertex type, adding nothing to DagNode beyond its name.
 */
package io.milerix.awb.sdk.pipeline;

import io.milerix.awb.sdk.dag.api.DagNode;

public interface Vertex extends DagNode {
}
