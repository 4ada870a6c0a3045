/*
 * Class loader over a set of URLs that can install itself as the current thread's context loader
 * and accept jar paths after construction.
 */
package io.milerix.awb.utils.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class AwbClassLoader extends URLClassLoader {

    public AwbClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void setClassLoader() {
        // Sets a classLoader only on this thread
        Thread.currentThread().setContextClassLoader(this);
    }

    @Override
    protected void addURL(URL url) {
        super.addURL(url);
    }

    public void addURL(String path) {
        try {
            // Builds a `jar:file:<path>!/` URL for the jar's root. Any failure is printed and the
            // path is skipped, so the caller is not told.
            URL url = new URL("jar", "", "file:" + path + "!/");
            addURL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
