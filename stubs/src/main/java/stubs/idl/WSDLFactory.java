/*
 * Stand-in for an IDL plug-in: reads WSDL 1.1 definitions (message/part, portType/operation,
 * binding, service/port), read with wsdl4j, into interface messages, interfaces, bindings and
 * services, and the application/role and engine/actor elements of a small stubs namespace among
 * them; in that
 * namespace too, the extends attribute of a portType names the interfaces it extends. The
 * WS-Policy factory reads the policies attached to messages, port types, their operations, inputs,
 * outputs and faults, services and ports, and the named policies of the definitions. Bindings
 * are read by the binding factory whose binding type is the namespace of the binding's
 * extensibility element.
 */
package stubs.idl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.AttributeExtensible;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.xml.WSDLReader;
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

/**
 * Turns a WSDL 1.1 definitions element into deployment components. readIDL checks the root element
 * and copies it into a WSDLDocument. readComponents reads that document again with wsdl4j and
 * adds, in order, interface messages, definitions-level policies, interfaces, bindings, services,
 * and the applications and engines from urn:stubs:idl elements. Each binding goes to the binding
 * factory that matches the namespace of its first non-policy extension element. A default action
 * is built from the namespace, port type and operation, joined by ":" for urn: namespaces and by
 * "/" otherwise: for namespace urn:x, port type P and operation op, the request action is
 * urn:x:P:opRequest.
 */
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
        Definition definition = readDefinition(idlDoc);
        String tns = definition.getTargetNamespace();
        ComponentDeployment deployment = componentContext.getDeployment();

        for (Object o : definition.getMessages().values()) {
            Message message = (Message)o;
            if (message.isUndefined()) continue;
            Map<String, MessagePart> parts = new LinkedHashMap<String, MessagePart>();
            for (Object p : message.getOrderedParts(null)) {
                Part part = (Part)p;
                QName element = part.getElementName();
                QName type = part.getTypeName();
                if (element == null && type == null) {
                    throw new DeploymentException("Part '" + part.getName() + "' of message " + message.getQName()
                        + " names neither element nor type.");
                }
                parts.put(part.getName(), element != null
                    ? new MessagePart(part.getName(), element.getNamespaceURI(),
                        SchemaComponent.Type.ELEMENT_DECLARATION, element.getLocalPart())
                    : new MessagePart(part.getName(), type.getNamespaceURI(),
                        SchemaComponent.Type.TYPE_DEFINITION, type.getLocalPart()));
            }
            deployment.addComponent(new InterfaceMessage(name(message.getQName()),
                policy(componentContext, message), parts));
        }

        if (!extensions(definition, WSP_NS, "Policy").isEmpty()) {
            policyFactory().readComponents(componentContext, idlDoc);
        }

        for (Object o : definition.getPortTypes().values()) {
            PortType portType = (PortType)o;
            if (!portType.isUndefined()) {
                deployment.addComponent(readInterface(componentContext, portType));
            }
        }

        for (Object o : definition.getBindings().values()) {
            javax.wsdl.Binding binding = (javax.wsdl.Binding)o;
            if (binding.isUndefined()) continue;
            Element extension = firstExtension(binding);
            String bindingType = extension == null ? null : extension.getNamespaceURI();
            BindingFactory reader = null;
            for (BindingFactory bf : SystemContext.getContext().getSystem().getBindingFactories()) {
                if (bf.getBindingType().equals(bindingType) && bf instanceof IDLFactory.BindingDefinitionReader) {
                    reader = bf;
                }
            }
            if (reader == null) {
                throw new DeploymentException("Binding " + binding.getQName()
                    + " is invalid. No binding definition reader for binding type '" + bindingType + "'.");
            }
            ((IDLFactory.BindingDefinitionReader)reader).readBinding(componentContext,
                idlDoc.getDocumentURI(), (Element)extension.getParentNode(),
                "rpc".equals(extension.getAttribute("style"))
                    ? IDLFactory.BindingDefinitionReader.BindingStyle.RPC_STYLE
                    : IDLFactory.BindingDefinitionReader.BindingStyle.DOCUMENT_STYLE);
        }

        for (Object o : definition.getServices().values()) {
            javax.wsdl.Service service = (javax.wsdl.Service)o;
            Map<String, Endpoint> endpoints = new LinkedHashMap<String, Endpoint>();
            RootComponent.ComponentName interfaceName = null;
            for (Object p : service.getPorts().values()) {
                Port port = (Port)p;
                Element address = firstExtension(port);
                if (port.getBinding() == null || address == null) {
                    throw new DeploymentException("Port '" + port.getName() + "' of service "
                        + service.getQName() + " needs a binding and an address.");
                }
                if (interfaceName == null) {
                    interfaceName = boundInterface(port.getBinding());
                }
                endpoints.put(port.getName(), new Endpoint(port.getName(),
                    new BindingReference(name(port.getBinding().getQName())), address.getAttribute("location"),
                    policy(componentContext, port)));
            }
            if (interfaceName == null) {
                throw new DeploymentException("Service " + service.getQName() + " defines no port.");
            }
            deployment.addComponent(new Service(name(service.getQName()), new InterfaceReference(interfaceName),
                policy(componentContext, service), endpoints));
        }

        for (Element application : extensions(definition, STUBS_NS, "application")) {
            Map<String, Role> roles = new LinkedHashMap<String, Role>();
            for (Element role : Dom.children(application, STUBS_NS, "role")) {
                roles.put(role.getAttribute("name"), new Role(role.getAttribute("name"), Dom.name(role, "interface")));
            }
            deployment.addComponent(new Application(
                new RootComponent.ComponentName(tns, application.getAttribute("name")), roles));
        }

        for (Element engine : extensions(definition, STUBS_NS, "engine")) {
            Set<Actor> actors = new HashSet<Actor>();
            for (Element actor : Dom.children(engine, STUBS_NS, "actor")) {
                actors.add(new Actor(actor.getAttribute("role"), Dom.name(actor, "service")));
            }
            deployment.addComponent(new Engine(new RootComponent.ComponentName(tns, engine.getAttribute("name")),
                new ApplicationReference(Dom.name(engine, "application")), actors));
        }
    }

    /**
     * The definitions read by wsdl4j, which knows the types of the extension attributes read here.
     */
    private static Definition readDefinition(IDLDocument idlDoc) throws DeploymentException {
        try {
            javax.wsdl.factory.WSDLFactory factory = javax.wsdl.factory.WSDLFactory.newInstance();
            ExtensionRegistry registry = factory.newPopulatedExtensionRegistry();
            registry.registerExtensionAttributeType(PortType.class, new QName(STUBS_NS, "extends"),
                AttributeExtensible.LIST_OF_QNAMES_TYPE);
            for (Class<?> type : new Class<?>[] { Input.class, Output.class, Fault.class }) {
                registry.registerExtensionAttributeType(type, new QName(WSAM_NS, "Action"),
                    AttributeExtensible.STRING_TYPE);
            }
            WSDLReader reader = factory.newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            reader.setFeature("javax.wsdl.importDocuments", false);
            reader.setExtensionRegistry(registry);
            return reader.readWSDL(idlDoc.getDocumentURI(), idlDoc.getDocumentElement());
        } catch (WSDLException we) {
            throw new DeploymentException("Error reading WSDL definitions " + idlDoc.getTargetNamespace() + ". "
                + we.getMessage());
        }
    }

    private Interface readInterface(ComponentContext componentContext, PortType portType)
            throws DeploymentException {
        String tns = portType.getQName().getNamespaceURI();
        String portTypeName = portType.getQName().getLocalPart();
        String delimiter = tns.startsWith("urn:") ? ":" : "/";
        String base = tns + (tns.endsWith(delimiter) ? "" : delimiter) + portTypeName + delimiter;
        Map<QName, InterfaceOperation> operations = new LinkedHashMap<QName, InterfaceOperation>();
        Map<QName, InterfaceFault> faults = new HashMap<QName, InterfaceFault>();

        for (Object o : portType.getOperations()) {
            Operation operation = (Operation)o;
            // wsdl4j adds an undefined operation for each binding operation the port type lacks.
            if (operation.isUndefined()) continue;
            String operationName = operation.getName();
            Input input = operation.getInput();
            Output output = operation.getOutput();
            if (input == null) {
                throw new DeploymentException("Operation " + Dom.qname(tns, operationName) + " of portType "
                    + portType.getQName() + " defines no input. Only request operations are supported.");
            }
            RequestMessageReference in = new RequestMessageReference(name(input.getMessage().getQName()),
                action(input, base + operationName + "Request"), InterfaceAction.Direction.IN,
                InterfaceMessageReference.ContentModel.ELEMENT, policy(componentContext, input));
            ResponseMessageReference out = output == null ? null : new ResponseMessageReference(
                name(output.getMessage().getQName()), action(output, base + operationName + "Response"),
                InterfaceAction.Direction.OUT, InterfaceMessageReference.ContentModel.ELEMENT,
                policy(componentContext, output));

            Map<QName, InterfaceFaultReference> faultReferences = new HashMap<QName, InterfaceFaultReference>();
            for (Object f : operation.getFaults().values()) {
                Fault fault = (Fault)f;
                QName faultName = Dom.qname(tns, fault.getName());
                faults.put(faultName, new InterfaceFault(faultName, name(fault.getMessage().getQName()), null));
                faultReferences.put(faultName, new InterfaceFaultReference(faultName,
                    action(fault, base + operationName + delimiter + "Fault" + delimiter + fault.getName()),
                    InterfaceAction.Direction.OUT, policy(componentContext, fault)));
            }

            InterfaceOperation.MEP mep = out != null ? InterfaceOperation.MEP.IN_OUT
                : faultReferences.isEmpty() ? InterfaceOperation.MEP.IN_ONLY : InterfaceOperation.MEP.ROBUST_IN_ONLY;
            QName name = Dom.qname(tns, operationName);
            operations.put(name, new InterfaceOperation(name, mep, new HashSet<String>(), false, in, out,
                faultReferences, policy(componentContext, operation)));
        }

        Set<QName> extended = new HashSet<QName>();
        Object extendedNames = portType.getExtensionAttribute(new QName(STUBS_NS, "extends"));
        if (extendedNames != null) {
            for (Object extendedName : (List<?>)extendedNames) {
                extended.add(name((QName)extendedName));
            }
        }
        return new Interface(name(portType.getQName()), extended, operations, faults,
            new HashSet<String>(), policy(componentContext, portType));
    }

    private static RootComponent.ComponentName name(QName name) {
        return new RootComponent.ComponentName(name.getNamespaceURI(), name.getLocalPart());
    }

    /**
     * The policies attached to the element, read by the WS-Policy factory from the element's DOM,
     * or null.
     */
    private static ElementPolicy policy(ComponentContext componentContext, WSDLElement element)
            throws DeploymentException {
        for (Object o : element.getExtensibilityElements()) {
            Element extension = ((UnknownExtensibilityElement)o).getElement();
            if (WSP_NS.equals(extension.getNamespaceURI())) {
                return policyFactory().readElementPolicy(componentContext,
                    new DOMSource(extension.getParentNode()));
            }
        }
        return null;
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
    private static String action(WSDLElement element, String defaultAction) {
        Object action = element.getExtensionAttribute(new QName(WSAM_NS, "Action"));
        return action != null ? action.toString() : defaultAction;
    }

    /**
     * The extension elements of the definitions with the namespace and local name.
     */
    private static List<Element> extensions(Definition definition, String namespaceURI, String localName) {
        List<Element> answer = new ArrayList<Element>();
        for (Object o : definition.getExtensibilityElements()) {
            Element element = ((UnknownExtensibilityElement)o).getElement();
            if (namespaceURI.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName())) {
                answer.add(element);
            }
        }
        return answer;
    }

    /**
     * The first extensibility element that is no policy: a binding's or a port's.
     */
    private static Element firstExtension(WSDLElement parent) {
        for (Object o : parent.getExtensibilityElements()) {
            Element element = ((UnknownExtensibilityElement)o).getElement();
            if (!WSP_NS.equals(element.getNamespaceURI())) {
                return element;
            }
        }
        return null;
    }

    /**
     * The interface a binding binds: its port type when the definitions hold the binding, or else
     * that of a binding already inserted into the system.
     */
    private static RootComponent.ComponentName boundInterface(javax.wsdl.Binding binding)
            throws DeploymentException {
        if (!binding.isUndefined() && binding.getPortType() != null) {
            return name(binding.getPortType().getQName());
        }
        Binding inserted = SystemContext.getContext().getSystem().getBinding(binding.getQName());
        if (inserted == null || inserted.getInterfaceReference() == null) {
            throw new DeploymentException("Binding " + binding.getQName() + " is undefined or binds no interface.");
        }
        return inserted.getInterfaceReference().getReferencedComponentName();
    }
}
