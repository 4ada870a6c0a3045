/*
 * Functional interface, so a no-argument, no-result lambda can serve as the translation step.
 */
package io.milerix.awb.sdk.translator;

@FunctionalInterface
public interface Translatable {
    void executeTranslation();
}
