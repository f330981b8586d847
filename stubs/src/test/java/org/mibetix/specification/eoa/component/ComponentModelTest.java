package org.mibetix.specification.eoa.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.component.intrface.Interface;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;

import stubs.host.ConsoleLog;
import stubs.host.EchoSystem;
import stubs.host.HostSystem;
import stubs.host.Start;

/**
 * The component model built from IDL-read deployments and committed.
 */
class ComponentModelTest {

    static final String NS = "urn:test:model";
    static final String DEFINITIONS = "<components><wsdl:definitions xmlns:m='urn:test:model'"
        + " targetNamespace='urn:test:model'>"
        + "<wsdl:message name='Any'><wsdl:part name='payload' element='xs:any'/></wsdl:message>";

    @TempDir
    Path tmp;

    HostSystem system;

    @BeforeEach
    void boot() throws Exception {
        system = Start.boot(new File("sample"), new ConsoleLog(null, false));
    }

    private void insert(String name, String definitions) throws Exception {
        system.insertComponents("test", name, "1.0", EchoSystem.folder(tmp.resolve(name),
            DEFINITIONS + definitions + "</wsdl:definitions></components>"));
    }

    private String logged() {
        return String.join("\n", system.getConsoleLog().getLines());
    }

    private static String operation(String name, String fault) {
        return "<wsdl:operation name='" + name + "'><wsdl:input message='m:Any'/><wsdl:output message='m:Any'/>"
            + (fault == null ? "" : "<wsdl:fault name='" + fault + "' message='m:Any'/>") + "</wsdl:operation>";
    }

    @Test
    void interfaceInheritsOperationsAndFaults() throws Exception {
        insert("model", "<wsdl:portType name='Base'>" + operation("ping", "Busy") + "</wsdl:portType>"
            + "<wsdl:portType name='Child' s:extends='m:Base'>" + operation("pong", null) + "</wsdl:portType>");
        assertTrue(system.getComponentManager().commit(), logged());

        Interface base = system.getInterface(new QName(NS, "Base"));
        Interface child = system.getInterface(new QName(NS, "Child"));
        assertEquals(Set.of(base), child.getExtendedInterfaces());
        assertEquals(2, child.getOperations().size());
        assertEquals(1, child.getDeclaredOperations().size());
        InterfaceOperation ping = child.getOperation(new QName(NS, "ping"));
        assertSame(child, ping.getParent());
        assertSame(child.getFault(new QName(NS, "Busy")),
            ping.getFaultReference(new QName(NS, "Busy")).getFault());
        assertNotNull(child.getInterfaceAction(ping.getInputMessageReference().getAction()));
        assertTrue(base.getExtendedInterfaces().isEmpty());
    }

    @Test
    void commitRejectsBindingOperationTheInterfaceLacks() throws Exception {
        insert("binding", "<wsdl:portType name='P'>" + operation("ping", null) + "</wsdl:portType>"
            + "<wsdl:binding name='B' type='m:P'><vm:binding/><wsdl:operation name='missing'><wsdl:input/>"
            + "</wsdl:operation></wsdl:binding>");
        assertFalse(system.getComponentManager().commit(), logged());
        assertTrue(logged().contains("Interface operation {urn:test:model}missing is undefined."), logged());
        assertNull(system.getComponentManager().getComponentDeployment("test/binding/1.0/eoa-component"));
    }

    @Test
    void commitRejectsActorWhoseServiceHasAnotherInterface() throws Exception {
        insert("actor", "<wsdl:portType name='P'>" + operation("ping", null) + "</wsdl:portType>"
            + "<wsdl:portType name='Q'>" + operation("pong", null) + "</wsdl:portType>"
            + "<wsdl:binding name='B' type='m:P'><vm:binding/></wsdl:binding>"
            + "<wsdl:service name='S'><wsdl:port name='ep' binding='m:B'><vm:address location='vm://S/ep'/>"
            + "</wsdl:port></wsdl:service>"
            + "<s:application name='A'><s:role name='urn:test:r' interface='m:Q'/></s:application>"
            + "<s:engine name='E' application='m:A'><s:actor role='urn:test:r' service='m:S'/></s:engine>");
        assertFalse(system.getComponentManager().commit());
        assertTrue(logged().contains("must implement interface on referenced role"), logged());
    }

    @Test
    void secondDifferentDefinitionIsAMismatch() throws Exception {
        insert("twice", "</wsdl:definitions><wsdl:definitions targetNamespace='urn:test:model'>"
            + "<wsdl:message name='Any'><wsdl:part name='other' element='xs:any'/></wsdl:message>");
        assertTrue(logged().contains("Definition for component urn:test:model#eoa.message(Any) differs from a"
            + " definition already added to deployment."), logged());
        assertNull(system.getComponentManager().getComponentDeployment("test/twice/1.0/eoa-component"));
    }
}
