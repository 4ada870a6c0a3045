package io.milerix.dispatcher.job.conf;

/**
 * Launch settings of a job submitted through Livy.
 */
public class LivyDispatcherJobConf extends DispatcherJobConf {
}
