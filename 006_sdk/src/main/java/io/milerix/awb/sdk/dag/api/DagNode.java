/*
 * Minimal node contract for Dag: each node exposes only a string id.
 */
package io.milerix.awb.sdk.dag.api;

public interface DagNode {
    String getId();
}
