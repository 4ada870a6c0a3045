/*
 * Serves one authenticated route, /ping, from a Vert.x HTTP server bound to a free loopback port.
 * Each request first goes through ApiUtil.doAuthentication with an AuthenticationServiceImpl built
 * from an empty context and empty properties. On success the callback answers "pong". On failure
 * it answers through ApiUtil.sendError with status 401 and the cause's message. A request with a
 * bearer header is expected to get through, and one with no header gets the JSON error.
 */
package io.milerix.platform.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApiUtilTest {

    /**
     * JUnit makes a new test instance per method by default, so each test gets its own Vertx,
     * which close() shuts down.
     */
    private final Vertx vertx = Vertx.vertx();

    @AfterEach
    void close() throws Exception {
        // The test blocks until Vert.x has fully closed, so no server outlives the test.
        vertx.close().toCompletionStage().toCompletableFuture().get();
    }

    @Test
    void requestWithoutCredentialsGets401() throws Exception {
        AuthenticationService authService = new AuthenticationServiceImpl(new ServiceContext(), new Properties());
        Router router = Router.router(vertx);
        router.get("/ping").handler(ctx -> ApiUtil.doAuthentication(ctx, authService, result -> {
            if (result.succeeded()) {
                ctx.response().end("pong");
            } else {
                ApiUtil.sendError(ctx, 401, result.cause().getMessage());
            }
        }));
        // Port 0 lets the system choose a free port, and actualPort reads back the one taken.
        // get() waits until the server is listening.
        int port = vertx.createHttpServer().requestHandler(router).listen(0, "127.0.0.1")
                .toCompletionStage().toCompletableFuture().get().actualPort();

        HttpClient client = HttpClient.newHttpClient();
        URI uri = URI.create("http://127.0.0.1:" + port + "/ping");
        HttpResponse<String> signedIn = client.send(HttpRequest.newBuilder(uri).header("Authorization", "Bearer t").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, signedIn.statusCode());
        assertEquals("pong", signedIn.body());

        HttpResponse<String> anonymous = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anonymous.statusCode());
        // sendError wraps the cause's message in an object under the key error.
        assertEquals("{\"error\":\"Request carries no credentials\"}", anonymous.body());
    }
}
