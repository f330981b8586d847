/*
 * Stand-in for an IDL plug-in: reads WSDL 1.1 definitions (message/part, portType/operation,
 * binding, service/port) into interface messages, interfaces, bindings and services, and the
 * application/role and engine/actor elements of a small stubs namespace among them; in that
 * namespace too, the extends attribute of a portType names the interfaces it extends. The
 * WS-Policy factory reads the policies attached to messages, port types, their operations, inputs,
 * outputs and faults, services and ports, and the named policies of the definitions. Bindings
 * are read by the binding factory whose binding type is the namespace of the binding's
 * extensibility element.
 */
package stubs.idl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.application.Role;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.component.engine.Actor;
import org.mibetix.specification.eoa.component.engine.ApplicationReference;
import org.mibetix.specification.eoa.component.engine.Engine;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.intrface.InterfaceAction;
import org.mibetix.specification.eoa.component.intrface.InterfaceFault;
import org.mibetix.specification.eoa.component.intrface.InterfaceFaultReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceMessageReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.intrface.RequestMessageReference;
import org.mibetix.specification.eoa.component.intrface.ResponseMessageReference;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.MessagePart;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.service.BindingReference;
import org.mibetix.specification.eoa.component.service.Endpoint;
import org.mibetix.specification.eoa.component.service.InterfaceReference;
import org.mibetix.specification.eoa.component.service.Service;
import org.mibetix.specification.eoa.component.types.SchemaComponent;
import org.mibetix.specification.eoa.ext.Extension;
import org.mibetix.specification.eoa.ext.binding.BindingFactory;
import org.mibetix.specification.eoa.ext.idl.IDLDocument;
import org.mibetix.specification.eoa.ext.idl.IDLException;
import org.mibetix.specification.eoa.ext.idl.IDLFactory;
import org.mibetix.specification.eoa.ext.policy.PolicyFactory;
import org.mibetix.specification.eoa.system.SystemContext;
import org.w3c.dom.Element;

import stubs.xml.Dom;

public class WSDLFactory extends IDLFactory {

    public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    public static final String WSAM_NS = "http://www.w3.org/2007/05/addressing/metadata";
    public static final String STUBS_NS = "urn:stubs:idl";
    public static final String WSP_NS = "http://www.w3.org/ns/ws-policy";

    public static interface Provider extends IDLFactory.Provider {
    }

    /**
     * The provider that the factory deployment names.
     */
    public static class WSDLProvider implements Provider {
        public String spi_getName() {
            return "WSDL 1.1 reader";
        }
    }

    public String getExtensionType() {
        return WSDL_NS;
    }

    public IDLDocument readIDL(ComponentContext componentContext, Source source) throws IDLException {
        Element definitions = (Element)((DOMSource)source).getNode();
        if (!WSDL_NS.equals(definitions.getNamespaceURI()) || !"definitions".equals(definitions.getLocalName())) {
            throw new IDLException("Expected element " + new QName(WSDL_NS, "definitions") + ", found "
                + new QName(definitions.getNamespaceURI(), definitions.getLocalName()) + ".");
        }
        WSDLDocument document = new WSDLDocument(this, new IDLDocument.Provider() {
            public void spi_setConsumer(Extension extension) {
            }
        });
        Dom.importAsDocumentElement(document, definitions);
        document.setDocumentURI(source.getSystemId());
        return document;
    }

