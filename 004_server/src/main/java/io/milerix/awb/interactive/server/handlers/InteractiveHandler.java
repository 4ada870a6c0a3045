/*
 * Serves one request type over HTTP by running an interactive job and relaying its result back
 * through the Vert.x event bus. A consumer is registered with consumeEventBusData on a request id,
 * then fireInteractiveJob runs the job on a new thread and PUTs the base64-wrapped result to this
 * server's own path plus "/event". That route, set up by createResponseEventHandler, decodes the
 * data and sends it to the request id address, where the waiting consumer writes the HTTP reply.
 * Job errors skip the PUT and go straight onto the event bus. Micrometer meters exist only when
 * server metrics are enabled.
 */
package io.milerix.awb.interactive.server.handlers;

import com.google.common.base.Throwables;

import io.milerix.awb.interactive.server.InteractiveServer;
import io.milerix.awb.sdk.job.handler.InteractiveJobHandler;
import io.milerix.awb.sdk.job.interactive.RequestType;
import io.milerix.awb.utils.config.AwbUtil;
import io.milerix.metadata.pipeline.interactive.response.dto.EventResponse;
import io.milerix.metadata.pipeline.interactive.response.dto.PipelineResponse;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Interactive Handler for implementing handlers */
public abstract class InteractiveHandler {

    /**
     * Flag names paired with their values in the argument array that fireInteractiveJob builds.
     */
    private static final String REQUEST_ID = "-id";
    private static final String REQUEST_SQL = "-sql";
    private static final String REQUEST_TYPE = "-requestType";
    /**
     * Loaded by name and built through its public no-argument constructor for every job; the cast
     * to InteractiveJobHandler fails at run time if the class does not implement it.
     */
    private static final String INTERACTIVE_DRIVER_CLASS = "io.milerix.awb.driver.InteractiveJobHandlerImpl";

    /**
     * Updated from job threads, hence atomic, and only after a job's response was PUT
     * successfully; cleanup divides time by count for the mean.
     */
    private AtomicLong totalRequests = new AtomicLong();
    /**
     * Read by the in-progress gauge and changed only when server metrics are enabled.
     */
    private AtomicInteger inProgressRequestCounter = new AtomicInteger();
    private AtomicLong totalTimeToServeRequests = new AtomicLong();

    protected EventBus eventBus;

    protected Router router;

    protected InteractiveServer server;

    protected String path;

    protected RequestType requestType;

    /**
     * These meters stay null when server metrics are disabled; each use is guarded by the same
     * isEnableServerMetrics check.
     */
    private Counter totalRequestCounter;
    private Counter totalServedRequestCounter;
    private Gauge inProgressRequests;
    private DistributionSummary latencyDistribution;
    private DistributionSummary requestSizeDistribution;
    private DistributionSummary responseSizeDistribution;

    private AuthenticationService authService;

    /**
     * Built from getClass(), so entries are logged under the concrete subclass name.
     */
    protected Logger LOGGER = LoggerFactory.getLogger(getClass());

    public InteractiveHandler(InteractiveServer server, RequestType requestType, String path) {
        this.server = server;
        this.path = path;
        this.requestType = requestType;

        router = server.getRouter();
        eventBus = server.getEventBus();

        // Metrics are registered once here, so the enable flag is read at construction.
        if(server.isEnableServerMetrics())
            registerMetrics();

        authService = new AuthenticationServiceImpl(new ServiceContext(),CommonsUtil.getPlatformConfig());
    }

    /**
     * Prefixes every meter with "dt." plus the lowercase request type name, so a type named FOO
     * gives dt.foo.requests. The global registry returns the existing meter for a repeated name
     * and tags, so handlers of the same type share meters.
     */
    private void registerMetrics() {
        //Register metrics

        String metricNamePrefix = "dt."+requestType.name().toLowerCase();
        // create a counter
        totalRequestCounter = Counter.builder(metricNamePrefix+".requests")
                .description("Total requests of type "+requestType)
                .register(Metrics.globalRegistry);

        // create a counter
        totalServedRequestCounter = Counter.builder(metricNamePrefix+".served.requests")
                .description("Total served requests of type "+requestType)
                .register(Metrics.globalRegistry);

        // count in progress requests
        inProgressRequests = Gauge.builder(metricNamePrefix+".inProgress.requests", inProgressRequestCounter::get)
                .description("Total in progress requests of type "+requestType)
                .register(Metrics.globalRegistry);

        // get request latency distribution summary
        latencyDistribution = DistributionSummary.builder(metricNamePrefix+".latency.distribution")
                .description("Latency distribution of request type "+requestType)
                .register(Metrics.globalRegistry);

        // get request size distribution summary
        requestSizeDistribution = DistributionSummary
                .builder(metricNamePrefix+".request.size.distribution")
                .description("Request size distribution of request type "+requestType)
                .register(Metrics.globalRegistry);

        // get response size distribution summary
        responseSizeDistribution = DistributionSummary
                .builder(metricNamePrefix+".response.size.distribution")
                .description("Response size distribution of request type "+requestType)
                .register(Metrics.globalRegistry);

    }

