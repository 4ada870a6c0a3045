package io.milerix.awb.interactive.server.handlers;

import io.milerix.awb.interactive.server.InteractiveServer;
import io.milerix.awb.sdk.job.interactive.RequestType;

import java.util.UUID;

/* Interactive Handler for implementing post requests*/
public class InteractivePostHandler extends InteractiveHandler{

    /**
     * Registers routes only when createInteractiveHandler is called.
     */
    public InteractivePostHandler(InteractiveServer server, RequestType requestType, String path) {
        super(server, requestType, path);
    }

    /**
     * The raw request body is passed to the job unchanged. Routes are registered on the shared
     * server router.
     */
    private void createPostDataHandler(String path, RequestType requestType) {

        router.post(path).handler(routingContext -> {

            //Validate the request
            validateRequest(routingContext, validatedContext -> {

                String getRequestJson = routingContext.getBodyAsString();

                //Generate unique transaction id
                String requestId = UUID.randomUUID().toString();

                //After you receive data from event bus and send it to response
                consumeEventBusData(routingContext, requestId);

                // Runs after the consumer is registered, so the reply always has a listener.
                fireInteractiveJob(requestId, getRequestJson, requestType, path);

            });

        });
    }

    @Override
    public void createInteractiveHandler(){
        // Adds the POST route and PUT <path>/event, where job results come back.
        createPostDataHandler(path, requestType);
        createResponseEventHandler(path);
    }
}
