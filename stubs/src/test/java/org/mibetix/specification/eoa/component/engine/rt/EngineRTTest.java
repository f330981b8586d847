package org.mibetix.specification.eoa.component.engine.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.host.EchoSystem.CALLER_ENGINE;
import static stubs.host.EchoSystem.ECHO;
import static stubs.host.EchoSystem.ECHO_ENGINE;
import static stubs.host.EchoSystem.ROLE;
import static stubs.host.EchoSystem.engine;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.component.ComponentDeployment;

import stubs.host.EchoSystem;
import stubs.host.HostSystem;
import stubs.transport.VMTransportFeatureFactory;

/**
 * Deploying engine runtimes: class loader, references, implied structure, default modules.
 */
class EngineRTTest {

    @TempDir
    Path tmp;

    HostSystem system;

    @BeforeEach
    void boot() throws Exception {
        system = EchoSystem.boot(tmp);
    }

    private String logged() {
        return String.join("\n", system.getConsoleLog().getLines());
    }

    @Test
    void deployBuildsClassLoaderImpliedStructureAndDefaultModules() {
        EngineRT echo = engine(system, ECHO_ENGINE);
        assertEquals(ECHO_ENGINE.toString(), echo.getApplicationClassLoader().getID());
        assertSame(system.getApplication(new javax.xml.namespace.QName(EchoSystem.NS, "EchoApp")).getRuntimeProvider(),
            echo.getApplication());

        ServiceReference service = echo.getServiceReference(ROLE);
        assertTrue(service.isMyService());
        EndpointReference endpoint = service.getEndpointReference("ep");
        assertEquals("vm://EchoService/ep", endpoint.getEndpoint().getAddress());
        EndpointOperationReference operation = endpoint.getOperationReference(ECHO);
        assertEquals(3, operation.getActionReferences().size());
        assertNotNull(operation.getRequestAction());
        assertNotNull(operation.getResponseAction());
        assertNotNull(operation.getFaultAction(EchoSystem.REFUSED));

        TransportModule transport = endpoint.getDefaultTransportModule();
        assertTrue(transport instanceof VMTransportFeatureFactory.VMTransportModule);
        assertSame(system.getServer().getTransportFeature(stubs.transport.VMTransportProtocolRT.class),
            transport.getFeature());
        assertSame(transport, operation.getRequestAction().getTransportModule());
    }

    @Test
    void enginesReferencingEachOtherDeploy() {
        EngineRT echo = engine(system, ECHO_ENGINE);
        EngineRT caller = engine(system, CALLER_ENGINE);
        assertTrue(echo.isDeployed() && caller.isDeployed());
        assertFalse(echo.getEngineReference(CALLER_ENGINE).isMyEngine());
        assertSame(system.getEngine(ECHO_ENGINE), caller.getEngineReference(ECHO_ENGINE).getReferencedComponent());
        assertSame(system.getEngine(CALLER_ENGINE), echo.getEngineReference(CALLER_ENGINE).getReferencedComponent());
    }

    @Test
    void deployFailsWithoutApplicationProviderOrWithUndefinedService() throws Exception {
        system.insertComponents("test", "lone", "1.0", EchoSystem.folder(tmp.resolve("lone"),
            "<components><wsdl:definitions xmlns:l='urn:test:lone' targetNamespace='urn:test:lone'>"
            + "<s:application name='LoneApp'/><s:engine name='LoneEngine' application='l:LoneApp'/>"
            + "</wsdl:definitions></components><providers>"
            + "<e:engine xmlns:l='urn:test:lone' name='l:LoneEngine' context='echo-context.xml'/></providers>"));
        system.insertComponents("test", "missing", "1.0", EchoSystem.folder(tmp.resolve("missing"),
            "<components><wsdl:definitions xmlns:m='urn:test:missing' targetNamespace='urn:test:missing'>"
            + "<s:application name='App'><s:role name='urn:test:r' interface='t:EchoPortType'/></s:application>"
            + "<s:engine name='Engine' application='m:App'><s:actor role='urn:test:r' service='m:Missing'/>"
            + "</s:engine></wsdl:definitions></components>"));

        assertFalse(system.getComponentManager().commit());
        assertTrue(logged().contains("Engine {urn:test:lone}LoneEngine definition is invalid."), logged());
        assertTrue(logged().contains("Referenced service {urn:test:missing}Missing is undefined."), logged());
        for (String ref : new String[] { "test/lone/1.0/eoa-component", "test/missing/1.0/eoa-component" }) {
            assertEquals(null, system.getComponentManager().getComponentDeployment(ref));
        }
        ComponentDeployment echo = system.getComponentManager().getComponentDeployment("test/echo/1.0/eoa-component");
        assertNotNull(echo);
    }
}
