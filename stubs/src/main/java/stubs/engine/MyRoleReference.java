/*
 * Stand-in for an engine plug-in's runtime: a service reference of the engine's own, which is a
 * role the engine's application performs.
 */
package stubs.engine;

import java.util.LinkedHashMap;

import org.mibetix.specification.eoa.application.spring.MyRole;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.engine.rt.ServiceReference;

public class MyRoleReference extends ServiceReference implements MyRole {

    public MyRoleReference(RootComponent.ComponentName serviceName,
            LinkedHashMap<String, EndpointReference> endpointReferences) {
        super(serviceName, true, null, endpointReferences);
    }

    public String getName() {
        return getRoleName();
    }
}
