/*
 * Runtime reference from an endpoint reference to one endpoint operation, named by QName, that
 * owns a map of action references. The constructor adopts each action reference as a child. The
 * parent is set later through setParent. establishReference then resolves the operation on the
 * parent's endpoint and cascades to the children, as validate and deriveEffectivePolicy also do.
 * The request, response and fault accessors scan the action references by direction and interface
 * action kind, and cache only the matches they find. Equality and hash code depend only on the
 * operation name.
 */
package org.mibetix.specification.eoa.component.engine.rt;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.component.intrface.InterfaceFaultReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceMessageReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.policy.rt.OperationPolicy;
import org.mibetix.specification.eoa.component.rt.NestedComponentRT;
import org.mibetix.specification.eoa.component.service.EndpointOperation;
import org.mibetix.specification.eoa.ext.policy.PolicyException;

/**
 * Endpoint Operation Reference
 * 
 */
public class EndpointOperationReference implements NestedComponentRT<EngineRT, EndpointReference> {

    /**
     * Built lazily and cached, so the parent must be set before the first call.
     */
    private FragmentIdentifier fragmentIdentifier;

    private EndpointReference parent;

    private QName endpointOperationName;

    /**
     * Null until establishReference succeeds. getResponseAction and getFaultAction dereference it,
     * so they need a resolved reference.
     */
    private EndpointOperation endpointOperation;

    /**
     * Set only by deriveEffectivePolicy, and only when an element policy exists.
     */
    private OperationPolicy effectivePolicy;

    private ElementPolicy elementPolicy;

    /**
     * Keyed by action string. The caller's map is stored as passed, so addImpliedActionReference
     * writes into it.
     */
    private Map<String, EndpointActionReference> actionReferences;

    // Cached reference to request action
    private EndpointActionReference.RequestActionReference requestAction;

    // Cached reference to response action
    private EndpointActionReference.ResponseActionReference responseAction;

    // Cached map of fault action references
    private Map<QName, EndpointActionReference.ResponseActionReference> faultActions;

    /**
     * @param endpointOperationName
     *            not null
     * @param elementPolicy
     *            may be null
     * @param actionReferences
     *            not null, may be empty
     */
    public EndpointOperationReference(QName endpointOperationName, ElementPolicy elementPolicy,
            Map<String, EndpointActionReference> actionReferences) {
        // Both arguments are checked before any child is touched, so a bad call leaves the
        // children's parents unchanged.
        if (endpointOperationName == null) {
            throw new IllegalArgumentException("endpointOperationName null");
        }

        if (actionReferences == null) {
            throw new IllegalArgumentException("actionReferences null");
        }

        this.actionReferences = actionReferences;

        // Children get this as their parent right away, so they can navigate upward once this
        // reference has a parent of its own.
        for (EndpointActionReference actionReference : actionReferences.values()) {
            actionReference.setParent(this);
        } // for

        this.endpointOperationName = endpointOperationName;

        if (elementPolicy != null) {
            this.elementPolicy = elementPolicy;
        } // if
    }

    /**
     * @return not null
     */
    public final QName getEndpointOperationName() {
        return endpointOperationName;
    }

    /**
     * @return null until reference is established
     */
    public final EndpointOperation getEndpointOperation() {
        return endpointOperation;
    }

    /**
     * @return may be null
     */
    public final ElementPolicy getElementPolicy() {
        return elementPolicy;
    }

    /**
     * @return may be null if {@link #getElementPolicy()} is null
     */
    public final OperationPolicy getEffectivePolicy() {
        return effectivePolicy;
    }

    /**
     * @param action
     * @return may be null
     */
    public final EndpointActionReference getActionReference(String action) {
        if (actionReferences == null) {
            return null;
        } // if

        return actionReferences.get(action);
    }

    /**
     * @return not null, may be empty
     */
    public final Collection<EndpointActionReference> getActionReferences() {
        if (actionReferences == null) {
            // The unmodifiable view tracks the live map, so implied references added later appear
            // in it.
            return Collections.EMPTY_LIST;
        } // if

        return Collections.unmodifiableCollection(actionReferences.values());
    }

