/*
 * Finds the running application for the calling thread. It walks up from the context classloader
 * to the nearest ApplicationClassLoader and turns that loader's ID into a QName. It then asks the
 * system context for the engine of that name and returns the engine's runtime provider cast to
 * MyApplication.
 */
package org.mibetix.specification.eoa.application.spring;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.ApplicationClassLoader;
import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.system.SystemContext;

public class MyApplicationContext {

    /**
     * Must be called with a context classloader that is (or has as a parent)
     * the ApplicationClassLoader of the application.
     *
     * @return the runtime application
     */
    public static MyApplication getApplication() {
        QName name = null;
        
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (!(classLoader instanceof ApplicationClassLoader)) {
            // Climbs parent links until it finds an ApplicationClassLoader or reaches the root
            // loader, whose parent is null.
            do {
                if (classLoader.getParent() == null)
                    break;
                classLoader = classLoader.getParent();
                if (classLoader instanceof ApplicationClassLoader) break;
            } while (true);
        }
        
        // After the loop, classLoader is either the matching loader or the root of the chain, so
        // this check decides between success and failure.
        if (classLoader instanceof ApplicationClassLoader) {
            name = QName.valueOf(((ApplicationClassLoader)classLoader)
            .getID());
        } else {
            throw new IllegalStateException("Expected context classloader " +
            "(or parent of) assignable from " + ApplicationClassLoader.class
            + ", i.e. classloader for application implemented by requested " +
            "engine.");
        }
        
        Engine engine = SystemContext.getContext().getSystem().getEngine(name);
        return (MyApplication)engine.getRuntimeProvider();
    }
    
}
