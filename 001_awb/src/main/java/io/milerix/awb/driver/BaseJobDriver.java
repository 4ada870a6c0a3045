/*
 * Gives job drivers a shared lifecycle and start-up parsing. prepare caches the context's conf,
 * job id, job type and delegation token in fields, then sets up the logging context and metadata
 * access. validate looks up a validator by job type, and cleanup clears the logging context that
 * prepare set. getJobConf turns command-line arguments into a JobConf: it reads the encoded conf
 * inline or from a file, and fills in executor configs when they are absent. Subclasses supply
 * execute and may override getExecutionResult, which defaults to an empty JSON object.
 */
package io.milerix.awb.driver;

import com.google.common.base.Throwables;

import io.milerix.adapters.fs.FileSystemFactory;
import io.milerix.adapters.fs.IWFileSystem;
import io.milerix.awb.conf.JobConf;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.dispatcher.job.JobFactory;
import io.milerix.awb.job.validation.JobValidator;
import io.milerix.awb.pipeline.util.PipelineUtil;
import io.milerix.awb.session.configs.dto.ExecutorConfigMapper;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.logger.AwbLogger;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJobDriver implements JobDriver {

    /**
     * The logger is not static and is keyed by getClass(), so log lines carry the concrete
     * driver's class name.
     */
    protected Logger LOGGER = LoggerFactory.getLogger(getClass());

    protected JobConf jobConf;
    protected JobContext jobContext;
    protected String jobId;
    protected String entityJobType;
    protected String delegationToken;

    @Override
    public void prepare(JobContext jobContext) {
        this.jobContext = jobContext;
        this.jobConf = jobContext.getJobConf();
        this.jobId = jobContext.getJobId();
        this.entityJobType = this.jobConf.getEntityJobType();
        this.delegationToken = this.jobConf.getDelegationToken();
        // The cached fields stay null until prepare runs, and cleanup removes the MDC entries set
        // here.
        AwbLogger.setIWMDC(jobContext);
        // Metadata access is initialised from this job's own conf, turned into properties, before
        // any subclass step runs.
        MetadataAccessFactory.getInstance(Util.toProperties(jobContext.getJobConf()));
    }

    @Override
    public void validate(JobContext jobContext) {
        // The validator is chosen by both the job type and the conf's entity job type.
        JobValidator jobValidator = JobFactory.getJobValidator(jobContext.getJobType(), jobContext.getJobConf().getEntityJobType());
        jobValidator.validateJob(jobContext);
    }

    @Override
    public String getExecutionResult() {
        return "{}";
    }

    @Override
    public abstract void execute(JobContext jobContext);

    @Override
    public void cleanup(JobContext jobContext) {
        AwbLogger.unsetIWMDC();
    }

    protected JobConf getJobConf(String[] args) {
        CommandLine cmd = getCommandLine(createOptions(), args);
        String encodedJobConf = null;
        if (cmd.hasOption("jobConf")) {
            encodedJobConf = cmd.getOptionValue("jobConf");
        }
        // When both options are given, the file content overwrites the inline value, so
        // jobConfPath wins.
        if(cmd.hasOption("jobConfPath")) {
            String jobConfPath = cmd.getOptionValue("jobConfPath");
            try {
                IWFileSystem fs = FileSystemFactory.getFileSystem(jobConfPath);
                encodedJobConf = fs.readFileToString(jobConfPath);
            } catch (IOException e) {
                // Read failures surface as unchecked exceptions and end start-up.
                throw new RuntimeException(e);
            }
        }
        // getCommandLine has already required one of the two options, so encodedJobConf arrives
        // here as the inline value or the file content.
        JobConf jobConf = PipelineUtil.getJobConf(encodedJobConf);
        // A job conf the dispatcher did not make carries no executor configs: they are read here
        // as the dispatcher reads them (BaseJobStateManager.init), so the engine session registers
        // the UDFs.
        if (jobConf.getExecutorConfigs() == null) {
            jobConf.setExecutorConfigs(new ExecutorConfigMapper().map(jobConf, AwbPathUtil.getExecutorConfigYamlFilePath(), jobConf.getExecutionEngine()));
        }
        return jobConf;
    }

    private Options createOptions() {
        Options options = new Options();
        // OptionBuilder keeps its settings in static state that create consumes, so each option's
        // builder calls must stay together and end with create before the next option begins.
        org.apache.commons.cli.OptionBuilder.withType(String.class);
        org.apache.commons.cli.OptionBuilder.withArgName("jobConf");
        org.apache.commons.cli.OptionBuilder.hasArg();
        org.apache.commons.cli.OptionBuilder.withDescription("Encoded job conf");
        options.addOption(org.apache.commons.cli.OptionBuilder.create("jobConf"));

        org.apache.commons.cli.OptionBuilder.withType(String.class);
        org.apache.commons.cli.OptionBuilder.withArgName("jobConfPath");
        org.apache.commons.cli.OptionBuilder.hasArg();
        org.apache.commons.cli.OptionBuilder.withDescription("Encoded job conf path");
        options.addOption(org.apache.commons.cli.OptionBuilder.create("jobConfPath"));
        return options;
    }

    private CommandLine getCommandLine(Options options, String[] args) {

        CommandLineParser parser = new GnuParser();
        CommandLine commandLine = null;

        try {
            commandLine = parser.parse(options, args);
            // The parser treats both options as optional; this check requires at least one and
            // throws inside the try, so the same catch logs the error and prints usage.
            if(!commandLine.hasOption("jobConf")) {
                if (!commandLine.hasOption("jobConfPath"))
                    throw new IllegalArgumentException("Illegal main class args");
            }
        } catch (ParseException | IllegalArgumentException e) {
            LOGGER.error("Error while parsing {} ", AwbUtil.getErrorMessage(e));
            help(options);
            // Throwables.propagate rethrows the IllegalArgumentException unchanged and wraps the
            // checked ParseException in a RuntimeException, so the return below is reached only
            // after a successful parse.
            Throwables.propagate(e);
        }
        return commandLine;
    }

    private void help(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( "Milerix.io DF", options );

    }
}
