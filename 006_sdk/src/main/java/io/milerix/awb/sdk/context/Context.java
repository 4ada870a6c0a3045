/*
 * Empty marker type that handler methods take as their context argument.
 */
package io.milerix.awb.sdk.context;

public interface Context {
}
