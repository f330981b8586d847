/*
 * Stand-in for the runtime's start: boots a system from its folder (its pom.xml, its settings.xml
 * with the server and container descriptors, and the local repository folder beside them), creates
 * its management contexts, server and container, prints each component
 * deployment with its components and the state of their runtime providers and the references of
 * each engine, sends the request of the folder's request.xml if there is one, then suspends and
 * stops the system.
 */
package stubs.host;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.ComponentDependency;
import org.mibetix.specification.eoa.Deployment;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.FactoryDependency;
import org.mibetix.specification.eoa.SharedClassLoader;
import org.mibetix.specification.eoa.SystemDependencies;
import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.application.spring.MyApplication;
import org.mibetix.specification.eoa.application.spring.PartnerFault;
import org.mibetix.specification.eoa.application.spring.PartnerOperation;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointOperationReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointReference;
import org.mibetix.specification.eoa.component.engine.rt.EngineRT;
import org.mibetix.specification.eoa.component.engine.rt.EngineReference;
import org.mibetix.specification.eoa.component.engine.rt.ServiceReference;
import org.mibetix.specification.eoa.component.message.rt.Content;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.system.DependencyManager;
import org.mibetix.specification.eoa.system.SystemClassLoader;
import org.mibetix.specification.eoa.system.SystemContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import stubs.maven.ArtifactDependency;

