/*
 * Common interface through which each function class reports the name it is known by.
 */
package io.milerix.awb.udfs;

public interface UDF {
    String getName();
}
