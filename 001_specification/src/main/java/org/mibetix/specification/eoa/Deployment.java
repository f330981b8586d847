package org.mibetix.specification.eoa;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The base of every deployment: an artifact identified by organization,
 * artifact, version and extension, unpacked into a folder that holds
 * its deployment descriptor.
 *
 */
public abstract class Deployment {

    protected String organizationID;
    protected String artifactID;
    protected String version;
    protected String extension;
    /**
     * The unpacked deployment folder; the descriptor is resolved under it.
     */
    protected File file;
    protected DeploymentDependencies deploymentDependencies;
    /**
     * Null until the deployment is loaded.
     */
    protected DeploymentContext deploymentContext;
    /**
     * Null while the deployment is not deployed.
     */
    protected Date deployed;

    /**
     * Create a Deployment.
     *
     * @param organizationID the organization ID of the deployment.
     * @param artifactID the artifact ID of the deployment.
     * @param version the version of the deployment.
     * @param extension the extension to use as an artifact identifier (e.g. eoa-factory).
     * @param file the folder the deployment is unpacked into.
     * @param deploymentDependencies the dependencies of the deployment.
     */
    public Deployment(String organizationID, String artifactID, String version,
                      String extension, File file,
                      DeploymentDependencies deploymentDependencies) {
        this.organizationID = organizationID;
        this.artifactID = artifactID;
        this.version = version;
        this.extension = extension;
        this.file = file;
        this.deploymentDependencies = deploymentDependencies;
    }

    /**
     * @return the reference that identifies the deployment.
     */
    public abstract String getRef();

    public String getOrganizationID() { return organizationID; }

    public String getArtifactID() { return artifactID; }

    public String getVersion() { return version; }

    /**
     * @return the folder the deployment is unpacked into.
     */
    public File getFile() { return file; }

    /**
     * Get the first direct child element with the namespace and local
     * name of the specified QName.
     *
     * @param parent the parent element.
     * @param name the qualified name of the child element.
     * @return the first matching child element, or <code>null</code>.
     */
    protected Element getChildElement(Element parent, QName name) {
        List<Element> children = getChildElements(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Get the direct child elements with the namespace and local name
     * of the specified QName, in document order. A namespace or local
     * name of <code>"*"</code> matches any.
     *
     * @param parent the parent element.
     * @param name the qualified name of the child elements.
     * @return the matching child elements.
     */
    protected List<Element> getChildElements(Element parent, QName name) {
        List<Element> answer = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            String ns = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
            if ((name.getNamespaceURI().equals("*") || name.getNamespaceURI().equals(ns)) &&
                    (name.getLocalPart().equals("*") || name.getLocalPart().equals(n.getLocalName()))) {
                answer.add((Element)n);
            }
        }
        return answer;
    }

    /**
     * @param element an element.
     * @return the trimmed text content of the element.
     */
    protected String getText(Element element) {
        return element.getTextContent().trim();
    }

    /**
     * Parses deployment descriptors into namespace-aware DOM documents.
     */
    public static class DescriptorParser {

        private DocumentBuilderFactory factory;

        public DescriptorParser() {
            factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
        }

        /**
         * Parse a deployment descriptor. Malformed XML fails the parse.
         *
         * @param inputSource the descriptor, with its system ID.
         * @return the descriptor document.
         * @throws IOException if the descriptor cannot be read.
         * @throws SAXException if the descriptor is malformed.
         */
        public Document parse(InputSource inputSource) throws IOException, SAXException {
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException pe) {
                throw new SAXException(pe);
            }
            // The default handler prints fatal errors; this one only throws them.
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            Document document = builder.parse(inputSource);
            document.setDocumentURI(inputSource.getSystemId());
            return document;
        }
    }
}
