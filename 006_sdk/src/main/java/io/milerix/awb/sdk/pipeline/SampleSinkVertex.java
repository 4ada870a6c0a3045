/*
 * Sink vertex reporting, as a boxed Boolean, whether to create a sample.
 */
package io.milerix.awb.sdk.pipeline;

public interface SampleSinkVertex extends SinkVertex {
    Boolean shouldCreateSample();
}
