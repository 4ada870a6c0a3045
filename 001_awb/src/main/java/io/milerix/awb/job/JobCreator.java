/*
 * Single-method contract whose implementations build and save a follow-up job entity.
 */
package io.milerix.awb.job;

public interface JobCreator {

    void createJob();

}
