package io.milerix.dispatcher.job.conf;

/**
 * Launch settings of a job run as a local process.
 */
public class NativeDispatcherJobConf extends DispatcherJobConf {
}
