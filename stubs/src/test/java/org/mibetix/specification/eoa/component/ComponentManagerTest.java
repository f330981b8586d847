package org.mibetix.specification.eoa.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.intrface.rt.SystemFault;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.component.service.Service;

import stubs.binding.VMBindingRT;
import stubs.host.ConsoleLog;
import stubs.host.HostSystem;
import stubs.host.Start;
import stubs.message.DOMMessage;
import stubs.schema.XSDDocument;

/**
 * The deployment jobs of ComponentManager, run through the stand-in host on the sample system.
 */
class ComponentManagerTest {

    static final String QUOTES = "urn:sample:quotes";
    static final String QUOTES_REF = "sample/quotes/1.0/eoa-component";
    static final String HEAD = "<deployment xmlns='http://mibetix.org/specification/eoa/1.0/deployment'"
        + " xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:vm='urn:stubs:binding:vm'"
        + " xmlns:q='urn:sample:quotes' xmlns:o='urn:test:other'>";

    @TempDir
    Path tmp;

    HostSystem system;
    ComponentManager manager;

    @BeforeEach
    void boot() throws Exception {
        system = Start.boot(new File("sample"), new ConsoleLog(null, false));
        manager = system.getComponentManager();
    }

    private File folder(String name, String descriptor) throws Exception {
        Path dir = tmp.resolve(name);
        Files.createDirectories(dir);
        if (descriptor != null) {
            Files.createDirectories(dir.resolve("META-INF/eoa"));
            Files.writeString(dir.resolve("META-INF/eoa/deployment.xml"), HEAD + descriptor + "</deployment>");
        }
        return dir.toFile();
    }

    private String logged() {
        return String.join("\n", system.getConsoleLog().getLines());
    }

    @Test
    void insertReadsComponentsAndProviders() {
        ComponentDeployment quotes = manager.getComponentDeployment(QUOTES_REF);
        assertNotNull(quotes);
        assertEquals(9, quotes.getComponents().size());
        assertTrue(system.getSchema(new QName(QUOTES, "quotes")).getRuntimeProvider() instanceof XSDDocument);
        assertTrue(system.getBinding(new QName(QUOTES, "QuoteBinding")).getRuntimeProvider() instanceof VMBindingRT);
        assertTrue(system.getMessage(new QName(QUOTES, "GetQuoteRequest")).getRuntimeProvider() instanceof DOMMessage);
        Service service = system.getService(new QName(QUOTES, "QuoteService"));
        assertSame(system.getInterface(new QName(QUOTES, "QuotePortType")),
            service.getInterfaceReference().getReferencedComponent());
        assertFalse(logged().contains("ERROR"), logged());
    }

    @Test
    void insertRejectsBrokenDeployments() throws Exception {
        system.insertComponents("test", "none", "1.0", folder("none", null));
        system.insertComponents("test", "unknown", "1.0", folder("unknown",
            "<components><u:definitions xmlns:u='urn:unknown'/></components>"));
        system.insertComponents("sample", "quotes", "1.0", folder("again", ""));
        system.insertComponents("test", "clash", "1.0", folder("clash",
            "<components><wsdl:definitions targetNamespace='urn:sample:quotes'>"
            + "<wsdl:message name='GetQuoteRequest'/></wsdl:definitions></components>"));

        assertTrue(logged().contains("test/none/1.0/eoa-component. Deployment missing required descriptor"));
        assertTrue(logged().contains("IDLFactory 'urn:unknown' is undefined."));
        assertTrue(logged().contains("Deployment " + QUOTES_REF + " already inserted."));
        assertTrue(logged().contains("Definition for RootComponent urn:sample:quotes#eoa.message(GetQuoteRequest)"
            + " already deployed within deployment " + QUOTES_REF));
        for (String artifact : new String[] { "none", "unknown", "clash" }) {
            assertNull(manager.getComponentDeployment("test/" + artifact + "/1.0/eoa-component"));
        }
    }

    @Test
    void addProviderKeepsNoRejectedProvider() {
        ComponentDeployment quotes = manager.getComponentDeployment(QUOTES_REF);
        InterfaceMessage systemFault = SystemFault.getAbstractMessage();
        RootComponentRT message = (RootComponentRT)systemFault.getRuntimeProvider();
        DeploymentException e = assertThrows(DeploymentException.class, () -> quotes.addProvider(message));
        assertTrue(e.getMessage().contains("SingletonRT"), e.getMessage());
        assertNull(quotes.getProvider(RootComponent.ComponentType.MESSAGE, systemFault.getName()));
    }

