/*
 * Minimal task contract: each task reports one output key as a String.
 */
package io.milerix.awb.sdk.task;

public interface Task {
    String getOutputKey();
}
