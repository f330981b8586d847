/*
 * Stand-in for an engine plug-in's runtime: an engine whose application is a Spring application
 * context, loaded with the engine's application class loader. A request received for one of its
 * roles is processed by the application modules of its action, then goes to the bean named after
 * the role; a response or fault goes to whoever waits for it.
 */
package stubs.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.application.spring.MyApplication;
import org.mibetix.specification.eoa.application.spring.MyOperation;
import org.mibetix.specification.eoa.application.spring.MyRole;
import org.mibetix.specification.eoa.application.spring.PartnerApplication;
import org.mibetix.specification.eoa.application.spring.PartnerOperation;
import org.mibetix.specification.eoa.application.spring.PartnerRole;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.engine.rt.ApplicationModule;
import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.engine.rt.EngineRT;
import org.mibetix.specification.eoa.component.engine.rt.EngineReference;
import org.mibetix.specification.eoa.component.engine.rt.ServiceReference;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.engine.EngineException;
import org.mibetix.specification.eoa.ext.management.ManagementException;
import org.mibetix.specification.eoa.system.ManagementContext;
import org.mibetix.specification.eoa.system.SystemContext;
import org.springframework.context.support.GenericXmlApplicationContext;

import stubs.management.RegistryContextFactory;

public class SpringEngineRT extends EngineRT implements MyApplication {

    private final String contextLocation;
    private final Map<String, CompletableFuture<ActionContext>> waiting =
        new ConcurrentHashMap<String, CompletableFuture<ActionContext>>();

    SpringEngineRT(SpringEngineFactory factory, RootComponent.ComponentName name,
            Map<QName, EngineReference> engineReferences, String contextLocation) {
        super(factory, new SpringProvider(), name, engineReferences, null, null);
        this.contextLocation = contextLocation;
    }

    public Set<String> getRequiredApplicationFeatures() {
        return Collections.emptySet();
    }

    protected EngineReference createMyEngineReference(Map<QName, ServiceReference> serviceReferences) {
        return new SpringEngineReference(componentName, serviceReferences, true);
    }

    public PartnerApplication getPartner(QName partnerName) {
        final EngineReference partner = getEngineReference(partnerName);
        if (partner == null || partner.isMyEngine()) {
            return null;
        }
        return new PartnerApplication() {
            public QName getName() {
                return partner.getReferencedComponentName();
            }

            public PartnerRole getPartnerRole(String roleName) {
                return (PartnerRole)partner.getServiceReference(roleName);
            }

            public PartnerOperation createPartnerOperation(String roleName, QName operationName) {
                PartnerRole role = getPartnerRole(roleName);
                if (role == null) {
                    throw new IllegalArgumentException("Role " + roleName + " is undefined on partner "
                        + getName() + ".");
                }
                return role.createOperation(operationName);
            }
        };
    }

    public Object getBean(String beanName) {
        GenericXmlApplicationContext context = ((SpringProvider)provider).context;
        if (context == null) {
            throw new IllegalStateException("Engine " + getName() + " is not initialized.");
        }
        return context.getBean(beanName);
    }

    public MyRole getMyRole(String roleName) {
        return (MyRole)getServiceReference(roleName);
    }

    /**
     * Registers a wait for the action that relates to the message.
     */
    CompletableFuture<ActionContext> expect(String messageID) {
        CompletableFuture<ActionContext> answer = new CompletableFuture<ActionContext>();
        waiting.put(messageID, answer);
        return answer;
    }

    void forget(String messageID) {
        waiting.remove(messageID);
    }

    /**
     * The engine's references, whose service references are roles: its own, or its partners'.
     */
    public static class SpringEngineReference extends EngineReference {

        public SpringEngineReference(RootComponent.ComponentName engineName,
                Map<QName, ServiceReference> serviceReferences, boolean isMyEngine) {
            super(engineName, serviceReferences, isMyEngine);
        }

        protected ServiceReference createServiceReference(RootComponent.ComponentName serviceName,
                boolean isMyService, org.mibetix.specification.eoa.component.policy.rt.ElementPolicy elementPolicy,
                LinkedHashMap<String, EndpointReference> endpointReferences) {
            return isMyService ? new MyRoleReference(serviceName, endpointReferences)
                : new PartnerRoleReference(serviceName, endpointReferences);
        }
    }

    static class SpringProvider implements EngineRT.Provider {

        private SpringEngineRT engine;
        private GenericXmlApplicationContext context;
        private boolean suspended;

        public void spi_setConsumer(Extension extension) {
            engine = (SpringEngineRT)extension;
        }

        /**
         * Loads the application context with the context class loader, the engine's application
         * class loader.
         */
        public void spi_init(Set<ManagementContext> managementContexts) throws EngineException {
            try {
                RegistryContextFactory.register(managementContexts, engine);
                GenericXmlApplicationContext applicationContext = new GenericXmlApplicationContext();
                applicationContext.setClassLoader(Thread.currentThread().getContextClassLoader());
                applicationContext.load("classpath:" + engine.contextLocation);
                applicationContext.refresh();
                context = applicationContext;
            } catch (RuntimeException | ManagementException e) {
                throw new EngineException("Error loading application context " + engine.contextLocation
                    + " of engine " + engine.getName() + ". " + e.getMessage(), e);
            }
        }

        public void spi_destroy() {
            if (context != null) {
                context.close();
                context = null;
            }
        }

        public void spi_suspend() {
            suspended = true;
        }

        public void spi_resume() {
            suspended = false;
        }

        public boolean spi_isSuspended() {
            return suspended || context == null;
        }

        /**
         * A request for one of the engine's roles goes to the role's bean; any failure there is
         * answered with a system fault. Anything else relates to a request the engine sent.
         */
        public void spi_receiveAction(EndpointReference endpointReference, ActionContext actionContext) {
            if (!endpointReference.getParent().isMyService()) {
                CompletableFuture<ActionContext> waiter = engine.waiting.remove(actionContext.getRelatesTo());
                if (waiter != null) {
                    waiter.complete(actionContext);
                } else {
                    SystemContext.getContext().getSystem().getLog(getClass()).warn("Engine " + engine.getName()
                        + " dropped action " + actionContext.getAction() + ": no request "
                        + actionContext.getRelatesTo() + " waits for it.");
                }
                return;
            }
            try {
                if (spi_isSuspended()) {
                    throw new IllegalStateException("Engine " + engine.getName() + " is suspended.");
                }
                EndpointActionReference ear = endpointReference.getEndpointActionReference(actionContext.getAction());
                if (!(ear instanceof EndpointActionReference.RequestActionReference)) {
                    throw new IllegalArgumentException("Action " + actionContext.getAction()
                        + " is no request of endpoint " + endpointReference.getEndpointName() + ".");
                }
                for (ApplicationModule module : ear.getApplicationModules()) {
                    module.processMessage(actionContext.getMessage());
                }
                MyOperation operation = new MyOperation(ear.getParent(), actionContext.getMessageID());
                ((RoleBean)engine.getBean(endpointReference.getParent().getRoleName())).receive(operation, actionContext);
            } catch (Exception e) {
                try {
                    endpointReference.sendAction(endpointReference.createSystemFaultAction(
                        actionContext.getMessageID(), "Request " + actionContext.getMessageID() + " failed.", e));
                } catch (Exception fe) {
                    SystemContext.getContext().getSystem().getLog(getClass()).error("Engine " + engine.getName()
                        + " could not answer request " + actionContext.getMessageID() + ". " + fe);
                }
            }
        }
    }
}