    /**
     * Request Action Reference
     *
     * @return may be null
     */
    public final EndpointActionReference.RequestActionReference getRequestAction() {
        if (actionReferences == null) {
            return null;
        } // if

        // Takes the first IN-direction reference in the map's iteration order. If none matches,
        // the field stays null and the next call scans again.
        if (requestAction == null) {
            for (EndpointActionReference ear : actionReferences.values()) {
                if (ear.getReferencedComponent().getInterfaceAction().getDirection() == InterfaceAction.Direction.IN) {
                    // Assumes every IN-direction reference is a RequestActionReference; any other
                    // kind throws ClassCastException.
                    requestAction = (EndpointActionReference.RequestActionReference) ear;

                    break;
                } // if
            } // for
        } // if

        return requestAction;
    }

    /**
     * @return may be null
     */
    public final EndpointActionReference.ResponseActionReference getResponseAction() {
        if (actionReferences == null) {
            return null;
        } // if

        // Unless InOut, no response action
        if (endpointOperation.getInterfaceOperation().getMessageExchangePattern() != InterfaceOperation.MEP.IN_OUT) {
            // Reached for every pattern other than IN_OUT, including IN_ONLY.
            return null;
        } // if

        // Fault references are OUT-direction too. The InterfaceMessageReference check keeps them
        // from being picked as the normal response.
        if (responseAction == null) {
            for (EndpointActionReference ear : actionReferences.values()) {
                InterfaceAction ia = ear.getReferencedComponent().getInterfaceAction();

                if (ia.getDirection() == InterfaceAction.Direction.OUT && ia instanceof InterfaceMessageReference) {
                    responseAction = (EndpointActionReference.ResponseActionReference) ear;

                    break;
                } // if
            } // for
        } // if

        return responseAction;
    }

    /**
     * Returns the outbound action referencing the fault with the given name.
     * 
     * @param faultName
     *            not null
     * @return may be null
     */
    public final EndpointActionReference.ResponseActionReference getFaultAction(QName faultName) {
        if (faultName == null) {
            throw new IllegalArgumentException("faultName null");
        } // if

        if (actionReferences == null) {
            return null;
        } // if

        // If InOnly, no response fault action
        if (endpointOperation.getInterfaceOperation().getMessageExchangePattern() == InterfaceOperation.MEP.IN_ONLY) {
            // Only IN_ONLY is excluded, so IN_OUT and any other pattern can have fault actions.
            return null;
        } // if

        // The cache is created on the first fault lookup and keyed by fault name.
        if (faultActions == null) {
            faultActions = new HashMap<>();
        } // if

        EndpointActionReference.ResponseActionReference faultAction = faultActions.get(faultName);

        // Misses are not cached, so an unknown fault name causes a full scan on every call.
        if (faultAction == null) {
            for (EndpointActionReference ear : actionReferences.values()) {
                InterfaceAction ia = ear.getReferencedComponent().getInterfaceAction();

                if (ia.getDirection() == InterfaceAction.Direction.OUT && ia instanceof InterfaceFaultReference) {
                    InterfaceFaultReference ifr = (InterfaceFaultReference) ia;

                    // Matches by QName equality on the fault's name, so namespace and local part
                    // must both agree.
                    if (faultName.equals(ifr.getFault().getName())) {
                        faultAction = (EndpointActionReference.ResponseActionReference) ear;

                        break;
                    } // if
                } // if
            } // for

        } // if

        if (faultAction != null) {
            // A hit is stored again even when it came from the cache, which leaves the map
            // unchanged.
            faultActions.put(faultName, faultAction);
        } // if

        return faultAction;
    }

    // Navigation Method(s)

    /**
     * @return not null
     */
    public final EndpointReference getParent() {
        return parent;
    }

    /**
     * @return not null
     */
    public final EngineRT getRootComponent() {
        // Needs setParent first; otherwise NullPointerException.
        return parent.getRootComponent();
    }

    // Package Access Methods

