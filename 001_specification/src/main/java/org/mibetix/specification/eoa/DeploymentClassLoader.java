package org.mibetix.specification.eoa;

import java.net.URL;

/**
 * The Java class-loader of a deployment: it loads the classes and
 * resources of the deployment folder.
 *
 */
public class DeploymentClassLoader extends AbstractClassLoader {

    /**
     * Create a DeploymentClassLoader.
     *
     * @param id the ID of the class loader, such as the deployment ref.
     * @param urls the URLs of the deployment classpath.
     * @param parent the parent ClassLoader, such as the shared ClassLoader.
     */
    public DeploymentClassLoader(String id, URL[] urls, ClassLoader parent) {
        super(id, urls, parent);
    }
}
