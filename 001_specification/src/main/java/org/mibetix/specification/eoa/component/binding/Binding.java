package org.mibetix.specification.eoa.component.binding;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.binding.rt.BindingRT;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.intrface.InterfaceFaultReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceMessageReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

/**
 * This class represents a binding.
 * 
 */
public abstract class Binding extends RootComponent implements RootComponent.RuntimeProvidable{

    /**
     * Binding type
     */
    protected String bindingType;

    /**
     * Immediate nested components
     */
    protected boolean referencesEstablished;
    protected UnderlyingProtocol underlyingProtocol;
    protected InterfaceReference interfaceReference;
    protected ElementPolicy elementPolicy;
    protected Map<QName, ? extends BindingFault> faults;
    protected Map<QName, ? extends BindingOperation> operations;
    /**
     * Binding actions keyed by action. Computed and cached
     * during validation.
     */
    protected Map<String, BindingAction> actions;

    /**
     * Creates a new instance.
     *
     * @param bindingType binding type. Cannot be null.
     * @param name binding name. Cannot be null.
     * @param underlyingProtocol identifies the underlying protocol and information specific to use with that protocol. Cannot be null.
     * @param interfaceReference associated interface. May be null.
     * @param operations collection of binding operations. Cannot be null.
     * @param faults collection of binding faults. Cannot be null.
     * @param elementPolicy the binding element policy. 
     */ 
    public Binding(String bindingType, ComponentName name, 
    		UnderlyingProtocol underlyingProtocol, 
    		InterfaceReference interfaceReference,
    		ElementPolicy elementPolicy,
    		Map<QName, ? extends BindingFault> faults,
    		Map<QName, ? extends BindingOperation> operations) {

        if (bindingType == null) {
            throw new IllegalArgumentException("bindingType null");
        }
        this.bindingType = bindingType;

        if (name == null) {
            throw new IllegalArgumentException("name null");
        }

        this.name = name;
        // Built eagerly here, unlike nested components, which derive theirs lazily from this
        // binding's name. For example, name {urn:x}B gives namespace urn:x and pointer part B.
        this.fragmentIdentifier = new FragmentIdentifier(name.getNamespaceURI(), 
                                                            FragmentIdentifier.Scheme.EOA,
                                                            "binding",
                                                            name.getLocalPart());

        if (underlyingProtocol == null) {
            throw new IllegalArgumentException("underlyingProtocol null");
        }
        this.underlyingProtocol = underlyingProtocol;
        // Nested components resolve their root through this parent link when they build fragment
        // identifiers, so it must be set before any of them is asked for one.
        this.underlyingProtocol.setParent(this);

        if (operations == null) {
            throw new IllegalArgumentException("operations null");
        }

        // An unmodifiable view, not a copy. Changes the caller makes to its map still show through
        // here, but nothing can be changed through this field.
        this.operations = Collections.unmodifiableMap(operations);

        if (faults == null) {
            throw new IllegalArgumentException("faults null");
        }

        this.faults = Collections.unmodifiableMap(faults);

        // Leaving this null makes the binding reusable; see isReusable.
        if (interfaceReference != null) {
            this.interfaceReference = interfaceReference;
            this.interfaceReference.setParent(this);
        }
        this.elementPolicy = elementPolicy;

        // Parents are linked only after every argument check has passed. Setting an operation's
        // parent also links its message and fault references to it.
        for (BindingFault fault : faults.values()) {
              fault.setParent(this);
        }
        for (BindingOperation bindingOperation : operations.values()) {
            bindingOperation.setParent(this);
        }
    }

    /**
     * Returns the runtime binding object that has been bound to this
     * definition.
     * @return deployed runtime binding. Never null.
     * @exception IllegalStateException provider not yet deployed
     */
    public BindingRT getRuntimeProvider() {
        // A provider that is set but not yet deployed is treated the same as a missing one.
        if (runtimeProvider == null || !runtimeProvider.isDeployed()) {
            throw new IllegalStateException("Provider definition not yet deployed.");
        }
        return (BindingRT)runtimeProvider;
    }
    
