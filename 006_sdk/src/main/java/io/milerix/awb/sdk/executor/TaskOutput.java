package io.milerix.awb.sdk.executor;

/**
 * Base Class for all Task Outputs
 * */
public interface TaskOutput {
}