/**
 * Boots a system from the folder named by the first argument, or stubs/sample if there is none,
 * prints its component deployments and engine references, sends the folder's request.xml when that
 * file exists, and then stops the system. boot builds a system class loader over this code's own
 * location, with a shared loader set on it, initializes the dependency manager on the folder's
 * repository, and deploys each factory dependency, logging a DeploymentException and going on. It
 * then applies the settings file if present, inserts each component dependency and commits. report
 * and printEngines count a deployment as standing only when the system returns that same object
 * for its reference.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/sample");
        HostSystem system = boot(dir, new ConsoleLog(java.lang.System.out, false));
        report(system, java.lang.System.out);
        printEngines(system, java.lang.System.out);
        File request = new File(dir, "request.xml");
        if (request.isFile()) {
            sendRequest(request, java.lang.System.out);
        }
        system.stop();
    }

    /**
     * Boots the system of the folder: class loaders, dependency manager, extension factories,
     * then the built-in and the system's component deployments, committed.
     */
    public static HostSystem boot(File dir, ConsoleLog log) throws Exception {
        URL classes = Start.class.getProtectionDomain().getCodeSource().getLocation();
        SystemClassLoader systemClassLoader = new SystemClassLoader(Start.class.getClassLoader(), new URL[] { classes });
        // The shared loader is the system loader's sibling, which the system loader falls back to.
        SharedClassLoader sharedClassLoader = new SharedClassLoader(Start.class.getClassLoader());
        systemClassLoader.setSharedClassLoader(sharedClassLoader);

        DependencyManager dependencyManager = DependencyManager.createInstance(systemClassLoader);
        dependencyManager.init(new File(dir, "repository"));
        SystemDependencies dependencies = dependencyManager.modelSystemDependencies(dir);
        HostSystem system = new HostSystem(dependencies, systemClassLoader, sharedClassLoader, log);

        for (FactoryDependency factory : dependencies.getFactoryDependencies()) {
            ArtifactDependency artifact = (ArtifactDependency)factory;
            try {
                system.deployFactory(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(),
                    artifact.getType(), resolve(dependencyManager, artifact));
            } catch (DeploymentException de) {
                log.error(de.getMessage());
            }
        }

        File settings = new File(dir, dependencyManager.getConfigurationFileName());
        if (settings.isFile()) {
            system.configure(settings);
        }

        system.startComponentManager();
        for (ComponentDependency component : dependencies.getComponentDependencies()) {
            ArtifactDependency artifact = (ArtifactDependency)component;
            system.insertComponents(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(),
                resolve(dependencyManager, artifact));
        }
        system.getComponentManager().commit();
        return system;
    }

    private static File resolve(DependencyManager dependencyManager, ArtifactDependency artifact) throws Exception {
        return ((ArtifactDependency)dependencyManager.resolveDependency(artifact.getGroupId(),
            artifact.getArtifactId(), artifact.getVersion(), null)).getFile();
    }

    /**
     * Prints each inserted deployment, whether it stands, and its components with the state of
     * their runtime providers.
     */
    public static void report(HostSystem system, PrintStream out) {
        out.println("System " + system.getRef());
        for (ComponentDeployment deployment : system.getDeployments()) {
            boolean stands = system.getComponentDeployment(deployment.getRef()) == deployment;
            out.println("Deployment " + deployment.getRef() + (stands ? " deployed" : " failed"));
            if (!stands) continue;
            List<RootComponent> components = new ArrayList<RootComponent>(deployment.getComponents());
            components.sort(Comparator.comparing(c -> c.getFragmentIdentifier().toString()));
            for (RootComponent component : components) {
                out.println("  " + component.getFragmentIdentifier() + (component.isDeployed() ? " deployed" : " undeployed")
                    + providerState(component));
            }
        }
    }

    /**
     * Prints the references of each standing engine whose runtime provider is deployed: its engine
     * references, their service, endpoint, operation and action references.
     */
    public static void printEngines(HostSystem system, PrintStream out) {
        for (ComponentDeployment deployment : system.getDeployments()) {
            if (system.getComponentDeployment(deployment.getRef()) != deployment) continue;
            for (RootComponent component : deployment.getComponents()) {
                if (!(component instanceof Engine)) continue;
                EngineRT engine = (EngineRT)deployedProvider((Engine)component);
                if (engine == null) continue; // the report says its runtime provider is not deployed
                out.println("Engine " + engine.getName());
                for (EngineReference er : engine.getEngineReferences()) {
                    out.println("  engine " + er.getReferencedComponentName() + (er.isMyEngine() ? " (mine)" : ""));
                    for (ServiceReference sr : er.getServiceReferences()) {
                        out.println("    service " + sr.getReferencedComponentName() + " role " + sr.getRoleName());
                        for (Iterator<EndpointReference> i = sr.getEndpointReferences(); i.hasNext();) {
                            EndpointReference epr = i.next();
                            out.println("      endpoint " + epr.getEndpointName() + " " + epr.getEndpoint().getAddress());
                            for (EndpointOperationReference eor : epr.getOperationReferences()) {
                                out.println("        operation " + eor.getEndpointOperationName());
                                List<String> actions = new ArrayList<String>();
                                for (EndpointActionReference ear : eor.getActionReferences()) {
                                    actions.add(ear.getAction() + (ear instanceof
                                        EndpointActionReference.RequestActionReference ? " (request)" : " (response)"));
                                }
                                Collections.sort(actions);
                                for (String action : actions) {
                                    out.println("          action " + action);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the payload of the request file from the engine it names to the role of the partner
     * engine, and prints the content of the response.
     */
    public static void sendRequest(File requestFile, PrintStream out) throws Exception {
        Element request = new Deployment.DescriptorParser().parse(
            new InputSource(requestFile.toURI().toString())).getDocumentElement();
        MyApplication engine = (MyApplication)SystemContext.getContext().getSystem()
            .getEngine(QName.valueOf(request.getAttribute("engine"))).getRuntimeProvider();
        PartnerOperation operation = engine.getPartner(QName.valueOf(request.getAttribute("partner")))
            .createPartnerOperation(request.getAttribute("role"), QName.valueOf(request.getAttribute("operation")));
        Element payload = null;
        for (Node n = request.getFirstChild(); n != null && payload == null; n = n.getNextSibling()) {
            if (n instanceof Element) payload = (Element)n;
        }
        out.println("Request " + operation.getID());
        try {
            out.println("Response " + ((Content)operation.sendRequest(payload, 5000)).toXML());
        } catch (PartnerFault pf) {
            out.println("Fault " + pf.getMessage());
        }
    }

    private static String providerState(RootComponent component) {
        if (!(component instanceof RootComponent.RuntimeProvidable)) return "";
        return deployedProvider((RootComponent.RuntimeProvidable)component) != null
            ? ", runtime provider deployed" : ", runtime provider not deployed";
    }

    /**
     * The component's runtime provider, or null while it is not deployed.
     */
    private static RootComponentRT deployedProvider(RootComponent.RuntimeProvidable component) {
        try {
            return component.getRuntimeProvider();
        } catch (IllegalStateException ie) {
            return null;
        }
    }
}
