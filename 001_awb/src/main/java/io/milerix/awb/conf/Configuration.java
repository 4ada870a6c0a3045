/*
 * Holds settings as a String-keyed map and reads them back as booleans, ints, longs or strings,
 * parsing values stored as text and falling back to a caller default when a key has no entry.
 */
package io.milerix.awb.conf;

import java.util.HashMap;

public class Configuration extends HashMap<String, Object> {

    public boolean getBoolean(String configName, Boolean defaultValue) {
        if(get(configName) != null && get(configName) instanceof String){
            // Boolean.valueOf yields true only for "true" in any case; any other text, such as
            // "yes", yields false.
            return Boolean.valueOf((String)get(configName));
        }
        // Non-text values are cast as stored, so the entry must already hold the matching boxed
        // type.
        return (Boolean) getOrDefault(configName, defaultValue);
    }

    public int getInt(String configName, int defaultValue) {
        if(get(configName) != null && get(configName) instanceof String){
            return Integer.valueOf((String)get(configName));
        }
        return (Integer) getOrDefault(configName, defaultValue);
    }

    public long getLong(String configName, long defaultValue) {
        if(get(configName) != null && get(configName) instanceof String){
            return Long.valueOf((String)get(configName));
        }
        return (Long) getOrDefault(configName, defaultValue);
    }

    public String getString(String configName, String defaultValue) {
        return (String) getOrDefault(configName, defaultValue);
    }

    public String getString(String configName) {
        return (String) get(configName);
    }
}
