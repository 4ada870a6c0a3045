package io.milerix.awb.sdk.session;

import io.milerix.awb.sdk.exceptions.ExecutionSessionException;

import java.util.List;

/**
 * Session for execution engine to run the generated code
 * */
public interface ExecutionEngineSession {

    /**
     * Runs each statement in the list.
     */
    void executeStatements(List<String> statements) throws ExecutionSessionException;

    void executeStatement(String statement) throws ExecutionSessionException;

    /**
     * Ends the session.
     */
    void shutdownSession();
}
