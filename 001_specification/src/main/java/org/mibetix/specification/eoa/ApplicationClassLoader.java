package org.mibetix.specification.eoa;

import java.net.URL;

/**
 * The Java class-loader of an application implemented by an engine.
 * It delegates to the class loader of the engine factory and then to
 * the class loader of the application's component deployment. Its ID
 * is the name of the engine.
 *
 */
public class ApplicationClassLoader extends AbstractClassLoader {

    protected DeploymentClassLoader componentClassLoader;

    /**
     * Create an ApplicationClassLoader.
     *
     * @param id the name of the engine.
     * @param urls the URLs of the application classpath.
     * @param factoryClassLoader the class loader of the engine factory.
     * @param componentClassLoader the class loader of the application's
     *                             component deployment.
     */
    public ApplicationClassLoader(String id, URL[] urls,
                                  DeploymentClassLoader factoryClassLoader,
                                  DeploymentClassLoader componentClassLoader) {
        super(id, urls, factoryClassLoader);
        this.componentClassLoader = componentClassLoader;
    }

    /**
     * Classes the engine factory's loader and the own URLs lack are
     * loaded by the component class loader.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException cfe) {
            return componentClassLoader.loadClass(name);
        }
    }

    @Override
    public URL findResource(String name) {
        URL answer = super.findResource(name);
        if (answer == null) {
            answer = componentClassLoader.getResource(name);
        }
        return answer;
    }
}