    /**
     * returns the binding type
     * @return binding type. Never null.
     */
    public String getBindingType() {
        return bindingType;
    }

    /**
     * returns the associated underlying protocol
     * @return underlying protocol. Never null.
     */
    public UnderlyingProtocol getUnderlyingProtocol() {
        return underlyingProtocol;
    }

    /**
     * returns the associated interface reference
     * @return interface reference. Returns null if none.
     */
    public InterfaceReference getInterfaceReference() {
        return interfaceReference;
    }

    /** 
     * Returns true if the binding may be used to resolve
     * references to any interface. 
     * <P>
     * A binding may used with a component reference 
     * if one of the following is true:
     * <ul>
     * <LI>the component reference refers the same interface
     * <LI>this method returns true
     * </ul>
     * @return reusable flag 
     */
    public boolean isReusable() {
        // Reusable exactly when no interface reference was given. validate then forbids faults and
        // operations.
        return (interfaceReference == null);
    }

    /**
     * Returns the namesake binding operation.
     *
     * @return binding operation. Returns null if operation
     * is undefined.
     */
    public BindingOperation getOperation(QName operationName) {
        if (operations == null) {
            return null;
        }
        return operations.get(operationName);
    }

    /**
     * Returns all operations defined on this binding.
     * @return collection of operations. Never returns 
     * null.
     */
    public Collection<? extends BindingOperation> getOperations() {
        if (operations == null) {
            return Collections.emptyList();
        }
        return operations.values();
    }

    /**
     * Returns the namesake binding action.
     *
     * @return binding action. Returns null if action undefined.
     */
    public BindingAction getBindingAction(String action) {
        // Stays null until validate caches at least one action, so every lookup before validation
        // returns null.
        if (actions == null) {
            return null;
        }
        return actions.get(action);
    }

    /**
     * Returns the namesake binding fault.
     *
     * @param faultName name of the fault being sought. Cannot be null.
     * @return binding fault. Returns null if fault undefined.
     */
    public BindingFault getFault(QName faultName) {
        if (faults == null) {
            return null;
        }
        return faults.get(faultName);
    }

    /**
     * Returns all faults defined on this binding.
     * @return collection of binding faults. Never returns 
     * null.
     */
    public Collection<? extends BindingFault> getFaults() {
        if (faults == null) {
            return Collections.emptyList();
        }
        return faults.values();
    }

    /**
     * Returns the binding element policy.
     * @return binding element policy. May be null.
     */
    public ElementPolicy getElementPolicy() {
        return elementPolicy;
    }