    @Test
    void builtInComponentsLoadAndCommit() {
        InterfaceMessage systemFault = SystemFault.getAbstractMessage();
        assertTrue(systemFault.isDeployed());
        assertTrue(systemFault.getRuntimeProvider().isDeployed());
        assertSame(InterfaceMessage.AnyMessage.getInstance(), system.getMessage(InterfaceMessage.AnyMessage.NAME));
        assertNotNull(system.getSchema(new QName("http://www.w3.org/2001/XMLSchema", "any")).getRuntimeProvider());
    }

    @Test
    void commitResolvesReferencesAcrossDeploymentsAndModelsStyles() throws Exception {
        system.insertComponents("test", "other", "1.0", folder("other",
            "<components><wsdl:definitions targetNamespace='urn:test:other'>"
            + "<wsdl:message name='Request'><wsdl:part name='payload' element='q:GetQuote'/></wsdl:message>"
            + "<wsdl:service name='Mirror'><wsdl:port name='ep' binding='q:QuoteBinding'>"
            + "<vm:address location='vm://Mirror/ep'/></wsdl:port></wsdl:service>"
            + "</wsdl:definitions></components>"));
        assertTrue(manager.commit(), logged());

        Service mirror = system.getService(new QName("urn:test:other", "Mirror"));
        assertTrue(mirror.isDeployed());
        assertSame(system.getBinding(new QName(QUOTES, "QuoteBinding")),
            mirror.getEndpoint("ep").getBindingReference().getReferencedComponent());
        assertTrue(system.getMessage(new QName("urn:test:other", "Request")).getRuntimeProvider().isDeployed());

        InterfaceOperation getQuote = system.getInterface(new QName(QUOTES, "QuotePortType"))
            .getOperation(new QName(QUOTES, "getQuote"));
        assertEquals(java.util.Set.of(XSDDocument.MULTIPART_STYLE, XSDDocument.IRI_STYLE),
            getQuote.getInputMessageReference().getApplicableStyles().keySet());
    }

    @Test
    void commitDropsDeploymentWithUndefinedReference() throws Exception {
        system.insertComponents("test", "dangling", "1.0", folder("dangling",
            "<components><wsdl:definitions targetNamespace='urn:test:other'>"
            + "<wsdl:message name='Request'><wsdl:part name='payload' element='o:Missing'/></wsdl:message>"
            + "</wsdl:definitions></components>"));
        assertFalse(manager.commit());
        assertNull(manager.getComponentDeployment("test/dangling/1.0/eoa-component"));
        assertNull(system.getMessage(new QName("urn:test:other", "Request")));
        assertTrue(logged().contains("Error deploying deployment test/dangling/1.0/eoa-component"));
        assertNotNull(manager.getComponentDeployment(QUOTES_REF));
    }

    @Test
    void suspendResumeUpdateDeleteAndStop() throws Exception {
        ComponentDeployment quotes = manager.getComponentDeployment(QUOTES_REF);
        QName bindingName = new QName(QUOTES, "QuoteBinding");
        manager.suspendAll();
        assertTrue(system.getBinding(bindingName).getRuntimeProvider().isSuspended());
        manager.resumeAll();
        assertFalse(system.getBinding(bindingName).getRuntimeProvider().isSuspended());

        manager.suspendAll();
        manager.update(quotes);
        assertSame(quotes, manager.getComponentDeployment(QUOTES_REF), logged());
        assertTrue(manager.commit(), logged());
        Interface updated = system.getInterface(new QName(QUOTES, "QuotePortType"));
        assertTrue(updated.isDeployed());
        assertFalse(system.getBinding(bindingName).getRuntimeProvider().isSuspended());

        manager.suspendAll();
        manager.delete(quotes);
        assertNull(manager.getComponentDeployment(QUOTES_REF));
        assertNull(system.getInterface(new QName(QUOTES, "QuotePortType")));
        assertTrue(manager.stop());
    }

    @Test
    void deleteRefusesRunningProviders() throws Exception {
        ComponentDeployment quotes = manager.getComponentDeployment(QUOTES_REF);
        org.mibetix.specification.eoa.DeploymentException e = org.junit.jupiter.api.Assertions.assertThrows(
            org.mibetix.specification.eoa.DeploymentException.class, () -> manager.delete(quotes));
        assertTrue(e.getMessage().contains("MUST be suspended"));
        assertSame(quotes, manager.getComponentDeployment(QUOTES_REF));
    }
}
