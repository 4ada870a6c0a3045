package io.milerix.awb.sdk.schema;

/**
 * Handles schema operations such as create, alter, drop.
 * Does enforce of schema
 * */
public interface SchemaHandler {
}
