/*
 * Serves one interactive request per call. The base64 "sql" argument holds the request JSON, which
 * the request type turns into a request object, a job context and a matching driver; the driver
 * then runs prepare, validate and execute, and its result string is returned. Any exception or
 * error becomes a serialized PipelineResponse carrying the error. The exception is Databricks:
 * there an invalid interactive cluster state restarts the session, starts the cluster and retries
 * the whole request recursively. The retry count lives on the instance and is shared by every
 * request the handler serves.
 */
package io.milerix.awb.driver;

import com.google.common.base.Throwables;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.conf.JobConfBuilder;
import io.milerix.awb.context.JobContext;
import io.milerix.awb.dispatcher.job.JobFactory;
import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.exception.InteractivePipelineException;
import io.milerix.awb.sdk.engine.ExecutionMode;
import io.milerix.awb.sdk.execution.factory.ExecutionHandler;
import io.milerix.awb.sdk.job.handler.InteractiveJobHandler;
import io.milerix.awb.sdk.job.interactive.RequestType;
import io.milerix.awb.sdk.session.ExecutionEngineSession;
import io.milerix.awb.utils.IOUtil;
import io.milerix.awb.utils.ResourceUtils;
import io.milerix.awb.utils.Util;
import io.milerix.awb.utils.config.AwbPathUtil;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.awb.utils.databricks.DBInteractiveClusterHelper;
import io.milerix.metadata.pipeline.interactive.response.dto.ErrorWrapper;
import io.milerix.metadata.pipeline.interactive.response.dto.PipelineResponse;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker that interfaces with job drivers for interactive request handling.
 */
public class InteractiveJobHandlerImpl implements InteractiveJobHandler {

    private Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    public static final String REQUEST_ID = "id";
    public static final String REQUEST_SQL = "sql";
    public static final String REQUEST_TYPE = "requestType";
    /**
     * The counter is only incremented, never reset, so at most maxRetryCount cluster-restart
     * retries happen across all requests on this instance.
     */
    private AtomicInteger retryCounter = new AtomicInteger(0);
    private int maxRetryCount = 5;

    public static CommandLine getCommandLine(String[] args) throws ParseException {
        // All three options are required, so a missing id, sql or requestType makes parse throw;
        // handleRequest then reports it as an error response.
        Options options = new Options().addOption(createOption(REQUEST_ID, "Request id")).addOption(
                createOption(REQUEST_SQL, "Request sql")).addOption(
                createOption(REQUEST_TYPE, "Request type"));
        CommandLineParser parser = new GnuParser();
        return parser.parse(options, args);
    }

    private static Option createOption(String argName, String description) {
        // OptionBuilder settings are static and consumed by create, so these calls must run as one
        // unbroken sequence per option.
        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(argName);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription(description);
        return OptionBuilder.create(argName);
    }

