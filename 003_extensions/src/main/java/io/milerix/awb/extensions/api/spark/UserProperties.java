package io.milerix.awb.extensions.api.spark;

import java.util.Map;

/**
 * This class is used to wrap the user defined properties converted into Map<String, String> and
 * passed on to the extension classes in the processing context that gets provided by the pipeline.
 */
public class UserProperties {
    private Map<String, String> propertyMap;

    public UserProperties(Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    /**
     * Returns null when the key is absent; values are strings, so callers parse numbers or flags
     * themselves.
     */
    public String getValue(String key) {
        return propertyMap.get(key);
    }
}