    public void readComponents(ComponentContext componentContext, IDLDocument idlDoc) throws DeploymentException {
        Element definitions = idlDoc.getDocumentElement();
        String tns = idlDoc.getTargetNamespace();
        ComponentDeployment deployment = componentContext.getDeployment();

        for (Element message : Dom.children(definitions, WSDL_NS, "message")) {
            Map<String, MessagePart> parts = new LinkedHashMap<String, MessagePart>();
            for (Element part : Dom.children(message, WSDL_NS, "part")) {
                QName element = Dom.name(part, "element");
                QName type = Dom.name(part, "type");
                if (element == null && type == null) {
                    throw new DeploymentException("Part '" + part.getAttribute("name") + "' of message "
                        + Dom.qname(tns, message.getAttribute("name")) + " names neither element nor type.");
                }
                parts.put(part.getAttribute("name"), element != null
                    ? new MessagePart(part.getAttribute("name"), element.getNamespaceURI(),
                        SchemaComponent.Type.ELEMENT_DECLARATION, element.getLocalPart())
                    : new MessagePart(part.getAttribute("name"), type.getNamespaceURI(),
                        SchemaComponent.Type.TYPE_DEFINITION, type.getLocalPart()));
            }
            deployment.addComponent(new InterfaceMessage(
                new RootComponent.ComponentName(tns, message.getAttribute("name")),
                policy(componentContext, message), parts));
        }

        if (Dom.child(definitions, WSP_NS, "Policy") != null) {
            policyFactory().readComponents(componentContext, idlDoc);
        }

        for (Element portType : Dom.children(definitions, WSDL_NS, "portType")) {
            deployment.addComponent(readInterface(componentContext, tns, portType));
        }

        for (Element binding : Dom.children(definitions, WSDL_NS, "binding")) {
            Element extension = firstExtension(binding);
            String bindingType = extension == null ? null : extension.getNamespaceURI();
            BindingFactory reader = null;
            for (BindingFactory bf : SystemContext.getContext().getSystem().getBindingFactories()) {
                if (bf.getBindingType().equals(bindingType) && bf instanceof IDLFactory.BindingDefinitionReader) {
                    reader = bf;
                }
            }
            if (reader == null) {
                throw new DeploymentException("Binding " + Dom.qname(tns, binding.getAttribute("name"))
                    + " is invalid. No binding definition reader for binding type '" + bindingType + "'.");
            }
            ((IDLFactory.BindingDefinitionReader)reader).readBinding(componentContext,
                idlDoc.getDocumentURI(), binding,
                "rpc".equals(extension.getAttribute("style"))
                    ? IDLFactory.BindingDefinitionReader.BindingStyle.RPC_STYLE
                    : IDLFactory.BindingDefinitionReader.BindingStyle.DOCUMENT_STYLE);
        }

        for (Element service : Dom.children(definitions, WSDL_NS, "service")) {
            RootComponent.ComponentName serviceName = new RootComponent.ComponentName(tns, service.getAttribute("name"));
            Map<String, Endpoint> endpoints = new LinkedHashMap<String, Endpoint>();
            RootComponent.ComponentName interfaceName = null;
            for (Element port : Dom.children(service, WSDL_NS, "port")) {
                RootComponent.ComponentName bindingName = Dom.name(port, "binding");
                Element address = firstExtension(port);
                if (bindingName == null || address == null) {
                    throw new DeploymentException("Port '" + port.getAttribute("name") + "' of service "
                        + serviceName + " needs a binding and an address.");
                }
                if (interfaceName == null) {
                    interfaceName = boundInterface(definitions, tns, bindingName);
                }
                endpoints.put(port.getAttribute("name"), new Endpoint(port.getAttribute("name"),
                    new BindingReference(bindingName), address.getAttribute("location"),
                    policy(componentContext, port)));
            }
            if (interfaceName == null) {
                throw new DeploymentException("Service " + serviceName + " defines no port.");
            }
            deployment.addComponent(new Service(serviceName, new InterfaceReference(interfaceName),
                policy(componentContext, service), endpoints));
        }

        for (Element application : Dom.children(definitions, STUBS_NS, "application")) {
            Map<String, Role> roles = new LinkedHashMap<String, Role>();
            for (Element role : Dom.children(application, STUBS_NS, "role")) {
                roles.put(role.getAttribute("name"), new Role(role.getAttribute("name"), Dom.name(role, "interface")));
            }
            deployment.addComponent(new Application(
                new RootComponent.ComponentName(tns, application.getAttribute("name")), roles));
        }

        for (Element engine : Dom.children(definitions, STUBS_NS, "engine")) {
            Set<Actor> actors = new HashSet<Actor>();
            for (Element actor : Dom.children(engine, STUBS_NS, "actor")) {
                actors.add(new Actor(actor.getAttribute("role"), Dom.name(actor, "service")));
            }
            deployment.addComponent(new Engine(new RootComponent.ComponentName(tns, engine.getAttribute("name")),
                new ApplicationReference(Dom.name(engine, "application")), actors));
        }
    }

