package io.milerix.platform.common.service;

import io.vertx.core.Future;

/**
 * Platform sign-in service that checks the credentials of an API request.
 */
public interface AuthenticationService {

    /**
     * @param credentials the request's Authorization header value, null when it has none
     * @return completes with the signed-in user, or fails with the reason the request is refused
     */
    Future<String> authenticate(String credentials);
}
