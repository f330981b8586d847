/*
 * Loads classes and resources from its own URLs through AbstractClassLoader and falls back to an
 * optional shared class loader, which is set once after construction. Class lookups try the normal
 * path first and ask the shared loader only after a ClassNotFoundException. Resource lookups use
 * the shared loader only when their own search finds nothing, then drop jar URLs that cannot be
 * opened. getURLs reports the loader's own URLs followed by the shared ones.
 */
package org.mibetix.specification.eoa.system;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.mibetix.specification.eoa.AbstractClassLoader;
import org.mibetix.specification.eoa.SharedClassLoader;

/**
 * <code>SystemClassLoader</code> represents runtime
 * class and resource loading semantics for the system
 * container.
 *
 */
public class SystemClassLoader extends AbstractClassLoader {

    /**
     * The shared class loader.
     */
    protected SharedClassLoader sharedClassLoader;

    /**
     * Constructor for a new <code>SystemClassLoader</code>
     *
     * @param urls initial class loader URLs
     */
    public SystemClassLoader(URL[] urls) {
        super("SystemClassLoader", urls);
    }

    /**
     * Constructor for a new <code>SystemClassLoader</code>.
     *
     * @param parent the parent class loader.
     * @param urls   initial class loader URLs
     */
    public SystemClassLoader(ClassLoader parent, URL[] urls) {
        super("SystemClassLoader", urls, parent);
    }

    /**
     * @return the shared class loader.
     */
    public SharedClassLoader getSharedClassLoader() {
        return sharedClassLoader;
    }

    /**
     * Defines the shared class loader.  This method may be called
     * once.
     *
     * @param sharedClassLoader the shared class loader.
     */
    public void setSharedClassLoader(SharedClassLoader sharedClassLoader) {
        // Only the first non-null value is kept and later calls are silently ignored; passing null
        // leaves the field unset, so a later call can still set it.
        if (this.sharedClassLoader == null) {
            this.sharedClassLoader = sharedClassLoader;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException cfe) {
            // Without a shared loader the original exception is rethrown unchanged, so callers see
            // the failure from the normal lookup.
            if (sharedClassLoader != null) {
                return sharedClassLoader.loadClass(name);
            }
            throw cfe;
        }
    }

    public synchronized URL getResource(String name) {
        Enumeration<URL> answer = null;
        try {
            answer = getResources(name);
        } catch (IOException ie) {
            // getResource cannot declare IOException, so a failure is rethrown unchecked instead
            // of being read as "not found".
            throw new RuntimeException(ie);
        }
        // This returns the first URL that passed the jar check below, so a broken first jar yields
        // the next match instead.
        if (answer.hasMoreElements()) {
            return answer.nextElement();
        }
        return null;
    }

    public synchronized Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> answer = super.getResources(name);
        // The two searches are not merged; as soon as the own search finds any match, the shared
        // loader is not asked.
        if (!answer.hasMoreElements()) {
            if (sharedClassLoader != null) {
                answer = sharedClassLoader.getResources(name);
            }
        }
        if (!answer.hasMoreElements()) {
            return answer;
        }
        Vector<URL> validURLs = new Vector<URL>();
        while (answer.hasMoreElements()) {
            URL next = answer.nextElement();
            if (next.getProtocol().equals("jar")) {
                try {
                    // A jar URL counts as valid only if a stream opens and closes without error;
                    // any exception drops that URL.
                    next.openStream().close();
                    validURLs.add(next);
                } catch (Exception e) {
                    // broken jar
                }
            } else {
                validURLs.add(next);
            }
        }
        return validURLs.elements();
    }

    public URL[] getURLs() {
        if (sharedClassLoader != null) {
            URL[] sharedURLs = sharedClassLoader.getURLs();
            if (sharedURLs.length > 0) {
                URL[] ownURLs = super.getURLs();
                // With two own URLs and three shared ones, the result holds five, own first; an
                // empty side returns the other array directly.
                if (ownURLs.length > 0) {
                    URL[] combined = new URL[ownURLs.length + sharedURLs.length];
                    java.lang.System.arraycopy(ownURLs, 0, combined, 0, ownURLs.length);
                    java.lang.System.arraycopy(sharedURLs, 0, combined, ownURLs.length, sharedURLs.length);
                    return combined;
                }
                return sharedURLs;
            }
            return super.getURLs();
        }
        return super.getURLs();
    }

    public String toString() {
        return (id + "@" + Integer.toHexString(hashCode()));
    }
}
