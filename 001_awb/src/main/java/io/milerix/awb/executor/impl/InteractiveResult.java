package io.milerix.awb.executor.impl;

/**
 * marker interface for helping classify the results
 */
public interface InteractiveResult {
}