    /**
     * The first message is written as the JSON reply. The consumer must be registered before the
     * job's result is sent to this address, or that message has no consumer.
     */
    protected void consumeEventBusData(RoutingContext routingContext, String requestId) {
        MessageConsumer<Object> consumer = eventBus.consumer(requestId);
        consumer.handler(message -> {
            // Unregistering on the first message makes the consumer one-shot, so the response is
            // ended only once.
            consumer.unregister();
            LOGGER.debug("Got Message in Event Bus for requestId {}: {}", requestId, message);
            routingContext.response()
                    .putHeader("content-type", "application/json; charset=utf-8")
                    .end(message.body().toString());
        });
    }

    /**
     * The returned status only tells the PUT caller whether the body parsed, not whether any
     * consumer received the message.
     */
    protected JsonObject sendEventBusData(RoutingContext routingContext) {
        String output = routingContext.getBodyAsString();

        JsonObject response = new JsonObject();

        LOGGER.debug("received output to server: {}", output);

        try {
            EventResponse request = new ObjectMapper().readValue(output, EventResponse.class);

            String requestId = request.getId();
            String data = request.getData();

            // new String without a charset uses the platform default, the same default getBytes
            // used when the job side encoded it.
            eventBus.send(requestId, new String(java.util.Base64.getDecoder().decode(data)));
            response.put("status", "success");
            LOGGER.info("Status succeeded");

        } catch (IOException e) {
            // On a parse failure the status reads "failure: " plus the message and nothing is sent
            // on the event bus.
            e.printStackTrace();
            response.put("status", String.format("failure: %s", e.getMessage()));
        }

        return response;
    }

    /**
     * sendResponseData targets this route when it is registered with the same path as the path
     * field.
     */
    protected void createResponseEventHandler(String path)  {

        router.put(String.format("%s%s", path, "/event")).handler(routingContext ->
                routingContext.response()
                        .putHeader("content-type", "application/json; charset=utf-8")
                        .end(sendEventBusData(routingContext).toString()));
    }

    /**
     * Returns at once; the job, metrics updates and delivery run on a new thread per call. The
     * requestType parameter shadows the field and is what the job receives.
     */
    protected void fireInteractiveJob(String requestId, String requestJson, RequestType requestType, String responsePath) {

        new Thread(() -> {

            //update pre metrics
            updateMetricsPreServeRequest(requestJson);

            long startTime = System.currentTimeMillis();
            try {

                LOGGER.info(String.format("Got request at %s%s. Request Id is %s, Request param is : %s ", server.getServerURl(), responsePath, requestId, requestJson));

                // Base64 keeps the request JSON as one argument; the array reads -id, id, -sql,
                // encoded JSON, -requestType, type.
                String requestData = new String(Base64.getEncoder().encode(requestJson.getBytes()));
                String requestArgs[] = new String[]{REQUEST_ID, requestId, REQUEST_SQL, requestData, REQUEST_TYPE, String.valueOf(requestType)};

                InteractiveJobHandler interactiveJobHandler = (InteractiveJobHandler) Class.forName(INTERACTIVE_DRIVER_CLASS)
                        .getConstructor().newInstance();
                String responseData = interactiveJobHandler.handleRequest(requestArgs);

                // The result reaches the event bus through an HTTP round trip to this server's own
                // /event route, which does the decode and send.
                sendResponseData(requestId, responseData);

                long endTime =  System.currentTimeMillis();

                //update post request metrics
                updateMetricsPostServeRequest(responseData, endTime-startTime);

                // Reached only when both the job and the PUT succeed, so failed requests are left
                // out of the totals and the average.
                totalRequests.incrementAndGet();
                totalTimeToServeRequests.addAndGet((endTime - startTime));

                LOGGER.debug("Total time to serve request id {} is {} ms",requestId, (endTime - startTime));
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("error while trying to run interactive job: {}", Throwables.getStackTraceAsString(e));
                // Any failure, including a failed PUT, is wrapped in a PipelineResponse and sent
                // to the request id address, so the waiting consumer still gets a reply.
                PipelineResponse pipelineResponse = new PipelineResponse();
                pipelineResponse.setErrors(AwbUtil.convertToErrorWrapper(e));
                eventBus.send(requestId, AwbUtil.serialize(pipelineResponse));
            }
        }).start();
    }

