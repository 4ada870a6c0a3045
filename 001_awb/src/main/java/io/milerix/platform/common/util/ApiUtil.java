package io.milerix.platform.common.util;

import io.milerix.platform.common.service.AuthenticationService;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

/**
 * Helpers shared by the HTTP APIs.
 */
public class ApiUtil {

    /**
     * Hands the request's Authorization header to the sign-in service and completes the handler
     * with its result.
     */
    public static void doAuthentication(RoutingContext routingContext, AuthenticationService authService,
                                        Handler<AsyncResult<String>> resultHandler) {
        // Null when the request has no Authorization header, which authenticate accepts.
        String credentials = routingContext.request().getHeader(HttpHeaders.AUTHORIZATION);
        // The handler gets both success and failure, and no response is sent here.
        authService.authenticate(credentials).onComplete(resultHandler);
    }

    /**
     * Ends the response with the given status and a JSON body {"error": message}.
     */
    public static void sendError(RoutingContext routingContext, int statusCode, String message) {
        // Ends the response, so nothing may be written after this call. A null message gives
        // {"error":null}.
        routingContext.response()
                .setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(new JsonObject().put("error", message).encode());
    }
}
