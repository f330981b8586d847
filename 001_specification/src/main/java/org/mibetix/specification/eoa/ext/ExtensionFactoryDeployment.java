/*
 * ExtensionFactoryDeployment loads an extension factory from a deployment directory. It parses
 * META-INF/eoa/deployment.xml and reads the provider class name from the provider/factory element.
 * It loads that class through the context's class loader and finds the factory class as the
 * enclosing class of the provider's interface. It then creates both objects, gives the provider to
 * the factory and deploys the factory into the context. The inherited deployed timestamp is set
 * only on success, which makes later deploy calls return early. A second overload deploys an
 * already set factory with a supplied provider.
 */
package org.mibetix.specification.eoa.ext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.Deployment;
import org.mibetix.specification.eoa.DeploymentClassLoader;
import org.mibetix.specification.eoa.DeploymentException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Represents the physical deployment of an ExtensionFactory.
 *
 * A ExtensionFactoryDeployment is bundle identified by
 * organizationID/artifactID/extension.
 *
 */
public class ExtensionFactoryDeployment extends Deployment {

    /**
     * Computed on first call to getRef and cached.
     */
    private String ref;
    /**
     * The deployed extension factory.
     */
    protected ExtensionFactory extensionFactory;
    /**
     * Both names share one namespace: provider is expected as a child of the root element, and
     * factory as a child of provider.
     */
    private static final QName PROVIDER_ELEMENT = new QName("http://mibetix.org/specification/eoa/1.0/deployment", "provider");
    private static final QName FACTORY_ELEMENT = new QName("http://mibetix.org/specification/eoa/1.0/deployment", "factory");

    public ExtensionFactoryDeployment(
        String organizationID,
        String artifactID,
        String version,
        String extension,
        File file,
        ExtensionFactoryDependencies deploymentDependencies) {

        super(organizationID, artifactID, version, extension, file, deploymentDependencies);
    }

    public ExtensionFactory getExtensionFactory() {
        return extensionFactory;
    }

    @Override
    public String getRef() {
        if (ref == null) {
            // The version is left out, e.g. organization "org", artifact "art" and extension "ext"
            // give "org/art/ext".
            ref = organizationID + "/" + artifactID + "/" + extension;
        }
        return ref;
    }

