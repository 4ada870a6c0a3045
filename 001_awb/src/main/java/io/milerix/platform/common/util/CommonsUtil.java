package io.milerix.platform.common.util;

import io.milerix.awb.utils.IOUtil;
import io.milerix.awb.utils.config.AwbPathUtil;

import java.util.Properties;

/**
 * Common platform helpers.
 */
public class CommonsUtil {

    /**
     * The platform settings: the conf.properties under IW_HOME (null when it can't be read).
     */
    public static Properties getPlatformConfig() {
        // Callers must check for null before reading keys from the result.
        return IOUtil.getPropertiesFromFile(AwbPathUtil.getIWConfPropertiesPath());
    }
}
