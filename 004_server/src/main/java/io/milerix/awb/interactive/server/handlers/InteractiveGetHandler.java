package io.milerix.awb.interactive.server.handlers;

import io.milerix.awb.interactive.server.InteractiveServer;
import io.milerix.awb.sdk.job.interactive.RequestType;

import java.util.UUID;

/*
* Interactive Handler for implementing get requests
* */
public class InteractiveGetHandler extends InteractiveHandler{

    /**
     * The path parameter name. For example, a path of /x/:id with paramKey "id".
     */
    private String paramKey ;

    public InteractiveGetHandler(InteractiveServer server, RequestType requestType, String path, String paramKey) {
        super(server, requestType, path);
        this.paramKey = paramKey;
    }

    /**
     * The reply consumer is registered before the job starts, so a fast reply cannot arrive with
     * no listener.
     */
    private void createGetDataHandler(String path, String paramKey, RequestType requestType)  {

        router.get(path).handler(routingContext -> {

            //Validate the request
            validateRequest(routingContext, validatedContext -> {
                //Get param
                String paramValue = routingContext.pathParam(paramKey);

                //Generate unique transaction id
                String requestId = UUID.randomUUID().toString();

                //After you receive data from event bus and send it to response
                consumeEventBusData(routingContext, requestId);

                //Launch Interactive job
                fireInteractiveJob(requestId, paramValue, requestType, path);

            });

        });
    }

    @Override
    public void createInteractiveHandler(){
        // Registers the GET route and the PUT <path>/event route through which the job's result is
        // returned.
        createGetDataHandler(path, paramKey, requestType);
        createResponseEventHandler(path);
    }
}
