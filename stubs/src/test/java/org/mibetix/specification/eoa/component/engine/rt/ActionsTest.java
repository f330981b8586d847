package org.mibetix.specification.eoa.component.engine.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.host.EchoSystem.ECHO_ENGINE;
import static stubs.host.EchoSystem.NS;
import static stubs.host.EchoSystem.ROLE;
import static stubs.host.EchoSystem.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.application.spring.PartnerOperation;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.BusinessFault;
import org.mibetix.specification.eoa.component.intrface.rt.FaultContext;
import org.mibetix.specification.eoa.component.intrface.rt.SystemFault;
import org.mibetix.specification.eoa.component.message.rt.Content;
import org.mibetix.specification.eoa.ext.feature.ws.addressing.WSAMessageModule;
import org.mibetix.specification.eoa.ext.feature.ws.appdata.ApplicationData;
import org.mibetix.specification.eoa.ext.feature.ws.appdata.ApplicationDataModule;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.host.EchoSystem;
import stubs.host.EchoSystem.RecordingBean;
import stubs.host.HostSystem;

/**
 * Actions created, sent through the in-process binding, received and dispatched to the engine,
 * answered, and system faults.
 */
class ActionsTest {

    @TempDir
    Path tmp;

    HostSystem system;
    PartnerOperation echo;

    @BeforeEach
    void boot() throws Exception {
        system = EchoSystem.boot(tmp);
        echo = EchoSystem.echoOperation(system);
    }

    private ActionContext request(String text) {
        return EchoSystem.request(echo, text);
    }

    @Test
    void requestReachesEngineAndResponseComesBack() throws Exception {
        ActionContext request = request("hello");
        ApplicationData trace = request.getMessage().createApplicationData("t:trace", NS);
        trace.setTextContent("42");
        trace.setRole("urn:test:observer");
        request.getMessageModule(ApplicationDataModule.class).addApplicationData(trace);

        ActionContext response = echo.sendRequest(request, 1000);

        ActionContext received = RecordingBean.request;
        assertNotSame(request, received);
        assertEquals(request.getAction(), received.getAction());
        assertEquals(request.getMessageID(), received.getMessageID());
        assertEquals("vm://EchoService/ep", received.getMessageModule(WSAMessageModule.class).getTo());
        assertSame(engine(system, ECHO_ENGINE).getApplicationClassLoader(), RecordingBean.contextClassLoader);
        ApplicationData data = received.getMessageModule(ApplicationDataModule.class).getApplicationData()
            .get(new QName(NS, "trace")).iterator().next();
        assertEquals("42", data.getTextContent());
        assertEquals("urn:test:observer", data.getRole());

        assertEquals(request.getMessageID(), response.getRelatesTo());
        assertEquals("hello", response.getMessage().getContent().getTextContent());
        assertEquals(request.getMessageModule(WSAMessageModule.class).getReplyTo().getAddress(),
            response.getMessageModule(WSAMessageModule.class).getTo());
    }

    @Test
    void faultsComeBackRelatedToTheRequest() throws Exception {
        ActionContext refused = echo.sendRequest(request("refuse"), 1000);
        assertTrue(refused instanceof FaultContext);
        assertEquals(EchoSystem.REFUSED, ((BusinessFault)((FaultContext)refused).getFault()).getFaultName());
        assertEquals("refuse", refused.getMessage().getContent().getTextContent());

        ActionContext failing = request("fail");
        SystemFault fault = assertThrows(SystemFault.class, () -> echo.sendRequest(failing, 1000));
        assertEquals("Request " + failing.getMessageID() + " failed.", fault.getFaultReason());

        SystemFault timeout = assertThrows(SystemFault.class, () -> echo.sendRequest(request("ignore"), 100));
        assertTrue(timeout.getFaultReason().startsWith("No response to request"));
    }

    @Test
    void responseToNoRequestIsRefused() {
        EndpointReference endpoint = engine(system, ECHO_ENGINE).getServiceReference(ROLE).getEndpointReference("ep");
        FaultContext fault = endpoint.createSystemFaultAction("urn:uuid:nobody", "late");
        SystemFault refused = assertThrows(SystemFault.class, () -> endpoint.sendAction(fault));
        assertTrue(refused.getFaultReason().contains("No request urn:uuid:nobody waits"));
    }

    @Test
    void systemFaultMessageHoldsCodeReasonAndDetail() {
        EndpointReference endpoint = engine(system, ECHO_ENGINE).getServiceReference(ROLE).getEndpointReference("ep");
        QName code = new QName("urn:test:codes", "Overload");
        FaultContext fault = endpoint.createSystemFaultAction("urn:uuid:1", code, "too busy");
        assertEquals("urn:uuid:1", fault.getRelatesTo());

        Content content = fault.getMessage().getContent();
        assertEquals(new QName(SystemFault.MESSAGE_NAME.getNamespaceURI(), "SystemFault"),
            new QName(content.getNamespaceURI(), content.getLocalName()));
        SystemFault read = SystemFault.valueOf(engine(system, ECHO_ENGINE).getApplication(), fault.getMessage());
        assertEquals(code, read.getFaultCode());
        assertEquals("too busy", read.getFaultReason());

        FaultContext caused = endpoint.createSystemFaultAction("urn:uuid:2", "broken", new IllegalStateException("disk"));
        List<String> children = new ArrayList<String>();
        for (Node n = caused.getMessage().getContent().getFirstChild(); n != null; n = n.getNextSibling()) {
            children.add(n.getLocalName());
        }
        assertEquals(List.of("FaultCode", "FaultReason", "FaultDetail"), children);
        Element diagnostic = (Element)caused.getMessage().getContent().getLastChild().getFirstChild();
        assertEquals("FaultDiagnostic", diagnostic.getLocalName());
        assertTrue(diagnostic.getTextContent().contains("disk"));
        assertEquals(SystemFault.DEFAULT_CODE,
            SystemFault.valueOf(engine(system, ECHO_ENGINE).getApplication(), caused.getMessage()).getFaultCode());
    }
}
