// Stand-in for the platform sign-in service, which can't be had here: it refuses a request that
// carries no credentials and accepts any other.
package io.milerix.platform.common.service;

import io.milerix.platform.common.model.ServiceContext;
import io.vertx.core.Future;

import java.util.Properties;

public class AuthenticationServiceImpl implements AuthenticationService {

    public AuthenticationServiceImpl(ServiceContext serviceContext, Properties platformConfig) {
    }

    @Override
    public Future<String> authenticate(String credentials) {
        if (credentials == null || credentials.trim().isEmpty()) {
            return Future.failedFuture("Request carries no credentials");
        }
        return Future.succeededFuture(credentials);
    }
}
