/*
 * Pipeline end vertex; isInjected is true exactly when getReference returns non-null.
 */
package io.milerix.awb.sdk.pipeline;

public interface EndVertex extends Vertex {

    @Override
    String getId();

    default boolean isInjected() {
        return getReference() != null;
    }

    Vertex getReference();

    boolean isIntermediate();

    boolean compareEndNode(String schemaName, String tableName, String hdfsLocation);
}