    private Interface readInterface(ComponentContext componentContext, String tns, Element portType)
            throws DeploymentException {
        String portTypeName = portType.getAttribute("name");
        String delimiter = tns.startsWith("urn:") ? ":" : "/";
        String base = tns + (tns.endsWith(delimiter) ? "" : delimiter) + portTypeName + delimiter;
        Map<QName, InterfaceOperation> operations = new LinkedHashMap<QName, InterfaceOperation>();
        Map<QName, InterfaceFault> faults = new HashMap<QName, InterfaceFault>();

        for (Element operation : Dom.children(portType, WSDL_NS, "operation")) {
            String operationName = operation.getAttribute("name");
            Element input = Dom.child(operation, WSDL_NS, "input");
            Element output = Dom.child(operation, WSDL_NS, "output");
            if (input == null) {
                throw new DeploymentException("Operation " + Dom.qname(tns, operationName) + " of portType "
                    + Dom.qname(tns, portTypeName) + " defines no input. Only request operations are supported.");
            }
            RequestMessageReference in = new RequestMessageReference(Dom.name(input, "message"),
                action(input, base + operationName + "Request"), InterfaceAction.Direction.IN,
                InterfaceMessageReference.ContentModel.ELEMENT, policy(componentContext, input));
            ResponseMessageReference out = output == null ? null : new ResponseMessageReference(
                Dom.name(output, "message"), action(output, base + operationName + "Response"),
                InterfaceAction.Direction.OUT, InterfaceMessageReference.ContentModel.ELEMENT,
                policy(componentContext, output));

            Map<QName, InterfaceFaultReference> faultReferences = new HashMap<QName, InterfaceFaultReference>();
            for (Element fault : Dom.children(operation, WSDL_NS, "fault")) {
                QName faultName = Dom.qname(tns, fault.getAttribute("name"));
                faults.put(faultName, new InterfaceFault(faultName, Dom.name(fault, "message"), null));
                faultReferences.put(faultName, new InterfaceFaultReference(faultName,
                    action(fault, base + operationName + delimiter + "Fault" + delimiter + fault.getAttribute("name")),
                    InterfaceAction.Direction.OUT, policy(componentContext, fault)));
            }

            InterfaceOperation.MEP mep = out != null ? InterfaceOperation.MEP.IN_OUT
                : faultReferences.isEmpty() ? InterfaceOperation.MEP.IN_ONLY : InterfaceOperation.MEP.ROBUST_IN_ONLY;
            QName name = Dom.qname(tns, operationName);
            operations.put(name, new InterfaceOperation(name, mep, new HashSet<String>(), false, in, out,
                faultReferences, policy(componentContext, operation)));
        }

        Set<QName> extended = new HashSet<QName>();
        if (portType.hasAttributeNS(STUBS_NS, "extends")) {
            for (String name : portType.getAttributeNS(STUBS_NS, "extends").trim().split("\\s+")) {
                extended.add(RootComponent.ComponentName.valueOf(portType, name));
            }
        }
        return new Interface(new RootComponent.ComponentName(tns, portTypeName), extended, operations, faults,
            new HashSet<String>(), policy(componentContext, portType));
    }

    /**
     * The policies attached to the element, read by the WS-Policy factory, or null.
     */
    private static ElementPolicy policy(ComponentContext componentContext, Element element)
            throws DeploymentException {
        if (Dom.child(element, WSP_NS, "Policy") == null && Dom.child(element, WSP_NS, "PolicyReference") == null) {
            return null;
        }
        return policyFactory().readElementPolicy(componentContext, new DOMSource(element));
    }

    private static PolicyFactory policyFactory() throws DeploymentException {
        PolicyFactory factory = SystemContext.getContext().getSystem().getPolicyFactory(WSP_NS);
        if (factory == null) {
            throw new DeploymentException("PolicyFactory '" + WSP_NS + "' is undefined.");
        }
        return factory;
    }

    /**
     * The explicit WS-Addressing action of an input, output or fault, or the default one.
     */
    private static String action(Element element, String defaultAction) {
        return element.hasAttributeNS(WSAM_NS, "Action") ? element.getAttributeNS(WSAM_NS, "Action") : defaultAction;
    }

    /**
     * The first child element that is not in the WSDL namespace: a binding's or a port's
     * extensibility element.
     */
    private static Element firstExtension(Element parent) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !WSDL_NS.equals(n.getNamespaceURI())) {
                return (Element)n;
            }
        }
        return null;
    }

    /**
     * The interface a binding binds: read from the binding of these definitions, or else from a
     * binding already inserted into the system.
     */
    private static RootComponent.ComponentName boundInterface(Element definitions, String tns,
            QName bindingName) throws DeploymentException {
        if (tns.equals(bindingName.getNamespaceURI())) {
            for (Element binding : Dom.children(definitions, WSDL_NS, "binding")) {
                if (binding.getAttribute("name").equals(bindingName.getLocalPart())) {
                    return Dom.name(binding, "type");
                }
            }
        }
        Binding binding = SystemContext.getContext().getSystem().getBinding(bindingName);
        if (binding == null || binding.getInterfaceReference() == null) {
            throw new DeploymentException("Binding " + bindingName + " is undefined or binds no interface.");
        }
        return binding.getInterfaceReference().getReferencedComponentName();
    }
}
