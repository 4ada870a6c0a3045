package io.milerix.awb.sdk.pipeline;

/**
 * Represents an end of the pipeline
 *
 * */
public interface SinkVertex extends EndVertex {
}
