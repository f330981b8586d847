package org.mibetix.specification.eoa;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The base of the class loaders of the system, identified by an ID.
 *
 */
public abstract class AbstractClassLoader extends URLClassLoader {

    /**
     * The ID of the class loader.
     */
    protected String id;

    /**
     * Create a class loader over the specified URLs that delegates to
     * the system class loader.
     *
     * @param id the ID of the class loader.
     * @param urls the URLs of the classpath.
     */
    public AbstractClassLoader(String id, URL[] urls) {
        super(urls);
        this.id = id;
    }

    /**
     * Create a class loader over the specified URLs that delegates to
     * a specified parent ClassLoader.
     *
     * @param id the ID of the class loader.
     * @param urls the URLs of the classpath.
     * @param parent the parent ClassLoader.
     */
    public AbstractClassLoader(String id, URL[] urls, ClassLoader parent) {
        super(urls, parent);
        this.id = id;
    }

    /**
     * @return the ID of the class loader.
     */
    public String getID() {
        return id;
    }
}
