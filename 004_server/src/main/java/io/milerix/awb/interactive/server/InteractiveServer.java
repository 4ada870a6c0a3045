/*
 * Starts a Vert.x HTTP server on one shared Router, with the worker pool size and metrics switch
 * read from ConfigUtil. The router gets a ping route, routes from each registered
 * InteractiveRouter and, if enabled, a Prometheus scrape route. The constructor creates Vertx and
 * starts listening at once. The router and event bus are exposed for routers to build on.
 * addRouter must come before addHandlers, because addHandlers mounts routes only for routers
 * registered so far. A JVM shutdown hook calls cleanup on each registered router.
 */
package io.milerix.awb.interactive.server;

import com.google.common.collect.Lists;

import io.milerix.awb.interactive.server.routers.InteractiveRouter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.micrometer.MicrometerMetricsOptions;
import io.vertx.micrometer.PrometheusScrapingHandler;
import io.vertx.micrometer.VertxPrometheusOptions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractiveServer {

    public static final String DT_SERVER_HOST = "DT_HOST";
    public static final String DT_SERVER_PORT = "DT_PORT";

    public static final String DT_ENABLE_SERVER_METRICS = "dt_enable_server_metrics";

    public static final String DT_VERTX_WROKER_POOL_SIZE = "dt_vertx_worker_pool_size";

    public static final String basePath = "/services/dt/server";

    public static final String pipelineBasePath = String.format("%s%s", basePath, "/api/builder/pipeline");

    public static final String pingPath = String.format("%s%s", pipelineBasePath, "/ping");

    public static final String metricsPath = String.format("%s%s", basePath, "/metrics");

    private static final String version = "4.0";

    private Vertx vertx;

    private Router router;

    private EventBus eventBus;

    private List<InteractiveRouter> routers;

    private String serverURl;

    private boolean enableServerMetrics = true;

    private int vertxWrokerPoolSize = 40;

    private static Logger LOGGER = LoggerFactory.getLogger(InteractiveServer.class);

    public InteractiveServer(String host, int port) {

        // These settings are read before getVertxOptions runs, because the pool size and metrics
        // choice must be fixed when the Vertx instance is created.
        enableServerMetrics =  ConfigUtil.getBoolean(DT_ENABLE_SERVER_METRICS, enableServerMetrics);

        if(ConfigUtil.getString(DT_VERTX_WROKER_POOL_SIZE) != null){
            vertxWrokerPoolSize = ConfigUtil.getInt(DT_VERTX_WROKER_POOL_SIZE);
        }

        vertx = Vertx.vertx(getVertxOptions());

        router = Router.router(vertx);
        // Registered on every path ahead of other handlers, so request bodies are buffered before
        // any route reads them as a string.
        router.route().handler(BodyHandler.create());

        eventBus = vertx.eventBus();
        routers = Lists.newArrayList();

        HttpServerOptions serverOptions = new HttpServerOptions();
        serverOptions.setHost(host);
        serverOptions.setPort(port);

        HttpServer httpServer = vertx.createHttpServer(serverOptions);
        httpServer.requestHandler(router);
        // Binding is asynchronous: the constructor returns before it finishes. On failure the
        // whole Vertx instance is closed.
        httpServer.listen(httpServerAsyncResult -> {
            if (httpServerAsyncResult.succeeded()) {
                LOGGER.info("DT vert.x server started");
            } else {
                httpServerAsyncResult.cause().printStackTrace();
                LOGGER.error("Failed to initialize DT vert.x server: {}", httpServerAsyncResult.cause().getCause());
                vertx.close();
            }
        });

        serverURl = String.format("http://%s:%s", host, port);

        addShutDownHook();
    }

    public String getServerURl() {
        return serverURl;
    }

    public boolean isEnableServerMetrics() {
        return enableServerMetrics;
    }

    public void addHandlers(){
        try{
            addPingHandler();

            // Any exception here is caught and printed. A router that throws leaves later routers
            // and the metrics route unmounted while the server keeps running.
            routers.forEach(router -> router.addRoutes());

            if(enableServerMetrics) addMetricsHandler();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addPingHandler() {
        router.get(pingPath).handler(routingContext -> {
            routingContext.response().end("{ \"r\" : \"pong 4.0!\" }");
        });
    }

    private void addMetricsHandler() {
        router.get(metricsPath).handler(getMetricsHandler());
    }

    public Router getRouter() {
        return router;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * A router added after addHandlers never has addRoutes called, but the shutdown hook still
     * calls its cleanup.
     */
    public void addRouter(InteractiveRouter router){
        routers.add(router);
    }

    private void addShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Calling shutdown hook");

            if(routers != null)
            routers.forEach(router -> router.cleanup());

            LOGGER.info("Completed shutdown shutdown hook");
        }));
    }

    private VertxOptions getVertxOptions() {
        VertxOptions vertxOptions = new VertxOptions();
        vertxOptions.setWorkerPoolSize(vertxWrokerPoolSize);

        if(enableServerMetrics) {
            //Add Metrics
            MicrometerMetricsOptions metricsOptions = new MicrometerMetricsOptions();
            metricsOptions.setEnabled(true);
            metricsOptions.setJvmMetricsEnabled(true);

            // With Prometheus enabled on the Vert.x metrics options, Vert.x and JVM meters are
            // recorded into the registry built below.
            VertxPrometheusOptions prometheusOptions = new VertxPrometheusOptions().setEnabled(true);
            metricsOptions.setPrometheusOptions(prometheusOptions);

            PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
            registry.config().commonTags("service", "dt");
            // Adding the registry to Micrometer's global composite sends meters made through the
            // static Metrics API to the same scrape. Every meter carries the tag service=dt.
            Metrics.addRegistry(registry);

            metricsOptions.setMicrometerRegistry(registry);

            vertxOptions.setMetricsOptions(metricsOptions);
        }

        return vertxOptions;
    }

    private Handler<RoutingContext> getMetricsHandler() {
        return PrometheusScrapingHandler.create();
    }


    public static void main(String args[]){
        LOGGER.info("Running interactive server...");

        //Load host and port from the IW conf file
        String host = ConfigUtil.getString(DT_SERVER_HOST);
        // getInt throws when DT_PORT is absent or not a number, which stops startup before any
        // server is created.
        int port = ConfigUtil.getInt(DT_SERVER_PORT);

        InteractiveServer server = new InteractiveServer(host, port);

        //Add InteractiveRouter
        server.addRouter(new InteractiveRouter(server));

        // Runs after addRouter so the InteractiveRouter's routes are mounted alongside ping and
        // metrics.
        server.addHandlers();
    }

}
