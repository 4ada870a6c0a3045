package io.milerix.platform.common.model;

/**
 * Context of the calling service, handed to the platform services it uses.
 */
public class ServiceContext {
}