    /**
     * The PUT body is the EventResponse's toString output, which the /event route reads back with
     * ObjectMapper, so it must be JSON with id and data fields. HTTP status is only logged; only
     * an I/O failure propagates.
     */
    private void sendResponseData(String requestId, String responseData) throws IOException {
        String responseUrl = String.format("%s%s/event", server.getServerURl(), path);
        HttpPut put = new HttpPut(responseUrl);
        put.setHeader("Content-Type", "application/json");

        LOGGER.info("Response data  is " + responseData);

        EventResponse response = new EventResponse();

        response.setId(requestId);
        response.setData(Base64.getEncoder().encodeToString(responseData.getBytes()));

        LOGGER.info("sending response to {} with data: {}", responseUrl, response.toString());

        StringEntity responseEntity = new StringEntity(response.toString());
        put.setEntity(responseEntity);

        // Try-with-resources closes both the response and the client built for this one call.
        try (CloseableHttpClient client = HttpClientBuilder.create().build();
             CloseableHttpResponse httpResponse = client.execute(put)) {
            LOGGER.debug("response sent with status {}", httpResponse.getStatusLine());
        }
    }

    public long getTotalRequests() {
        return totalRequests.get();
    }

    public long getTotalTimeToServeRequests() {
        return totalTimeToServeRequests.get();
    }

    private void updateMetricsPreServeRequest(String requestData) {

        if(server.isEnableServerMetrics()) {
            totalRequestCounter.increment();
            inProgressRequestCounter.incrementAndGet();

            // Records whole kilobytes by integer division: 2500 bytes records 2, under 1000 bytes
            // records 0.
            requestSizeDistribution.record(requestData.getBytes().length/1000);
        }
    }

    private void updateMetricsPostServeRequest(String responseData, long duration) {

        if(server.isEnableServerMetrics()) {

            totalServedRequestCounter.increment();
            inProgressRequestCounter.decrementAndGet();

            responseSizeDistribution.record(responseData.getBytes().length/1000);

            // Milliseconds divided by 1000 with integer division, so 1500 ms records 1 and
            // anything under a second records 0.
            latencyDistribution.record(duration/1000);
        }

    }

    /**
     * Implementations register their routes on router for path.
     */
    public abstract void createInteractiveHandler();

    public void cleanup() {
        //Print stats;
        LOGGER.info(String.format("Total requests at %s%s are %d", server.getServerURl(), path, totalRequests.get()));

        if(totalRequests.get() > 0){
            // For example, 3 served requests totalling 900 ms log 300.00; the guard above avoids
            // dividing by zero.
            double avgTimeToServeRequests = ((double) totalTimeToServeRequests.get() / totalRequests.get());
            LOGGER.info(String.format("Total avg time to serve requests at %s%s is %.2f",server.getServerURl(), path, avgTimeToServeRequests));
        }
    }

    /**
     * The handler runs only after ApiUtil.doAuthentication reports success.
     */
    protected void validateRequest(RoutingContext routingContext, Handler<RoutingContext> handler){

        try {
            //Do Authentication
            ApiUtil.doAuthentication(routingContext, authService, authHandler -> {

                if (authHandler.succeeded()) {

                    handler.handle(routingContext);

                } else {
                    // A failed check answers 401 with the cause's message and the handler is never
                    // called.
                    ApiUtil.sendError(routingContext, 401, authHandler.cause().getMessage());
                }

            });
        }catch (Throwable t){
            t.printStackTrace();
            LOGGER.error(String.format("Exception %s", t.getMessage()));
            // Anything thrown while starting authentication is logged and rethrown as IWException,
            // with only its message passed on.
            throw new IWException(t.getMessage());
        }

    }
}
