/*
 * Unchecked exception for a node whose id is already held by an unequal node.
 */
package io.milerix.awb.dag.impl.exceptions;

public class DuplicateNodeException extends RuntimeException {
    public DuplicateNodeException(String message) {
        super(message);
    }
}
