/*
 * Machine learning engines that predictor handlers are keyed by; of() ignores case, so "h2o" gives
 * H2O.
 */
package io.milerix.awb.sdk.engine;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import javax.annotation.Nullable;

public enum MachineLearningEngine {
    SPARK, H2O;

    @Nullable
    public static MachineLearningEngine of(String name) {
        // Only null or empty names return null; unknown names rethrow IllegalArgumentException.
        if (!Strings.isNullOrEmpty(name)) {
            try {
                return MachineLearningEngine.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException ex) {
                Throwables.propagate(ex);
            }
        }
        return null;
    }
}