    /**
     * Deploy Extension Factory.
     * @param factoryContext
     */
    public void deploy(ExtensionFactoryContext factoryContext)
        throws DeploymentException {

        // A finished deployment ignores further calls, so the factory is never created or deployed
        // twice.
        if (this.deployed != null) {
            return;
        }

        if (factoryContext == null) {
            throw new IllegalArgumentException("factoryContext null");
        }

        Document descriptorDocument = null;
        FileInputStream fis = null;

        try {
            // The descriptor path is resolved against the deployment's file, which is used as a
            // directory.
            File descriptor = new File(file, "META-INF/eoa/deployment.xml");

            // validate descriptor exists
            if (!descriptor.exists()) {
                throw new DeploymentException("Error loading deployment " + getRef() + ". Deployment missing required " +
                    "descriptor '" + "META-INF/eoa/deployment.xml" + "'.");
            }

            fis = new FileInputStream(descriptor);
            InputSource inputSource = new InputSource(fis);
            inputSource.setSystemId(descriptor.getAbsolutePath());
            descriptorDocument = new DescriptorParser().parse(inputSource);

        } catch (Exception ex) {
            // Any failure, including a missing descriptor or a parse error, becomes a
            // DeploymentException whose message holds the original exception's text.
            throw new DeploymentException("Error deploying extension factory deployment " + getRef() + ". " + ex);

        } finally {
            // The stream is closed whether parsing succeeded or not, and a close failure is also
            // reported as a DeploymentException.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ie) {
                    throw new DeploymentException("Error deploying extension factory deployment " + getRef() + ". " + ie);
                }
            }
        }

        String className = null;
        Element root = descriptorDocument.getDocumentElement();

        Element providerElement = getChildElement(root, PROVIDER_ELEMENT);
        if (providerElement == null) {
            throw new DeploymentException("Error deploying extension factory deployment " + getRef() + ". Descriptor missing required 'provider' element.");
        }

        Element factoryElement = getChildElement(providerElement, FACTORY_ELEMENT);
        // The text of the factory element names the service provider class, not the factory class.
        className = getText(factoryElement);

        Class<?> serviceProviderClass = null;
        try {
            DeploymentClassLoader dcl = factoryContext.getClassLoader();
            // Loading through the deployment's class loader means the class is resolved from the
            // deployment bundle.
            serviceProviderClass = dcl.loadClass(className);

        } catch (ClassNotFoundException ce) {
            throw new DeploymentException("Error deploying extension factory deployment " + getRef() + ". Error loading class " + className + ". " + ce);
        }

        // instantiate the ExtensionFactory which declares the provider interface
        setExtensionFactory(serviceProviderClass);

        // instantiate service provider
        ExtensionFactory.Provider efp = null;
        try {
            // Needs an accessible no-argument constructor. The cast holds because
            // setExtensionFactory has already confirmed that the class implements a subinterface
            // of ExtensionFactory.Provider.
            efp = (ExtensionFactory.Provider) serviceProviderClass.newInstance();

        } catch (Exception ex) {
            throw new DeploymentException("Error deploying extension factory deployment " + getRef() + ". Error instantiating ExtensionFactory.Provider. " + ex);
        }

        // The provider is set before deploy, because ExtensionFactory.deploy throws when no
        // provider is present.
        extensionFactory.setProvider(efp);

        extensionFactory.deploy(factoryContext);

        // Set last, so a failure at any earlier step leaves deployed null and a later call tries
        // again.
        this.deployed = new Date();
    }

    /**
     * Deploy ExtensionFactory concrete to a test service provider interface
     * implementation.
     *
     * Existence of object implies Factory was deployed.
     */
    protected void deploy(
        ExtensionFactoryContext factoryContext,
        ExtensionFactory.Provider provider
        )
        throws DeploymentException {

        // Unlike the public overload, this overload does not create the factory; a subclass or
        // setExtensionFactory must already have set it.
        if (this.deployed != null) {
            return;
        }

        if (factoryContext == null) {
            throw new IllegalArgumentException("factoryContext null");
        }

        if (provider == null) {
            throw new IllegalArgumentException("provider not set");
        }

        if (extensionFactory == null) {
            throw new IllegalArgumentException("extensionFactory null");
        }

        extensionFactory.setProvider(provider);

        extensionFactory.deploy(factoryContext);

        this.deployed = new Date();
    }

    /**
     * Process consumer ExtensionFactory declared by service provider.
     */
    protected void setExtensionFactory(Class<?> serviceProviderClass)
        throws DeploymentException {

        Class<?> serviceProviderInterface = null;
        // Takes the first interface, in getInterfaces order, that extends
        // ExtensionFactory.Provider. Only interfaces the class declares directly are seen, not
        // those inherited through a superclass.
        for (Class<?> intrface : serviceProviderClass.getInterfaces()) {
            if (ExtensionFactory.Provider.class.isAssignableFrom(intrface)) {
                serviceProviderInterface = intrface;
                break;
            }
        }

        if (serviceProviderInterface == null) {
            throw new DeploymentException("Error deploying extension factory " +
                "deployment " + getRef() + ". ExtensionFactory.Provider " + serviceProviderClass.getName() +
                " MUST implement an interface which is assignable " +
                "from " + ExtensionFactory.Provider.class + ".");
        }

        // A nested provider interface yields its enclosing class, e.g. a provider implementing
        // SomeFactory.Provider gives SomeFactory; a top-level interface gives null.
        Class<?> factoryClass = serviceProviderInterface.getDeclaringClass();
        if (factoryClass == null) {
            throw new DeploymentException("Error deploying extension factory " +
                "deployment " + getRef() + ". Provider interface " + serviceProviderInterface.getName() + " implemented " +
                "by provider class " + serviceProviderClass.getName() + " MUST, by " +
                "convention, be declared within in an enclosing class which is " +
                "assignable from " + ExtensionFactory.class.getName() + ". Enclosing " +
                "class is null.");
        }

        if (factoryClass != null && ExtensionFactory.class.isAssignableFrom(factoryClass)) {

            // make sure class is instantiable
            int mods = factoryClass.getModifiers();

            // An abstract enclosing class is rejected because newInstance could not create it.
            if (Modifier.isAbstract(mods)) {
                throw new DeploymentException("Error deploying extension factory " +
                    "deployment " + getRef() + ". Provider interface " + serviceProviderInterface.getName() +
                    " implemented by provider class " + serviceProviderClass.getName() +
                    " MUST, by convention, be declared within a concrete " +
                    "instanceof " + ExtensionFactory.class.getName() + ". Enclosing " +
                    "class " + factoryClass.getName() + " is abstract.");
            }
            try {
                // Requires an accessible no-argument constructor on the factory class, and
                // replaces any previously set factory.
                ExtensionFactory consumer = (ExtensionFactory) factoryClass.newInstance();
                this.extensionFactory = consumer;

            } catch (Exception ex) {
                throw new DeploymentException("Error deploying extension factory " +
                    "deployment " + getRef() + ". Error instantiating ExtensionFactory " +
                    "consumer " + factoryClass.getName() + ". " + ex);
            }
        } else {
            // Reached when an enclosing class exists but is not a subtype of ExtensionFactory.
            throw new DeploymentException("Error deploying extension factory " +
                "deployment " + getRef() + ". Provider interface " + serviceProviderInterface.getName() +
                " implemented by provider class " + serviceProviderClass.getName() +
                " MUST, by convention, be declared within in an enclosing class " +
                "which is assignable from " + ExtensionFactory.class.getName() + ". " +
                "Enclosing class " + factoryClass + " is not assignable.");
        }
    }
}
