/*
 * Names the two job kinds; getJobType returns the constant's name unchanged.
 */
package io.milerix.awb.sdk.job;

public enum JobType {
    AWB_BATCH, AWB_INTERACTIVE;
    public String getJobType(){
        return name();
    }
}
