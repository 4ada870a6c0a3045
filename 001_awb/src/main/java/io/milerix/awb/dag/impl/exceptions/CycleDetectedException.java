/*
 * Unchecked exception raised when sorting finds a cycle or an edge would create one.
 */
package io.milerix.awb.dag.impl.exceptions;

public class CycleDetectedException extends RuntimeException {
    public CycleDetectedException(String message) {
        super(message);
    }
}
