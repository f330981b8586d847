/*
 * Base for header-like modules that write themselves to a DOM element and are rebuilt from one by
 * class name. valueOf is the generic factory. It loads the named class and delegates to that
 * class's own static valueOf(Element).
 */
package org.mibetix.specification.eoa.component.intrface.rt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class MessageModule {
    public abstract String getType();
    public abstract String getNamespace();
    public abstract Element toElement(Document document);

    public static MessageModule valueOf(String moduleType, Element element) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        if (moduleType == null)
            throw new IllegalArgumentException("moduleType null");
        if (element == null)
            throw new IllegalArgumentException("element null");
        // Uses the current thread's context class loader, so module classes must be visible to it;
        // an unknown name throws ClassNotFoundException.
        Class<?> moduleClass = Thread.currentThread().getContextClassLoader().loadClass(moduleType);
        Method method = moduleClass.getMethod("valueOf", Element.class);
        if (method == null) {
            throw new IllegalStateException("Class " + moduleClass.getName()
                    + " missing required method 'valueOf'. See MessageModule javadoc.");
        }
        // Invoked with a null receiver, so the target must be a public static method. Its result
        // must be a MessageModule, or the cast fails with ClassCastException.
        return (MessageModule) method.invoke(null, element);
    }

}
