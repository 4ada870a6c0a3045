/*
 * Holds the Env enum naming the environments a job may run in.
 */
package io.milerix.awb.sdk.engine;

public class ExecutionMode {

    public enum Env {
        DATABRICKS, HADOOP;


    }
}
