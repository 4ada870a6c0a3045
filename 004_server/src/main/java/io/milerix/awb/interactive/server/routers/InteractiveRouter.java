/*
 * Builds a fixed list of handlers, one per interactive request type, each bound to a path mostly
 * under the server's pipeline base path. The constructor fills the list, addRoutes then calls
 * createInteractiveHandler on each handler, and cleanup sums each handler's request count and
 * serving time before cleaning it up and logging the totals.
 */
package io.milerix.awb.interactive.server.routers;

import com.google.common.collect.Lists;

import io.milerix.awb.interactive.server.InteractiveServer;
import io.milerix.awb.interactive.server.handlers.InteractiveGetHandler;
import io.milerix.awb.interactive.server.handlers.InteractiveHandler;
import io.milerix.awb.interactive.server.handlers.InteractivePostHandler;
import io.milerix.awb.sdk.job.interactive.RequestType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractiveRouter {

    /**
     * The GET handler and the table sample path both use this key, so the ":" placeholder in the
     * path and the name the handler reads stay the same.
     */
    public static final String TABLE_ID_PARAM_KEY = "tableId";

    public static final String viewNodeDataPath = String.format("%s%s", InteractiveServer.pipelineBasePath, "/node/data");
    public static final String validatePipelinePath= String.format("%s%s", InteractiveServer.pipelineBasePath, "/validate");
    public static final String refreshSampleDataPath= String.format("%s%s", InteractiveServer.pipelineBasePath, "/refreshSampleData");
    public static final String getNodeSchemaPath= String.format("%s%s", InteractiveServer.pipelineBasePath, "/node/schema");
    public static final String getNodeSqlPath= String.format("%s%s", InteractiveServer.pipelineBasePath, "/node/query");

    /**
     * Concatenates base path, "/sample/table/:" and "tableId" into "<base>/sample/table/:tableId".
     */
    public static final String getTableSamplePath= String.format("%s%s%s", InteractiveServer.pipelineBasePath, "/sample/table/:", TABLE_ID_PARAM_KEY);

    /**
     * Unlike the other paths, this one does not start with the pipeline base path.
     */
    public static final String getSqlPath = String.format("%s%s", "/services/dt/server", "/import/etl/sql");
    public static final String getRewritePath = String.format("%s%s", InteractiveServer.pipelineBasePath, "/rewrite");

    protected Logger LOGGER = LoggerFactory.getLogger(getClass());
    protected InteractiveServer server;
    protected List<InteractiveHandler> handlers;

    /**
     * initHandlers runs inside the constructor, so an overriding subclass version runs before that
     * subclass's own fields are initialised.
     */
    public InteractiveRouter(InteractiveServer server) {
        this.server = server;
        this.handlers = Lists.newArrayList();
        initHandlers();
    }

    /**
     * Handlers are added in this order, and addRoutes and cleanup visit them in the same order.
     */
    protected void initHandlers() {
        handlers.add(new InteractivePostHandler(server, RequestType.VIEW_NODE_DATA, viewNodeDataPath));
        handlers.add(new InteractivePostHandler(server, RequestType.VALIDATE_PIPELINE, validatePipelinePath));
        handlers.add(new InteractivePostHandler(server, RequestType.REFRESH_SAMPLE_DATA, refreshSampleDataPath));
        handlers.add(new InteractivePostHandler(server, RequestType.GET_NODE_SCHEMA, getNodeSchemaPath));
        handlers.add(new InteractivePostHandler(server, RequestType.GET_NODE_SQL, getNodeSqlPath));
        // This is the only GET handler, and it is the only one given the path parameter key.
        handlers.add(new InteractiveGetHandler(server, RequestType.GET_TABLE_SAMPLE, getTableSamplePath, TABLE_ID_PARAM_KEY));
        // POST: /services/dt/server/import/etl/sql
        handlers.add(new InteractivePostHandler(server, RequestType.GET_SQL, getSqlPath));
        handlers.add(new InteractivePostHandler(server, RequestType.GET_REWRITE_SQL, getRewritePath));
    }

    /**
     * Call this after construction; a second call runs createInteractiveHandler again on every
     * handler.
     */
    public void addRoutes() {
        handlers.forEach(InteractiveHandler::createInteractiveHandler);
    }

    public void cleanup() {
        long totalRequests  = 0;
        long totalTimeToServeRequests = 0;
        if (handlers != null) {
            for (InteractiveHandler handler : handlers) {
                totalRequests += handler.getTotalRequests();
                totalTimeToServeRequests += handler.getTotalTimeToServeRequests();
                // Counters are read before this handler's cleanup runs.
                handler.cleanup();
            }
        }
        // If handlers is null, both totals are logged as zero.
        LOGGER.info("Total served requests : {}", totalRequests);
        LOGGER.info("Total time to serve requests : {}", totalTimeToServeRequests);
    }
}