    /**
     * Checks this binding against its referenced interface and caches
     * the binding actions.
     */
    @Override
    protected void validate() throws DeploymentException {
        // Precondition: establishReferences must have run first. Until it does,
        // getReferencedComponent returns null and the non-reusable branches would fail with a
        // NullPointerException instead of a DeploymentException.
        if (isReusable()) {
            // must not define faults
            if (faults.size() > 0) {
                throw new DeploymentException("Binding " + name + " is invalid. " + 
                                              " A re-usable binding must not define faults.");
            }
        } else {
            // all binding faults must exist on the referenced interface
            Interface intrface = interfaceReference.getReferencedComponent();
            // Each binding fault is matched by its fault name against the interface's faults.
            for (BindingFault bindingFault : faults.values()) {
                if (intrface.getFault(bindingFault.getFaultName()) == null) {
                    throw new DeploymentException("Binding " + name + " is invalid. " + 
                                                          " Fault " + bindingFault.getFaultName() + 
                                                          " is undeclared on Interface " + 
                                                          intrface.getName() + ".");
                }
            }
        }

        if (isReusable()) {
            if (operations.size() > 0) {
                throw new DeploymentException("Binding " + name + " is invalid. " + 
                        " A re-usable binding must not define operations.");
            }
        } else {
            Interface intrface = interfaceReference.getReferencedComponent();
            // Binding operations are matched to interface operations by name. The first mismatch
            // aborts validation, leaving any actions already cached in place.
            for (BindingOperation bo : operations.values()) {
                InterfaceOperation io = intrface.getOperation(bo.getName());
                if (io == null) {
                    throw new DeploymentException("Binding " + name + " is invalid. " + 
                            " Interface operation " + bo.getName() + " is undefined.");
                }
                // input message reference 
                BindingMessageReference bimr = bo.getInputMessageReference();
                if (bimr != null) {
                    InterfaceMessageReference iimr = io.getInputMessageReference();
                    if (iimr == null) {
                        throw new DeploymentException("Binding " + name + " is invalid. " +
                                                      " Interface operation " + bo.getName() + " defines no input message ref.");
                    }
                    // cache the action
                    if (actions == null) {
                        actions = new HashMap<String, BindingAction>();
                    }
                    // Keyed by the interface's action, not the binding's. A later put with the
                    // same action replaces the earlier entry, so on duplicate actions the one
                    // visited last wins, in map iteration order.
                    actions.put(iimr.getAction(), bimr);
                }
                // output message reference 
                BindingMessageReference bomr = bo.getOutputMessageReference();
                if (bomr != null) {
                    InterfaceMessageReference iomr = io.getOutputMessageReference();
                    if (iomr == null) {
                        throw new DeploymentException("Binding " + name + " is invalid. " +
                                                      " Interface operation " + bo.getName() + " defines no output message ref.");
                    }

                    // cache the action
                    if (actions == null) {
                        actions = new HashMap<String, BindingAction>();
                    }
                    actions.put(iomr.getAction(), bomr);
                }
                // all fault refs must point to throwable faults declared on the reference
                for (BindingFaultReference bfr : bo.getFaultReferences()) {
                    // Resolved through the root binding by the reference's fault name; null when
                    // the binding declares no such fault.
                    BindingFault bf = bfr.getFault();
                    if (bf == null) {
                        throw new DeploymentException("Binding " + name + " is invalid. " +
                                                     " Binding operation " + bo.getName() + " references undeclared binding fault " +  
                                                     bfr.getFaultName() + ". ");
                    }
                    // the interface operation fault reference 
                    QName faultName = bfr.getFault().getFaultName();
                    // The interface operation must list the fault; declaring it on the interface
                    // alone is not enough.
                    InterfaceFaultReference ifr = io.getFaultReference(faultName);
                    if (ifr == null) {
                        throw new DeploymentException("Binding " + name + " is invalid. " +
                                " Interface operation " + bo.getName() + " does not throw fault " +  
                                faultName);
                    }
                    // cache the action
                    if (actions == null) {
                        actions = new HashMap<String, BindingAction>();
                    }
                    // Fault actions share one map with message actions, so a fault action equal to
                    // a message action replaces it.
                    actions.put(ifr.getAction(), bfr);
                }
            }
        }
    }

    public ComponentType getComponentType() {
        return ComponentType.BINDING;
    }

    /**
     * Establishes the referenced interface associated with this binding. 
     * 
     * @exception DeploymentException failure
     */
    protected synchronized void establishReferences() throws DeploymentException {
        // Synchronized and flagged so that resolution runs once, even with concurrent callers.
        if (referencesEstablished) {
            return;
        }
        if (interfaceReference != null) {
            interfaceReference.establishReference();
        }
        // Set only after resolution succeeds. If establishReference throws, a later call tries
        // again.
        referencesEstablished = true;
    }

    public String toString() {
    	return null;
    }
    
	public int hashCode() {
		return -1;
	}

	public boolean equals(Object obj) {
		return obj == this;
	}
	
}
