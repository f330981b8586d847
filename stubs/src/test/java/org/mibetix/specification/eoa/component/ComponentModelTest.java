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
import org.mibetix.specification.eoa.component.intrface.InterfaceFault;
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
    void interfaceInheritsOperationsAndFaultsOfEveryLevel() throws Exception {
        // Draw deploys before Measure, which it extends.
        insert("model", "<wsdl:portType name='Root'>" + operation("origin", null) + "</wsdl:portType>"
            + "<wsdl:portType name='Measure' s:extends='m:Root'>" + operation("area", "BadShape") + "</wsdl:portType>"
            + "<wsdl:portType name='Draw' s:extends='m:Measure'>" + operation("perimeter", null) + "</wsdl:portType>"
            + "<wsdl:binding name='DrawBinding' type='m:Draw'><vm:binding/><wsdl:operation name='area'><wsdl:input/>"
            + "<wsdl:output/><wsdl:fault name='BadShape'/></wsdl:operation></wsdl:binding>"
            + "<wsdl:service name='DrawService'><wsdl:port name='ep' binding='m:DrawBinding'>"
            + "<vm:address location='vm://DrawService/ep'/></wsdl:port></wsdl:service>");
        system.insertComponents("test", "cycle", "1.0", EchoSystem.folder(tmp.resolve("cycle"), "<components>"
            + "<wsdl:definitions xmlns:c='urn:test:cycle' targetNamespace='urn:test:cycle'><wsdl:portType name='Egg'"
            + " s:extends='c:Hen'/><wsdl:portType name='Hen' s:extends='c:Egg'/></wsdl:definitions></components>"));
        assertFalse(system.getComponentManager().commit());
        assertTrue(logged().contains("is circularly referenced by urn:test:cycle#eoa.interface("), logged());

        Interface measure = system.getInterface(new QName(NS, "Measure"));
        Interface draw = system.getInterface(new QName(NS, "Draw"));
        assertEquals(Set.of(measure), draw.getExtendedInterfaces());
        assertEquals(3, draw.getOperations().size());
        assertEquals(1, draw.getDeclaredOperations().size());
        assertNotNull(draw.getOperation(new QName(NS, "origin")));
        InterfaceOperation area = draw.getOperation(new QName(NS, "area"));
        assertSame(draw, area.getParent());
        assertNotNull(area.getInputMessageReference().getReferencedComponent());
        InterfaceFault badShape = draw.getFault(new QName(NS, "BadShape"));
        assertSame(badShape, area.getFaultReference(new QName(NS, "BadShape")).getFault());
        assertNotNull(badShape.getReferencedComponent());
        assertNotNull(draw.getInterfaceAction(area.getInputMessageReference().getAction()));
        assertTrue(system.getInterface(new QName(NS, "Root")).getExtendedInterfaces().isEmpty());
        assertNotNull(system.getService(new QName(NS, "DrawService")).getEndpoint("ep")
            .getEndpointOperation(area.getName()));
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
    void commitRejectsRoleTheApplicationLacks() throws Exception {
        system.insertComponents("test", "role", "1.0", EchoSystem.folder(tmp.resolve("role"), DEFINITIONS
            + "<wsdl:portType name='P'>" + operation("ping", null) + "</wsdl:portType>"
            + "<s:application name='A'><s:role name='urn:test:r' interface='m:P'/></s:application>"
            + "</wsdl:definitions></components><providers><a:application name='m:A' xmlns:m='urn:test:model'>"
            + "<a:role name='urn:test:none'/></a:application></providers>"));
        assertFalse(system.getComponentManager().commit());
        assertTrue(logged().contains("RoleReference urn:test:model#eoa.roleReference(A/xmlns(ns=urn:test:model)ns:A"
            + "/urn:test:none) is invalid."), logged());
    }

    @Test
    void namesWithHyphensAndDotsResolve() throws Exception {
        insert("names", "<wsdl:portType name='Quote-Port.v1'>" + operation("ping", null) + "</wsdl:portType>"
            + "<wsdl:portType name='Quote'>" + operation("pong", null) + "</wsdl:portType>"
            + "<wsdl:binding name='B' type='m:Quote-Port.v1'><vm:binding/></wsdl:binding>");
        assertTrue(system.getComponentManager().commit(), logged());
        assertSame(system.getInterface(new QName(NS, "Quote-Port.v1")),
            system.getBinding(new QName(NS, "B")).getInterfaceReference().getReferencedComponent());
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
