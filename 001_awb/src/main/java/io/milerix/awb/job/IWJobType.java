/*
 * Kinds of follow-up job; JobCreatorFactory builds creators for only SAMPLEDATA and CACHE.
 */
package io.milerix.awb.job;

public enum IWJobType {
    BUILD,
    METACRAWL,
    SAMPLEDATA,
    CACHE,
    INTERACTIVE
}
