package io.milerix.awb.sdk.execution.api;

import io.milerix.awb.sdk.engine.BatchEngine;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All the class which are of type ExecutionAPI should extend {@link io.milerix.awb.sdk.execution.impl.AbstractHandler} class and should override all the methods.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface ExecutionAPI {
    // The batch engine the annotated handler class serves.
    BatchEngine engine();
}
