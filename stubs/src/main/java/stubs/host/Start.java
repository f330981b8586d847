/*
 * Stand-in for the runtime's start: boots a system from its folder (its pom.xml and the local
 * repository folder beside it), prints each component deployment with its components and the
 * state of their runtime providers, then suspends and stops the system.
 */
package stubs.host;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.mibetix.specification.eoa.ComponentDependency;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.FactoryDependency;
import org.mibetix.specification.eoa.SharedClassLoader;
import org.mibetix.specification.eoa.SystemDependencies;
import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.system.DependencyManager;
import org.mibetix.specification.eoa.system.SystemClassLoader;

import stubs.maven.ArtifactDependency;

public class Start {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/sample");
        HostSystem system = boot(dir, new ConsoleLog(java.lang.System.out, false));
        report(system, java.lang.System.out);
        system.getComponentManager().suspendAll();
        system.getComponentManager().stop();
    }

    /**
     * Boots the system of the folder: class loaders, dependency manager, extension factories,
     * then the built-in and the system's component deployments, committed.
     */
    public static HostSystem boot(File dir, ConsoleLog log) throws Exception {
        URL classes = Start.class.getProtectionDomain().getCodeSource().getLocation();
        SystemClassLoader systemClassLoader = new SystemClassLoader(Start.class.getClassLoader(), new URL[] { classes });
        SharedClassLoader sharedClassLoader = new SharedClassLoader(systemClassLoader);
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

    private static String providerState(RootComponent component) {
        if (!(component instanceof RootComponent.RuntimeProvidable)) return "";
        try {
            ((RootComponent.RuntimeProvidable)component).getRuntimeProvider();
            return ", runtime provider deployed";
        } catch (IllegalStateException ie) {
            return ", runtime provider not deployed";
        }
    }
}
