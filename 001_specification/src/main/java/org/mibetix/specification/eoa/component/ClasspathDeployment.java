/*
 * Loads a component deployment whose descriptor is read through a class loader instead of from a
 * file. The constructor fixes the class loader and descriptor path. load opens the descriptor as a
 * classpath resource, parses it into a DOM and hands the root element to parseDescriptorElement,
 * holding writeLock for the whole read. Every failure leaves load as a DeploymentException. A
 * nested subclass loads the built-in components from a fixed descriptor after registering one
 * component in code.
 */
package org.mibetix.specification.eoa.component;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;

import org.mibetix.specification.eoa.AbstractClassLoader;
import org.mibetix.specification.eoa.Deployment;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A component deployment whose deployment descriptor is loaded from a
 * classpath resource.
 * 
 *
 */
public class ClasspathDeployment extends ComponentDeployment {

    protected AbstractClassLoader classLoader;
    protected String descriptorPath;

    /**
     * Create a ClasspathDeployment.
     * 
     * @param organizationID the organization ID of the deployment.
     * @param artifactID the artifact ID of the deployment.
     * @param version the version of the deployment.
     * @param extension the extension to use as an artifact identifier (e.g. eoa-feature).
     * @param classLoader the AbstractClassLoader used to locate the deployment descriptor.
     * @param descriptorPath a <code>classpath:/</code> URI or a ClassLoader relative path
     *                       that identifies the deployment descriptor.
     */
    public ClasspathDeployment(String organizationID,
                               String artifactID,
                               String version,
                               String extension,
                               AbstractClassLoader classLoader,               
                               String descriptorPath) {

        // This deployment has no file on disk, so getFile below is overridden to throw; the
        // dependencies passed up start empty.
        super(organizationID, artifactID, version, extension, new File(""),
          new ComponentDependencies(), false);

        if (classLoader == null) throw new IllegalArgumentException("classLoader null");
        this.classLoader = classLoader;
        if (descriptorPath == null) throw new IllegalArgumentException("descriptorPath null");
        this.descriptorPath = descriptorPath;
    }


    @Override
    void load(ComponentContext componentContext, org.mibetix.specification.eoa.system.System.Log log)
              throws DeploymentException {
        if (componentContext == null) throw new IllegalArgumentException("componentContext == null");
        deploymentContext = componentContext;

        // The lock is taken before the try, so the finally below only unlocks a lock this call
        // actually holds.
        writeLock.lock();

        Document descriptorDocument = null;
        InputStream in = null;
        try {

            try {
                // Obtain the DOM for the descriptor
                URI uri = new URI(descriptorPath);
                if ("classpath".equals(uri.getScheme())) {

                    String path = uri.getPath();
                    while(path.startsWith("/")) {

                        path = path.substring(1);
                    }
                    in = classLoader.getResourceAsStream(path);
                    if (in == null) throw new IOException("Classpath resource '" + path + "' not found.");

                } else if (uri.getScheme() == null) {

                    // A path with no scheme, such as component/a.xml, is passed on unchanged, so
                    // it must already be relative to the loader root.
                    String path = uri.getPath();
                    in = classLoader.getResourceAsStream(path);
                    if (in == null) throw new IOException("Classpath resource '" + path + "' not found.");
                } else {
                    // Any other scheme, such as file or http, is rejected rather than opened.
                    throw new DeploymentException("Path '" + descriptorPath + "' invalid.");
                }

                InputSource inputSource = new InputSource(in);
                // The system ID lets the parser report errors against the descriptor path and
                // resolve relative references from it.
                inputSource.setSystemId(descriptorPath);
                descriptorDocument = new Deployment.DescriptorParser().parse(inputSource);

            } finally {
                // The stream is closed as soon as parsing ends, before the descriptor element is
                // processed; a failure to close is ignored.
                if (in != null) {
                    try { in.close(); } catch(IOException ie) { }
                }
            }


            // Parse the deployment descriptor.
            Element descriptorElement = descriptorDocument.getDocumentElement();
            parseDescriptorElement(descriptorPath, descriptorElement, log);


        } catch(Throwable th) {
            // DeploymentExceptions pass through unchanged. Anything else, including URI syntax
            // errors, I/O errors and Errors, becomes a DeploymentException whose message is a line
            // break followed by the full stack trace.
            if (! (th instanceof DeploymentException)) {
                StringBuffer sb = new StringBuffer();
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    th.printStackTrace(new PrintStream(baos, true, "UTF-8"));
                    sb.append(LINE_BREAK);
                    sb.append(new String(baos.toByteArray(), "UTF-8"));
                } catch(Exception exception) {
                    // Falls back to the throwable's short description if the stack trace cannot be
                    // rendered.
                    sb.append(th.toString());
                }
                throw new DeploymentException(sb.toString());
            } else {
                throw (DeploymentException)th;
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public File getFile() { throw new UnsupportedOperationException("File is undefined for instances of ClasspathDeployment"); }


    public static class BuiltInComponentsDeployment extends ClasspathDeployment {
        public static final String PATH = "classpath:///component/http.mibetix.org.specification.eoa.builtin.components.deployment.xml";

        public BuiltInComponentsDeployment(AbstractClassLoader classLoader) {
            super("org.mibetix.specification.eoa.component",
                  "builtin", "1.0", "eoa-component", classLoader, PATH);
        }


        @Override
        void load(ComponentContext componentContext, org.mibetix.specification.eoa.system.System.Log log)
                throws DeploymentException {

            // The AnyMessage component is added before the descriptor is loaded, so it is already
            // registered while parseDescriptorElement runs.
            addComponent(InterfaceMessage.AnyMessage.getInstance());

            super.load(componentContext, log);
        }

    }

}
