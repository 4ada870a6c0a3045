/*
 * Generic holder whose value of type T is read through get().
 */
package io.milerix.awb.sdk.translator;

public interface TranslatorState<T> {
    T get();
}
