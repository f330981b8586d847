package org.mibetix.specification.eoa;

import java.net.URL;

/**
 * A shared Java class-loader enables all deployed components to access a
 * shared set of classes.
 * 
 *
 */
public class SharedClassLoader extends AbstractClassLoader {

    /**
     * Only the parent-delegating constructor makes the classpath mutable. A loader built from a
     * URL array keeps exactly those entries.
     */
    private boolean isMutable = false;

    /**
     * Create an immutable shared ClassLoader over the specified URLs.
     * 
     * @param urls the URLs of the shared classpath.
     */
    public SharedClassLoader(URL[] urls) {
        super("SharedClassLoader", urls);
    }

    /**
     * Create a mutable shared ClassLoader that delegates to a specified parent
     * ClassLoader.
     * 
     * @param parent the parent ClassLoader.
     */
    public SharedClassLoader(ClassLoader parent) {
        super("SharedClassLoader", new URL[0], parent);
        isMutable = true;
    }

    @Override
    public String toString() {
        return id + "@" + Integer.toHexString(hashCode());
    }

    /**
     * Add a URL entry to the shared classpath.
     * 
     * @param url the URL to add.
     * @throws IllegalStateException if the classpath is immutable.
     */
    @Override
    public void addURL(URL url) {
        // This blocks any entry added after construction to an immutable loader.
        if (!isMutable) {
            throw new IllegalStateException("Classpath is immutable.");
        }
        super.addURL(url);
    }
}
