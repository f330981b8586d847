/*
 * Represents one named action beneath an EndpointOperationReference at runtime. It resolves the
 * action to its EndpointAction, derives a message-level policy, and installs the feature modules
 * that the server's modulable features create from the action's policies. The code needs this
 * order: setParent, then establishReference, then deriveEffectivePolicy, then
 * installFeatureModules, which dereferences endpointAction and reads effectivePolicy plus the
 * effective policies of every ancestor reference. Two policy views take part: a private one built
 * from this runtime reference chain and a public one built from the referenced component chain.
 * The module collections are built up during installation and wrapped read-only at its end. The
 * nested request and response subclasses turn the resolved action into an ActionContext for the
 * root component's application.
 */
package org.mibetix.specification.eoa.component.engine.rt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.policy.rt.ActionPolicy;
import org.mibetix.specification.eoa.component.policy.rt.EffectivePolicy;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.policy.rt.EndpointPolicy;
import org.mibetix.specification.eoa.component.policy.rt.MessagePolicy;
import org.mibetix.specification.eoa.component.policy.rt.OperationPolicy;
import org.mibetix.specification.eoa.component.policy.rt.PolicyAlternative;
import org.mibetix.specification.eoa.component.policy.rt.PolicyAssertion;
import org.mibetix.specification.eoa.component.policy.rt.PolicyExpression;
import org.mibetix.specification.eoa.component.policy.rt.ServicePolicy;
import org.mibetix.specification.eoa.component.policy.rt.UnsupportedPolicyException;
import org.mibetix.specification.eoa.component.rt.NestedComponentRT;
import org.mibetix.specification.eoa.component.service.Endpoint;
import org.mibetix.specification.eoa.component.service.EndpointAction;
import org.mibetix.specification.eoa.component.service.EndpointOperation;
import org.mibetix.specification.eoa.component.service.Service;
import org.mibetix.specification.eoa.ext.feature.FeatureException;
import org.mibetix.specification.eoa.ext.policy.PolicyException;
import org.mibetix.specification.eoa.system.SystemContext;
import org.mibetix.specification.eoa.system.server.ApplicationFeature;
import org.mibetix.specification.eoa.system.server.BindingFeature;
import org.mibetix.specification.eoa.system.server.Feature;
import org.mibetix.specification.eoa.system.server.ModulableFeature;
import org.mibetix.specification.eoa.system.server.TransportFeature;

/**
 * Within its parent the reference is identified by its action string alone, and equals and
 * hashCode use nothing else.
 */