    /**
     * This method is used to add new implied action references. It is
     * unsupported to remove an action reference.
     * 
     * @param ear
     *            not null
     */
    void addImpliedActionReference(EndpointActionReference ear) {
        // An existing entry with the same action key is replaced. Request and fault lookups
        // already cached are not cleared.
        ear.setParent(this);

        actionReferences.put(ear.getAction(), ear);
    }

    /**
     * @throws DeploymentException
     */
    void validate() throws DeploymentException {
        // This reference adds no checks of its own. The first child to throw stops the loop.
        for (EndpointActionReference actionReference : actionReferences.values()) {
            actionReference.validate();
        } // for
    }

    /**
     * @throws DeploymentException
     */
    void establishReference() throws DeploymentException {
        // Returns at once if already resolved, so repeated calls are harmless.
        if (endpointOperation != null) {
            return;
        } // if

        // The endpoint is reached through the parent, so resolution cannot happen before
        // setParent.
        if (parent == null) {
            throw new IllegalStateException("parent null");
        } // if

        endpointOperation = parent.getEndpoint().getEndpointOperation(endpointOperationName);

        if (endpointOperation == null) {
            // The message includes the fragment identifier, which also depends on the parent and
            // the root name.
            throw new DeploymentException("EndpointOperationReference '" + getFragmentIdentifier()
                    + "' is invalid. EndpointOperation '" + endpointOperationName
                    + "', not defined on Endpoint '" + parent.getEndpoint().getName() + "'.");
        } // if

        if (actionReferences != null) {
            for (EndpointActionReference actionReference : actionReferences.values()) {
                // Children are resolved only after this operation is found, so they can rely on
                // getEndpointOperation.
                actionReference.establishReference();
            } // for
        } // if
    }

    /**
     * @throws PolicyException
     */
    void deriveEffectivePolicy() throws PolicyException {
        if (elementPolicy != null) {
            // Without an element policy, effectivePolicy stays null, but the children still derive
            // theirs.
            effectivePolicy = new OperationPolicy(elementPolicy.getMergedExpression());
        } // if

        if (actionReferences != null) {
            for (EndpointActionReference actionReference : actionReferences.values()) {
                actionReference.deriveEffectivePolicy();
            } // for
        } // if
    }

    // Identity Method(s)

    /**
     * Pointer part is the parent's pointer part followed by the qualified
     * endpoint operation name.
     * 
     * @return not null
     */
    public final FragmentIdentifier getFragmentIdentifier() {
        if (fragmentIdentifier == null) {
            QName rootName = getRootComponent().getName();

            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            pointerPart.append("xmlns(ns=");
            pointerPart.append(endpointOperationName.getNamespaceURI());
            pointerPart.append(")");
            // Example: parent pointer part "p" and name {urn:x}op give "p/xmlns(ns=urn:x)ns:op".
            pointerPart.append("ns:" + endpointOperationName.getLocalPart());

            fragmentIdentifier = new FragmentIdentifier(rootName.getNamespaceURI(), FragmentIdentifier.Scheme.EOA,
                    "endpointOperationReference", pointerPart.toString());
        } // if

        return fragmentIdentifier;
    }

    /**
     * Must run before getRootComponent, getFragmentIdentifier or establishReference.
     */
    void setParent(EndpointReference parent) {
        this.parent = parent;
    }

    // Overrides

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("endpointOperationName: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(endpointOperationName);
        sb.append(System.getProperty("line.separator"));
        return sb.toString();
    }

    public int hashCode() {
        // Consistent with equals. Two references with the same operation name are equal even under
        // different endpoints.
        return hashCode(endpointOperationName);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } // if

        if (!(obj instanceof EndpointOperationReference)) {
            return false;
        } // if

        // Unequal only when the names are different objects and either this name is null or equals
        // fails.
        if (endpointOperationName != ((EndpointOperationReference) obj).endpointOperationName
                && (endpointOperationName == null
                        || !endpointOperationName.equals(((EndpointOperationReference) obj).endpointOperationName))) {
            return false;
        } // if

        return true;
    }

    private int hashCode(Object object) {
        // A null object hashes to 0.
        return object == null ? 0 : object.hashCode();
    }

}
