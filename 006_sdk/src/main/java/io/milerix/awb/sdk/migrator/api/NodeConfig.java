package io.milerix.awb.sdk.migrator.api;

import io.milerix.awb.sdk.migrator.impl.NodeContext;

/**
 * interface for Configuration of individual node for specific engine
 */
public interface NodeConfig<T extends NodeContext> {
    /**
     * allow to do any evaluation and initialization required for other phases.
     *
     * @param nodeContext
     */
    void preConfigure(T nodeContext);

    /**
     * configure the node.
     *
     * @param nodeContext
     */
    void configure(T nodeContext);

    /**
     * allow any activity requires post configure phase
     *
     * @param nodeContext
     */
    void postConfigure(T nodeContext);
}
