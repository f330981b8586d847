/*
 * Stand-in for an engine plug-in's runtime: a service reference of a partner engine, which is a
 * role the engine's application sends requests to.
 */
package stubs.engine;

import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.application.spring.PartnerOperation;
import org.mibetix.specification.eoa.application.spring.PartnerRole;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.engine.rt.EndpointOperationReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.engine.rt.ServiceReference;

public class PartnerRoleReference extends ServiceReference implements PartnerRole {

    public PartnerRoleReference(RootComponent.ComponentName serviceName,
            LinkedHashMap<String, EndpointReference> endpointReferences) {
        super(serviceName, false, null, endpointReferences);
    }

    public String getName() {
        return getRoleName();
    }

    /**
     * The operation on the preferred endpoint, requested with its request action.
     */
    public PartnerOperation createOperation(QName operationName) {
        EndpointOperationReference eor = operationReference(operationName);
        return new SpringPartnerOperation(eor, eor.getRequestAction().getAction());
    }

    public PartnerOperation createOperation(String action, QName operationName) {
        EndpointOperationReference eor = operationReference(operationName);
        if (!(eor.getActionReference(action) instanceof
                org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference.RequestActionReference)) {
            throw new IllegalArgumentException("Action '" + action + "' is no request action of operation "
                + operationName + ".");
        }
        return new SpringPartnerOperation(eor, action);
    }

    private EndpointOperationReference operationReference(QName operationName) {
        Iterator<EndpointReference> endpoints = getEndpointReferences();
        if (!endpoints.hasNext()) {
            throw new IllegalStateException("Role " + getRoleName() + " of service " + getReferencedComponentName()
                + " has no endpoint to send to.");
        }
        EndpointOperationReference eor = endpoints.next().getOperationReference(operationName);
        if (eor == null) {
            throw new IllegalArgumentException("Operation " + operationName + " is undefined on service "
                + getReferencedComponentName() + ".");
        }
        return eor;
    }
}
