/*
 * Wraps a string-to-string property map, giving lookup of one value by key or access to the whole
 * map.
 */
package io.milerix.awb.extensions.api.spark;

import java.util.Map;

public class UserProperties {

    private Map<String, String> propertyMap;

    public UserProperties(Map<String, String> propertyMap){
        // Kept by reference, not copied.
        this.propertyMap = propertyMap;
    }

    public String getValue(String key){
        return propertyMap.get(key);
    }

    public Map<String, String> getUserProperties() {
        return propertyMap;
    }
}