    public String handleRequest(String[] requestArgs) {
        JobContext jobContext = null;
        try {
            CommandLine cmd = getCommandLine(requestArgs);
            // The sql argument is base64 of the request JSON, and the decoded bytes become the
            // string passed to getRequestObject.
            String requestJson = new String(Base64.getDecoder().decode(cmd.getOptionValue(REQUEST_SQL).getBytes()));
            Properties iwConf = IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());
            JobConf jobConf = new JobConfBuilder().withIWConf(iwConf).build();
            jobConf.setIWErrorConf(IOUtil.getPropertiesFromFile(AwbPathUtil.getIWErrorPropertiesPath()));
            RequestType requestType = RequestType.of(cmd.getOptionValue(REQUEST_TYPE));
            Object requestObject = JobFactory.getRequestObject(requestType, requestJson);
            // jobContext is assigned only here, so a failure before this line leaves it null,
            // which rules out both the retry path and tagging errors with a node id.
            jobContext = ResourceUtils.createJobContext(requestObject, requestType);
            JobDriver interactiveJobDriver = JobFactory.getInteractiveJobDriver(requestType);
            String metadataServiceImplClass = AwbUtil.getMetadataServiceImpl();
            jobConf.setMetadataServiceImplClass(metadataServiceImplClass);
            // Metadata access is initialised from a conf that already has the metadata service
            // class set, before the driver's prepare runs.
            MetadataAccessFactory.getInstance(Util.toProperties(jobConf));
            // The stages run in the order JobDriver lays out, and the result is read only after
            // execute.
            interactiveJobDriver.prepare(jobContext);
            interactiveJobDriver.validate(jobContext);
            interactiveJobDriver.execute(jobContext);
            String response = interactiveJobDriver.getExecutionResult();
            return response;
        } catch (Exception | Error e) {
            e.printStackTrace();
            // The conditions short-circuit, so the counter grows only for a Databricks
            // invalid-cluster-state error with a context present; the sixth such error gives 6 > 5
            // and falls through to the error response.
            if (jobContext != null
                    && ExecutionMode.Env.DATABRICKS == AwbUtil.getExecutionEnvironment()
                    && isInvalidClusterStateError(e)
                    && retryCounter.incrementAndGet() <= maxRetryCount) {
                    ExecutionEngineSession executionEngineSession =
                            ExecutionHandler.getInstance()
                            .getHandler(jobContext.getBatchEngine())
                            .getSession(jobContext);
                    // The old session is shut down, the cluster is started and a session is
                    // fetched again for the same context before the request is replayed.
                    executionEngineSession.shutdownSession();
                    DBInteractiveClusterHelper dbInteractiveClusterHelper = new DBInteractiveClusterHelper();
                    dbInteractiveClusterHelper.startCluster();
                    ExecutionHandler.getInstance()
                             .getHandler(jobContext.getBatchEngine())
                             .getSession(jobContext);
                    // The recursive call re-parses and rebuilds everything from the raw arguments,
                    // and its depth is bounded by maxRetryCount.
                    return handleRequest(requestArgs);
            } else {
                PipelineResponse pipelineResponse = new PipelineResponse();
                pipelineResponse.setErrors(AwbUtil.convertToErrorWrapper(e));
                // Only the first error is tagged with the view node id, and only when both the
                // error list and the node id exist.
                if (pipelineResponse.getErrors() != null && pipelineResponse.getErrors().size() > 0 && jobContext != null && jobContext.getViewNodeId() != null) {
                    ((ErrorWrapper) pipelineResponse.getErrors().get(0)).setErrorNodeId(jobContext.getViewNodeId());
                }
                return AwbUtil.serialize(pipelineResponse);
            }
        }
    }

    /**
     * Looks for the cluster-state text in three places: the throwable's own message, a root cause,
     * and the fields of any InteractivePipelineException in the causal chain; null gives false.
     */
    private boolean isInvalidClusterStateError(Throwable e) {
        if (e == null) {
            return false;
        }
        String errorMessage;
        if (containsInvalidClusterStateErrorMessage(e.getMessage())) {
            return true;
        }
        Throwable rootCause = null;
        // For an IWRunTimeException the root cause is taken from its propagated exception when one
        // exists; otherwise it comes from e itself.
        if(e instanceof IWRunTimeException) {
            IWRunTimeException iwRunTimeException = (IWRunTimeException) e;
            if(iwRunTimeException.getPropagatedException() != null) {
                rootCause = Throwables.getRootCause(iwRunTimeException.getPropagatedException());
            }
        }
        if(rootCause == null) {
            rootCause = Throwables.getRootCause(e);
        }
        if(rootCause != null) {
            errorMessage = rootCause.getMessage();
            if (containsInvalidClusterStateErrorMessage(errorMessage)) {
                return true;
            }
        }
        for(Throwable t : Throwables.getCausalChain(e)) {
            if(t instanceof InteractivePipelineException) {
                InteractivePipelineException interactivePipelineException = (InteractivePipelineException)t;
                if (containsInvalidClusterStateErrorMessage(interactivePipelineException.getErrorTitle())
                        || containsInvalidClusterStateErrorMessage(interactivePipelineException.getDetailedErrorMessage())
                        || containsInvalidClusterStateErrorMessage(interactivePipelineException.getStackTraceAsString()))
                   return true;
            }
        }
        return false;
    }

    /**
     * A message matches on "INTERACTIVE_CLUSTER_INVALID_STATE" alone, or on "HTTP ERROR: 400" and
     * "INVALID_STATE" together; "HTTP ERROR: 400 ... INVALID_STATE" is true, while "INVALID_STATE"
     * without the 400 text is false.
     */
    private boolean containsInvalidClusterStateErrorMessage(String errorMessage) {
        if (errorMessage == null) {
            return false;
        }
        if (errorMessage.contains("INTERACTIVE_CLUSTER_INVALID_STATE")) {
            return true;
        }
        if (errorMessage.contains("HTTP ERROR: 400")
                && errorMessage.contains("INVALID_STATE")) {
            return true;
        }
        return false;
    }
}
