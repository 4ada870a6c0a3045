/*
 * Batch engines a handler can be registered for, plus Spark deploy modes; of() maps a name to a
 * constant regardless of case, e.g. "spark" gives SPARK.
 */
package io.milerix.awb.sdk.engine;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import javax.annotation.Nullable;

public enum BatchEngine {
    SPARK,
    HIVE;

    public enum SparkDeployMode {
        CLIENT, CLUSTER
    }

    @Nullable
    public static BatchEngine of(String name) {
        // Null or empty gives null, but an unknown name such as "foo" throws
        // IllegalArgumentException.
        if (!Strings.isNullOrEmpty(name)) {
            try {
                return BatchEngine.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException ex) {
                Throwables.propagate(ex);
            }
        }
        return null;
    }

}
