/*
 * Reads application settings from conf/conf.properties under the directory that IW_HOME names. The
 * file is loaded once, when the class is first used, and typed lookups read from it.
 */
package io.milerix.awb.interactive.server;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigUtil {

    public static String IW_HOME = "IW_HOME";

      //Load IW Conf Path from IW_HOME defined in /etc/profile
     public static  Properties iwConf = getPropertiesFromFile(getIWConfPath());

    /**
     * The environment variable wins over the system property. If neither is set, the
     * AssertionError also stops the static settings load from completing.
     */
    public static String getIWHome() {
        String iwHome = System.getenv(IW_HOME) ;
        if(iwHome == null) {
            iwHome = System.getProperty(IW_HOME);
            if (iwHome == null) {
                throw new AssertionError("IW_HOME env variable should point to application home dir. Please set it in /etc/profile and login again.");
            }
        }
        return addSeparatorIfNotExists(iwHome);
    }

    public static String getIWConfHome() {
        return addSeparatorIfNotExists(getIWHome() + "conf");
    }

    /**
     * With IW_HOME=/opt/iw this gives /opt/iw/conf/conf.properties, and a trailing slash on
     * IW_HOME is not doubled.
     */
    public static String getIWConfPath() {
        return getIWConfHome() + "conf.properties";
    }

    public static String addSeparatorIfNotExists(String path) {
        Preconditions.checkNotNull(path,"Path cannot be null");
        if(!path.endsWith("/")) {
            path += '/';
        }
        return path;
    }

    public static Properties getPropertiesFromFile(String path) {
        try {
            Properties properties = new Properties();
            File file = new File(path);
            FileInputStream inputStream = new FileInputStream(file);
            properties.load(inputStream);

            return properties;
        } catch(IOException ioe) {
            // Rethrows the IOException inside an unchecked exception, so a missing or unreadable
            // file fails loudly.
            Throwables.propagate(ioe);
            return null;
        }
    }

    public static String getString(String key){
        return iwConf.getProperty(key);
    }

    public static int getInt(String key){
        // Both an absent key and a non-integer value end in a NumberFormatException.
        return Integer.valueOf(iwConf.getProperty(key));
    }

    public static boolean getBoolean(String key, Boolean defaultValue){
        // A present value other than "true" (any case) gives false. Only an absent key falls back
        // to defaultValue.
        if(iwConf.getProperty(key) != null)
        return Boolean.valueOf(iwConf.getProperty(key));
        else return defaultValue;
    }
}