public class EndpointActionReference 
    implements NestedComponentRT<EngineRT, EndpointOperationReference>
{
    /**
     * Built on first request by getFragmentIdentifier and cached from then on.
     */
    protected FragmentIdentifier fragmentIdentifier;
    /**
     * Assigned through setParent after construction; nearly every method other than the plain
     * getters dereferences it.
     */
    protected EndpointOperationReference parent;
    /**
     * Checked to be non-empty at construction; it is the lookup key for the EndpointAction and the
     * last segment of the fragment pointer.
     */
    protected String action;
    /**
     * Stays null until establishReference succeeds; the public policy, installFeatureModules and
     * createAction all depend on it.
     */
    protected EndpointAction endpointAction;
    /**
     * May be null, in which case deriveEffectivePolicy leaves effectivePolicy null.
     */
    protected ElementPolicy elementPolicy;
    /**
     * Message-level scope of the private action policy; null when no element policy was given.
     */
    protected MessagePolicy effectivePolicy;

    /**
     * Null means the action inherits the default transport module of its EndpointReference, as
     * getTransportModule shows.
     */
    protected TransportModule transportModule;
    /**
     * Every installed module of any kind keyed by extension type; the application and binding
     * adders reject a key that is already present. It is wrapped unmodifiable once installation
     * finishes.
     */
    protected Map<String, FeatureModule> featureModules;
    /**
     * Application modules keyed by extension type; the second half of the two-step lookup in
     * getApplicationModule.
     */
    protected Map<String, ApplicationModule> applicationModules;
    /**
     * Maps each module's concrete class to its extension type, so a module can be found by class.
     */
    protected Map<Class<? extends ApplicationModule>, String> applicationModuleTypes;
    /**
     * Kept sorted by ascending relative order after every addition, and made unmodifiable after
     * installation.
     */
    protected List<ApplicationModule> applicationModulesByRelativeOrder; 
    /**
     * Binding modules keyed by extension type; the required binding features are checked against
     * these keys.
     */
    protected Map<String, BindingModule> bindingModules;
    /**
     * Maps each binding module's concrete class to its extension type for getBindingModule.
     */
    protected Map<Class<? extends BindingModule>, String> bindingModuleTypes;
    /**
     * Sorted by relative order with the comparator from EndpointReference, and unmodifiable after
     * installation.
     */
    protected List<BindingModule> bindingModulesByRelativeOrder; 
    
    /**
     * Platform line separator, used to split the multi-line deployment error messages.
     */
    static final String LINE_BREAK = System.getProperty("line.separator");
    
    /**
     * The parent is not known yet at construction, so it is supplied later by setParent.
     */
    public EndpointActionReference(String action, ElementPolicy elementPolicy)
    {
        // A null or empty action could resolve no EndpointAction and would give an empty pointer
        // segment, so both are rejected.
        if ((action == null) || (action.equals("")))
        {
            throw new IllegalArgumentException("action null or empty string");
        }
        
        this.action = action;
        this.elementPolicy = elementPolicy;
    }
    
    public String getAction()
    {
        return action;
    }
    
    public EndpointAction getReferencedComponent()
    {
        return endpointAction;
    }    
   
    public ElementPolicy getElementPolicy()
    {
        return elementPolicy;
    }
    
    public MessagePolicy getEffectivePolicy()
    {
        return effectivePolicy;
    }
    
    /**
     * Returns an empty set when nothing was installed, otherwise the map's values view, which is
     * read-only once installation has completed.
     */
    public Collection<FeatureModule> getFeatureModules()
    {
        if (featureModules == null)
        {
            return Collections.EMPTY_SET;
        }
        
        return featureModules.values();
    }
    
    /**
     * The list is in ascending relative order; it is empty when no application module was added.
     */
    public List<ApplicationModule> getApplicationModules()
    {
        if (applicationModulesByRelativeOrder == null)
        {
            return Collections.EMPTY_LIST;
        }
        
        return applicationModulesByRelativeOrder;
    }    
    
    /**
     * The lookup goes through the exact runtime class used at registration, so passing a
     * superclass or interface finds no mapped extension type and yields null.
     */
    public <T extends ApplicationModule> T getApplicationModule(Class<T> type)
    {
        if (this.applicationModules == null)
        {
            return null;
        }
        
        return type.cast(applicationModules.get(applicationModuleTypes.get(type)));
    }    

    public List<BindingModule> getBindingModules()
    {
        if (bindingModulesByRelativeOrder == null)
        {
            return Collections.EMPTY_LIST;
        }
        
        return bindingModulesByRelativeOrder;
    }
    
    /**
     * Works like getApplicationModule: the class is mapped to an extension type and then to the
     * module, so only the concrete registered class matches.
     */
    public <T extends BindingModule> T getBindingModule(Class<T> type)
    {
        if (this.bindingModules == null)
        {
            return null;
        }
        
        return type.cast(bindingModules.get(bindingModuleTypes.get(type)));
    }
    
    /**
     * Without an action-specific transport module, the EndpointReference two levels up supplies
     * its default.
     */
    public TransportModule getTransportModule()
    {
        if (transportModule == null)
        {
            return parent.getParent().getDefaultTransportModule();
        }
        else
        {
            return transportModule;
        }
    }    
    
    /**
     * Climbs from the operation reference to the endpoint reference, then to the service
     * reference, then to that one's parent, whose referenced component is returned.
     */
    public Engine getReferencedEngine()
    {
        if (parent == null)
        {
            throw new IllegalStateException("parent null");
        }
        
        return parent.getParent().getParent().getParent().getReferencedComponent();
    }        
    
    /**
     * Null until setParent has been called.
     */
    public EndpointOperationReference getParent()
    {
        return parent;
    }

    /**
     * Each level delegates upward, so the result is the same EngineRT for every action in the
     * tree.
     */
    public EngineRT getRootComponent()
    {
        return parent.getRootComponent();
    }

    // Post-Deployment Validation 
    // ---------------------------
    void validate() throws DeploymentException
    {
    }
    
    /**
     * Calling it again after success does nothing, because the early return skips the lookup.
     */
    final void establishReference() throws DeploymentException
    {
        // A resolved action is kept as is.
        if (endpointAction != null)
        {
            return;
        }

        if (parent == null)
        {
            throw new IllegalStateException("parent null");
        }
        
        // The parent operation reference must already have its EndpointOperation resolved, since
        // the action is looked up by name on it.
        endpointAction = parent.getEndpointOperation().getEndpointAction(action);
        
        // An action name that the operation does not define fails deployment instead of leaving a
        // null reference behind.
        if (endpointAction == null)
        {
            throw new DeploymentException(
                "EndpointActionReference '" + getFragmentIdentifier() + "' is invalid. " +
                "EndpointAction '" + action + "', not defined on EndpointOperation '" + 
                parent.getEndpointOperation().getName() + "'.");
        }
    }

    /**
     * The message policy comes from the element policy's merged expression; with no element policy
     * the message scope contributes nothing.
     */
    void deriveEffectivePolicy() throws PolicyException
    {
        if (elementPolicy != null)
        {
            effectivePolicy = new MessagePolicy(elementPolicy.getMergedExpression());
        }
    }    
    
    /**
     * Verifies that every private and public policy assertion belongs to a vocabulary some
     * modulable feature understands. It then lets each such feature whose namespaces appear in the
     * policies create its module, and finally checks the binding's and application's required
     * features. Any failure becomes a DeploymentException.
     */
    void installFeatureModules() throws DeploymentException
    {
        // Get the list of supported modular feature policy vocabulary namespaces
        //
        Set<ModulableFeature> modulableFeatures = new HashSet<ModulableFeature>();
        // Only features that can create modules are collected; the HashSet removes duplicates.
        for (Feature feature : SystemContext.getContext().getSystem().getServer().getFeatures())
        {
            if (feature instanceof ModulableFeature)
            {
                modulableFeatures.add((ModulableFeature)feature);
            }
        }

        // The union of all their namespaces is the set of vocabularies that counts as understood
        // in the support checks below.
        Set<String> pvns = new HashSet<String>();
        for (ModulableFeature modulableFeature : modulableFeatures)
        {
            pvns.addAll(modulableFeature.getPolicyVocabularyNamespaces());
        }
        
        // Get the private and public action policies
        //
        ActionPolicy privateActionPolicy = getPrivateActionPolicy(null);
        
        // Building the public policy may throw PolicyException, unlike the private one, so it is
        // wrapped as a deployment failure here.
        ActionPolicy publicActionPolicy = null;
        try
        {
            publicActionPolicy = getPublicActionPolicy(null); 
        }
        catch (PolicyException pe)
        {
            throw new DeploymentException("Failed to install feature modules. Error processing public policy. " + pe.getMessage());
        }
        
        // Verify that all policy assertions are supported
        //
        isActionPolicySupported(privateActionPolicy.getMessagePolicy(), pvns);
        // Each scope of the private policy is checked on its own; a null scope passes, and the
        // first unsupported scope stops deployment.
        isActionPolicySupported(privateActionPolicy.getOperationPolicy(), pvns);        
        isActionPolicySupported(privateActionPolicy.getEndpointPolicy(), pvns);
        isActionPolicySupported(privateActionPolicy.getServicePolicy(), pvns);
        
        // The public scopes come from the endpoint definition rather than from this reference, so
        // they are checked separately with the same vocabularies.
        isActionPolicySupported(publicActionPolicy.getMessagePolicy(), pvns);
        isActionPolicySupported(publicActionPolicy.getOperationPolicy(), pvns);        
        isActionPolicySupported(publicActionPolicy.getEndpointPolicy(), pvns);
        isActionPolicySupported(publicActionPolicy.getServicePolicy(), pvns);
        
        //
        // Enable feature modules.
        //
        Endpoint endpoint = endpointAction.getParent().getParent();
        // Binding features are enabled only when their binding type equals this endpoint's binding
        // type.
        String bindingType = endpoint.getBindingReference().getReferencedComponent().getBindingType();

        // Every modulable feature gets its own view of both policies, narrowed to the namespaces
        // it declares.
        for (ModulableFeature modulableFeature : modulableFeatures)
        {
            Set<String> myVocabularyNamespaces = modulableFeature.getPolicyVocabularyNamespaces();
            
            // Filtering keeps only the assertions in this feature's vocabularies, so one feature's
            // module never sees another feature's assertions.
            ActionPolicy myPrivatePolicy = privateActionPolicy.filter(myVocabularyNamespaces);
            ActionPolicy myPublicPolicy = publicActionPolicy.filter(myVocabularyNamespaces);
            
            // A feature is enabled only when at least one of its assertions appears in the private
            // or the public policy; otherwise no module is created.
            if ((! myPrivatePolicy.isEmpty()) || (! myPublicPolicy.isEmpty()))
            {
                // Enable modules when are constructed based upon the relevant action 
                // policy fragments.
                //
                try
                {
                    // Application, transport and binding features are handled in that order of
                    // tests; a feature of none of these kinds is passed over.
                    if (modulableFeature instanceof ApplicationFeature)
                    {
                        ApplicationFeature af = (ApplicationFeature)modulableFeature;
                        
                        // Do not allow public policy assertions to configure these feature modules
                        if (! myPublicPolicy.isEmpty())
                        {
                            // Application modules may be configured only by private policy, so any
                            // matching public assertion aborts deployment.
                            throw new FeatureException("Error enabling feature " + af.getExtensionType() +
                                ". Public policy must not be used to enable/configure application features.");
                        }
                        
                        // The provider receives this reference and the filtered private policy,
                        // and a null result is treated as a failure.
                        ApplicationModule applicationModule = af.createApplicationModule(this, myPrivatePolicy);
                        if (applicationModule == null)
                        {
                            throw new FeatureException("ApplicationFeature provider " + af.getFeatureImpl() + 
                                ", returned null ApplicationModule.");
                        }
                        
                        addApplicationModule(applicationModule);
                    }
                    else if (modulableFeature instanceof TransportFeature)
                    {
                        // Transport modules receive both the filtered private and the filtered
                        // public policy.
                        TransportFeature tf = (TransportFeature)modulableFeature;
                        
                        TransportModule transportModule = tf.createTransportModule(this, myPrivatePolicy, myPublicPolicy);
                        if (transportModule == null)
                        {
                            throw new FeatureException("TransportFeature provider " + tf.getFeatureImpl() + 
                                ", returned null TransportModule.");
                        }

                        // setTransportModule keeps an existing module of the same extension type
                        // and rejects a different one.
                        setTransportModule(transportModule);
                    }
                    else if (modulableFeature instanceof BindingFeature)
                    {
                        BindingFeature bf = (BindingFeature)modulableFeature;
                        
                        // A binding feature for another binding type is skipped without any error,
                        // even when its vocabulary appears in the policy.
                        if (! bf.getBindingType().equals(bindingType))
                        {
                            // This BindingFeature does not aply to this binding. Go no further.
                            //
                            continue;
                        }
                        
                        // Like transport modules, binding modules are built from both the private
                        // and the public policy.
                        BindingModule bindingModule = bf.createBindingModule(this, myPrivatePolicy, myPublicPolicy);
                        if (bindingModule == null)
                        {
                            throw new FeatureException("BindingFeature provider " + bf.getFeatureImpl() + 
                                ", returned null BindingModule.");
                        }
                        
                        addBindingModule(bindingModule);
                    }
                }
                catch (FeatureException fe)
                {
                    // The feature error is reported together with the fragment identifier and the
                    // deployment reference of the root component.
                    throw new DeploymentException("Error installing feature module on component " + 
                        getFragmentIdentifier() + " defined within deployment " + 
                        getRootComponent().getComponentContext().getDeployment().getRef() +
                        "." + fe);
                }
                catch (UnsupportedPolicyException pe)
                {
                    // The message is chosen by what the exception carries. With its own message,
                    // it reports that text and includes the effective policy when one is given.
                    // Without a message, it lists the unsupported assertions when there are any,
                    // and otherwise it reports only the effective policy.
                    if (pe.getMessage() != null)
                    {
                        if (pe.getEffectivePolicy() != null)
                        {
                            throw new DeploymentException("Error installing feature module on component " + 
                                    getFragmentIdentifier() + " defined within deployment " + 
                                    getRootComponent().getComponentContext().getDeployment().getRef() +
                                    ". ModulableFeature " + ((Feature) modulableFeature).getExtensionType() + 
                                    " fails to support the following effective expression:" + 
                                    LINE_BREAK + pe.getEffectivePolicy() + LINE_BREAK + pe.getMessage());                            
                        }
                        else
                        {
                            throw new DeploymentException("Error installing feature module on component " + 
                                    getFragmentIdentifier() + " defined within deployment " + 
                                    getRootComponent().getComponentContext().getDeployment().getRef() +
                                    ". Policy is not supported by ModulableFeature " + ((Feature) modulableFeature).getExtensionType() + 
                                    ". " + pe.getMessage());   
                        }
                    }
                        
                    // Each unsupported assertion goes on its own line so the message can list them
                    // all.
                    StringBuilder sb = new StringBuilder();
                    if (pe.getUnsupportedAssertions() != null)
                    {
                        for (PolicyAssertion ua : pe.getUnsupportedAssertions())
                        {
                            sb.append(ua.toString());
                            sb.append(LINE_BREAK);
                        }
                    }
                    
                    // An empty builder means no assertions were reported, so the shorter message
                    // is used.
                    if (sb.length() > 0)
                    {
                        throw new DeploymentException("Error installing feature module on component " + 
                            getFragmentIdentifier() + " defined within deployment " + 
                            getRootComponent().getComponentContext().getDeployment().getRef() +
                            ". ModulableFeature " + ((Feature) modulableFeature).getExtensionType() + 
                            " fails to support the following effective expression:" + 
                            LINE_BREAK + pe.getEffectivePolicy() + LINE_BREAK + 
                            "The following assertions, at least one of which" + 
                            " is required, are not supported: " +
                            LINE_BREAK + sb);
                    }
                    else
                    {
                        throw new DeploymentException("Error installing feature module on component " + 
                            getFragmentIdentifier() + " defined within deployment " + 
                            getRootComponent().getComponentContext().getDeployment().getRef() +
                            ". ModulableFeature " + ((Feature) modulableFeature).getExtensionType() + 
                            " fails to support the following effective expression:" + 
                            LINE_BREAK + pe.getEffectivePolicy());                            
                    }
                }
            }
        }

        // Create immutable collections for module lists and maps
        //
        if (applicationModulesByRelativeOrder != null)
        {
            // The adder methods change these collections during the loop, so they are wrapped only
            // now; callers of the getters then receive read-only views.
            applicationModulesByRelativeOrder = Collections.unmodifiableList(applicationModulesByRelativeOrder);
        }
        
        if (bindingModulesByRelativeOrder != null)
        {
            bindingModulesByRelativeOrder = Collections.unmodifiableList(bindingModulesByRelativeOrder);
        }
        
        if (featureModules != null)
        {
            featureModules = Collections.unmodifiableMap(featureModules);
        }
        
        // Validate declared binding requirements 
        //
        EndpointOperation eo = parent.getEndpointOperation();
        // The binding's runtime provider declares which binding feature extension types must be
        // enabled for every action.
        Binding binding = eo.getParent().getBindingReference().getReferencedComponent();
        Set<String> requiredBindingFeatures = binding.getRuntimeProvider().getRequiredBindingFeatures();
        if (requiredBindingFeatures != null)
        {
            for (String featureType : requiredBindingFeatures)
            {
                // A required feature counts as enabled only when a binding module of that
                // extension type was installed here; when no binding module exists at all, the
                // first required feature fails.
                if ((bindingModules == null) || (bindingModules.get(featureType) == null))
                {
                    throw new DeploymentException("Required binding feature " + featureType +        
                        " not enabled on component " + getFragmentIdentifier() + ". Required features " +
                        "must be explicitly enabled via ws-policy");
                }
            }
        }

        // Validate declared application requirements 
        //
        Set<String> requiredApplicationFeatures = getRootComponent().getRequiredApplicationFeatures();
        // The root component's required application features are checked the same way, against the
        // application modules.
        if (requiredApplicationFeatures != null)
        {
            for (String featureType : requiredApplicationFeatures)
            {
                if ((applicationModules == null) || (applicationModules.get(featureType) == null))
                {
                    throw new DeploymentException("Required application feature " + featureType +        
                        " not enabled on component " + getFragmentIdentifier() + ". Required features " +
                        "must be explicitly enabled via ws-policy");
                }
            }
        }
    }
    
    /**
     * The identifier is built once and cached. Its namespace is the root component's QName
     * namespace, and its pointer is the parent's pointer plus "/" plus the action: a parent
     * pointer "a/b" and action "submit" give "a/b/submit". The parent must already be set.
     */
    public FragmentIdentifier getFragmentIdentifier()
    {
        if (fragmentIdentifier == null)
        {
            QName rootName = getRootComponent().getName();
            
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(parent.getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            pointerPart.append(action);
            
            fragmentIdentifier = new FragmentIdentifier(
                rootName.getNamespaceURI(),                             // namespace
                FragmentIdentifier.Scheme.EOA,                          // scheme
                "endpointActionReference",                              // scheme specific part
                pointerPart.toString());                                // pointer part
        }
        return fragmentIdentifier;
    }
    
    
    /**
     * Must be called before any method that walks up the tree, including establishReference and
     * getFragmentIdentifier.
     */
    void setParent(EndpointOperationReference parent)
    {
        this.parent = parent;
    }
    
    // ---------------------------------------------------------------
    //  Helper methods
    private void addApplicationModule(ApplicationModule applicationModule) throws DeploymentException
    {
        // The map shared by all module kinds is created on the first addition of any kind.
        if (featureModules == null)
        {
            featureModules = new HashMap<String, FeatureModule>();
        }
        
        // Extension types must be unique across application, binding and transport modules alike.
        if (featureModules.containsKey(applicationModule.getExtensionType()))        
        {
            throw new DeploymentException("A FeatureModule of type " + applicationModule.getExtensionType() + 
                " is already installed on component " + getFragmentIdentifier() + ".");
        }
        
        applicationModule.setParent(this); // set only after the duplicate test
        
        featureModules.put(applicationModule.getExtensionType(), applicationModule);
        
        if (applicationModules == null)
        {
            applicationModules = new HashMap<String, ApplicationModule>();
            applicationModuleTypes = new HashMap<Class<? extends ApplicationModule>, String>();
        }
            
        // The module is registered by extension type before its class is checked below.
        applicationModules.put(applicationModule.getExtensionType(), applicationModule);
        
        // Each concrete class may back only one module, because getApplicationModule maps a class
        // to a single extension type.
        if (applicationModuleTypes.get(applicationModule.getClass()) != null)
        {
            throw new DeploymentException("An ApplicationModule of type " + applicationModule.getClass()+ 
                " is already installed on component " + getFragmentIdentifier() + ".");
        }
        
        // This entry is what getApplicationModule uses to find the module by class.
        applicationModuleTypes.put(applicationModule.getClass(), applicationModule.getExtensionType());
        
        if (applicationModulesByRelativeOrder == null)
        {
            applicationModulesByRelativeOrder = new ArrayList<ApplicationModule>();
        }
        
        // The list is re-sorted after each addition; Collections.sort is stable, so modules with
        // equal relative order keep their insertion order. Orders added as 2, 1, 2 end up as 1,
        // then the first 2, then the second 2.
        applicationModulesByRelativeOrder.add(applicationModule);
        Collections.sort(applicationModulesByRelativeOrder, new RelativeOrderApplicationModuleComparator());      
    }
    
    /**
     * Orders application modules by ascending getRelativeOrder, so lower values come first in
     * getApplicationModules.
     */
    static class RelativeOrderApplicationModuleComparator
    implements Comparator<ApplicationModule>
    {
        public int compare(ApplicationModule o1, ApplicationModule o2)
        {
            return o1.getRelativeOrder() - o2.getRelativeOrder();
        }
    }         

    /**
     * Mirrors addApplicationModule for binding modules, with the same extension type and class
     * uniqueness checks.
     */
    private void addBindingModule(BindingModule bindingModule) throws DeploymentException
    {
        if (featureModules == null)
        {
            featureModules = new HashMap<String, FeatureModule>();
        }
        
        if (featureModules.containsKey(bindingModule.getExtensionType()))        
        {
            throw new DeploymentException("A FeatureModule of type " + bindingModule.getExtensionType() + 
                " is already installed on component " + getFragmentIdentifier() + ".");
        }
        
        // Setting the parent only after the duplicate check means a rejected module is never
        // attached to this reference.
        bindingModule.setParent(this); // set only after the duplicate test
        
        featureModules.put(bindingModule.getExtensionType(), bindingModule);
        
        if (bindingModules == null)
        {
            bindingModules = new HashMap<String, BindingModule>();
            bindingModuleTypes = new HashMap<Class<? extends BindingModule>, String>();
        }
            
        bindingModules.put(bindingModule.getExtensionType(), bindingModule);
        
        // One binding module per concrete class, which is what getBindingModule needs to map a
        // class to a single extension type.
        if (bindingModuleTypes.get(bindingModule.getClass()) != null)
        {
            throw new DeploymentException("A BindingModule of type " + bindingModule.getClass() + 
                " is already installed on component " + getFragmentIdentifier() + ".");
        }
        
        bindingModuleTypes.put(bindingModule.getClass(), bindingModule.getExtensionType());
        
        if (bindingModulesByRelativeOrder == null)
        {
            bindingModulesByRelativeOrder = new ArrayList<BindingModule>();
        }
        
        bindingModulesByRelativeOrder.add(bindingModule);
        // Binding modules are ordered with the same comparator that EndpointReference uses.
        Collections.sort(bindingModulesByRelativeOrder, new EndpointReference.RelativeOrderBindingModuleComparator());      
    }
    
    /**
     * Several transport features may each be enabled by policy, but only one transport extension
     * type is allowed per action.
     */
    private void setTransportModule(TransportModule transportModule) throws DeploymentException
    {
        // When a module is already installed, a second one of the same extension type is dropped
        // without becoming attached, and a different type aborts deployment.
        if (this.transportModule != null)
        {
            // If the existing module has the same extension type do nothing
            if (this.transportModule.getExtensionType().equals(transportModule.getExtensionType()))
            {
                return;
            }
            
            throw new DeploymentException("Error installing feature modules on component " + 
                getFragmentIdentifier() + ". An instance of TransportModule of type " + 
                this.transportModule.getExtensionType() + " already defined and yet Policy enables an additional" +
                " module of type " + transportModule.getExtensionType() + ".");
        }
        
        if (featureModules == null)
        {
            featureModules = new HashMap<String, FeatureModule>();
        }
        
        // Registered in the shared map so getFeatureModules includes the transport module with the
        // others.
        featureModules.put(transportModule.getExtensionType(), transportModule);
        this.transportModule = transportModule;
        transportModule.setParent(this);
    }
    
    /**
     * Builds the private policy from the runtime references: this reference's message policy and
     * the effective policies of the operation, endpoint and service references. A null namespace
     * set leaves every scope unfiltered, and a null scope stays null.
     */
    private ActionPolicy getPrivateActionPolicy(Set<String> policyVocabularyNamespaces)
    {
        // Get message, operation, endpoint and service level policies
        //
        MessagePolicy msgPolicy = effectivePolicy;
        if ((msgPolicy != null) && (policyVocabularyNamespaces != null))
        {
            msgPolicy = (MessagePolicy)msgPolicy.filter(policyVocabularyNamespaces);
        }
        
        EndpointOperationReference myOperationReference = parent;        
        OperationPolicy opPolicy = myOperationReference.getEffectivePolicy();
        if ((opPolicy != null) && (policyVocabularyNamespaces != null))
        {
            opPolicy = (OperationPolicy)opPolicy.filter(policyVocabularyNamespaces);
        }
        
        EndpointReference myEndpointReference = myOperationReference.getParent();
        EndpointPolicy epPolicy = myEndpointReference.getEffectivePolicy();
        if ((epPolicy != null) && (policyVocabularyNamespaces != null))
        {
            epPolicy = (EndpointPolicy)epPolicy.filter(policyVocabularyNamespaces);
        }
        
        ServiceReference myServiceReference = myEndpointReference.getParent();
        ServicePolicy svcPolicy = myServiceReference.getEffectivePolicy();
        if ((svcPolicy != null) && (policyVocabularyNamespaces != null))
        {
            svcPolicy = (ServicePolicy)svcPolicy.filter(policyVocabularyNamespaces);
        }
        
        // The leading true marks this ActionPolicy as the private view; the scopes are passed from
        // service down to message.
        return new ActionPolicy(true, svcPolicy, epPolicy, opPolicy, msgPolicy);
    }
    
    /**
     * Builds the public policy from the referenced component chain: the EndpointAction, then its
     * operation, endpoint and service. It therefore needs establishReference to have succeeded
     * first.
     */
    private ActionPolicy getPublicActionPolicy(Set<String> policyVocabularyNamespaces) throws PolicyException
    {
        // Get message, operation, endpoint and service level policies
        //
        MessagePolicy msgPolicy = endpointAction.getEffectivePolicy();
        if ((msgPolicy != null) && (policyVocabularyNamespaces != null))
        {
            msgPolicy = (MessagePolicy)msgPolicy.filter(policyVocabularyNamespaces);
        }
        
        EndpointOperation endpointOperation = endpointAction.getParent();        
        OperationPolicy opPolicy = endpointOperation.getEffectivePolicy();
        if ((opPolicy != null) && (policyVocabularyNamespaces != null))
        {
            opPolicy = (OperationPolicy)opPolicy.filter(policyVocabularyNamespaces);
        }
        
        Endpoint endpoint = endpointOperation.getParent();
        EndpointPolicy epPolicy = endpoint.getEffectivePolicy();
        if ((epPolicy != null) && (policyVocabularyNamespaces != null))
        {
            epPolicy = (EndpointPolicy)epPolicy.filter(policyVocabularyNamespaces);
        }
        
        Service service = endpoint.getParent();
        ServicePolicy svcPolicy = service.getEffectivePolicy();
        if ((svcPolicy != null) && (policyVocabularyNamespaces != null))
        {
            svcPolicy = (ServicePolicy)svcPolicy.filter(policyVocabularyNamespaces);
        }
        
        // False marks the public view; the scope order matches the private policy.
        return new ActionPolicy(false, svcPolicy, epPolicy, opPolicy, msgPolicy);
    }        
    
    /**
     * Marks each assertion whose namespace is understood as supported, on the assertion objects
     * themselves, and then lets the expression decide whether it is supported as a whole.
     * Assertions in unknown vocabularies do not by themselves cause failure; only an unsupported
     * expression does.
     */
    private void isActionPolicySupported(EffectivePolicy effectivePolicy, Set<String> understoodVocabularies) throws DeploymentException
    {
        // If the effective policy is null then there are
        // no policy requirements from this scope. Its support
        // is by definition satisfied
        //
        if (effectivePolicy == null)
        {
            return;
        }
        
        // A vocabulary is unknown if it is not among the understood
        // vocabulary namespaces.
        //
        Set<String> opaqueAssertions = new HashSet<String>();
        
        PolicyExpression expression = effectivePolicy.getExpression();        
        // Every assertion of every alternative is visited, so support flags are set throughout the
        // expression before it is evaluated.
        Collection<PolicyAlternative> alternatives = expression.getAlternatives();
        for (PolicyAlternative alternative : alternatives)
        {
            for (PolicyAssertion assertion : alternative)
            {
                // Support is decided only by namespace: any assertion whose vocabulary some
                // modulable feature declares is marked supported.
                if (understoodVocabularies.contains(assertion.getType().getNamespaceURI()))
                {
                    assertion.setIsSupported(true);
                }
                else
                {
                    // Opaque assertions will be reported together during the
                    // isSupported check below
                    //
                    opaqueAssertions.add(assertion.getType().getNamespaceURI());
                }
            }
        }
        
        // Use the state preserved within the PolicyExpression to determine
        // if the expression is supported.
        //
        if (! expression.isSupported())
        {
            // If there exist policy vocabularies that we cannot
            // understand, then we generate a more informative
            // error message.
            //
            if (opaqueAssertions.size() > 0)
            {
                // Unknown namespaces are collected in a set, so each appears once however many
                // assertions use it.
                StringBuilder sb = new StringBuilder();
                for (String opaqueAssertion : opaqueAssertions)
                {
                    sb.append(opaqueAssertion);
                    sb.append(LINE_BREAK);
                }
                
                // This message lists the vocabularies that are not understood, since at least one
                // of them must belong to a required assertion.
                throw new DeploymentException("Error installing feature modules on component " + 
                    getFragmentIdentifier() + ". Effective expression, with policy subject " + effectivePolicy.getPolicySubject() + 
                    " is not supported:" + LINE_BREAK + expression.toString() + 
                    "The following vocabularies are not understood, at least one of which" + 
                    " maps to a required assertion: " +
                    LINE_BREAK + sb.toString());                
            }
            else
            {
                // With no unknown vocabulary, only the expression is reported.
                throw new DeploymentException("Error installing feature modules on component " + 
                    getFragmentIdentifier() + ". Effective expression, with policy subject " + effectivePolicy.getPolicySubject() + 
                    " is not supported:" + LINE_BREAK + expression.toString());
            }
        }
    }
    
    /**
     * Reference for a request action; createAction assumes the resolved interface action is a
     * RequestAction.
     */
    public static class RequestActionReference extends EndpointActionReference
    {
        public RequestActionReference(String action, ElementPolicy elementPolicy)
        {
            super(action, elementPolicy);
        }        
        
        public ActionContext createAction()
        {
            // endpointAction must already have been resolved by establishReference, or this
            // dereference fails.
            InterfaceAction ia = endpointAction.getInterfaceAction();
            ApplicationRT application = getRootComponent().getApplication();
            // The cast throws ClassCastException when the interface action is not a request
            // action.
            return ((InterfaceAction.RequestAction)ia).createAction(application);
        }
    }
    
    /**
     * Reference for a response action, whose created context refers back to an earlier message.
     */
    public static class ResponseActionReference extends EndpointActionReference
    {
        public ResponseActionReference(String action, ElementPolicy elementPolicy)
        {
            super(action, elementPolicy);
        }        
                
        /**
         * The relatesTo value is passed unchanged to the ResponseAction, together with the root
         * component's application.
         */
        public ActionContext createAction(String relatesTo)
        {
            InterfaceAction ia = endpointAction.getInterfaceAction();
            ApplicationRT application = getRootComponent().getApplication();
            return ((InterfaceAction.ResponseAction)ia).createAction(application, relatesTo);
        }
    }
    
    @Override
    public String toString()
    {
        // Writes "action: " and the line separator before the action, so action "submit" prints as
        // "action: " followed by "submit" on the next line.
        StringBuffer sb = new StringBuffer();

        sb.append("action: ");        
        sb.append(System.getProperty("line.separator"));
        sb.append(action);
        
        return sb.toString();
    }    
    
    @Override
    public int hashCode()
    {
        // Only the action string is hashed, matching equals.
        return hashCode(this.action);
    }
   
    @Override
    public boolean equals(Object obj) 
    {    
    	// Any two references with equal action strings are equal, whatever their parents and
    	// including a request and a response reference, because the test is instanceof
    	// EndpointActionReference.
    	if (obj == this)
    	{
    		return true;
    	}
    	
        if (!(obj instanceof EndpointActionReference)) 
        {
            return false;
        }
        
        // Strings that are the same object, or equal by value, count as the same action; any other
        // pair is unequal.
        if ((this.action != ((EndpointActionReference)obj).action) &&
            ((this.action == null) || (! this.action.equals(((EndpointActionReference)obj).action))))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * A null value hashes to 0.
     */
    private int hashCode(Object object) 
	{
		return object == null ? 0 : object.hashCode();
	}
}
