package org.mibetix.specification.eoa.application.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.host.EchoSystem.ECHO;
import static stubs.host.EchoSystem.ECHO_ENGINE;
import static stubs.host.EchoSystem.REFUSED;
import static stubs.host.EchoSystem.ROLE;
import static stubs.host.EchoSystem.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.component.engine.rt.EndpointOperationReference;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.BusinessFault;
import org.mibetix.specification.eoa.component.intrface.rt.FaultContext;
import org.mibetix.specification.eoa.component.intrface.rt.SystemFault;

import stubs.host.EchoSystem;
import stubs.host.EchoSystem.RecordingBean;
import stubs.host.HostSystem;

/**
 * MyOperation built by the engine for a received request.
 */
class MyOperationTest {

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

    /**
     * Sends a request the bean leaves unanswered, on another thread, and waits until the bean has
     * it.
     */
    private CompletableFuture<ActionContext> unanswered(ActionContext request) throws Exception {
        RecordingBean.request = null;
        CompletableFuture<ActionContext> response = CompletableFuture.supplyAsync(() -> {
            try {
                return echo.sendRequest(request, 5000);
            } catch (SystemFault sf) {
                throw new IllegalStateException(sf);
            }
        });
        for (int i = 0; i < 500 && (RecordingBean.request == null
                || !request.getMessageID().equals(RecordingBean.request.getMessageID())); i++) {
            Thread.sleep(10);
        }
        return response;
    }

    @Test
    void operationAnswersTheRequest() throws Exception {
        ActionContext request = request("hello");
        ActionContext response = echo.sendRequest(request, 1000);
        MyOperation operation = RecordingBean.operation;
        assertEquals(request.getMessageID(), response.getRelatesTo());
        assertEquals(ECHO, operation.getName());
        assertEquals(MyOperation.toID(operation.getMyRole(), ECHO), operation.getID());
        assertEquals(echo.getID(), operation.getID());
    }

    @Test
    void faultActionsRelateToTheRequest() throws Exception {
        ActionContext request = request("ignore");
        CompletableFuture<ActionContext> pending = unanswered(request);
        MyOperation operation = RecordingBean.operation;

        FaultContext business = operation.createFaultAction(REFUSED);
        assertEquals(request.getMessageID(), business.getRelatesTo());
        assertTrue(business.getFault() instanceof BusinessFault);
        assertThrows(IllegalArgumentException.class, () -> operation.createFaultAction(new QName("urn:x", "Other")));

        for (FaultContext system : new FaultContext[] { operation.createSystemFaultAction("reason"),
                operation.createSystemFaultAction(SystemFault.DEFAULT_CODE, "reason"),
                operation.createSystemFaultAction("reason", new IllegalStateException()),
                operation.createSystemFaultAction(new IllegalStateException()) }) {
            assertEquals(request.getMessageID(), system.getRelatesTo());
            assertTrue(system.getFault() instanceof SystemFault);
        }

        business.getMessage().setContent(EchoSystem.echo(business, "no"));
        operation.sendResponse(business);
        assertTrue(pending.get(1, TimeUnit.SECONDS) instanceof FaultContext);
    }

    @Test
    void externalizedOperationStillAnswersTheRequest() throws Exception {
        ActionContext request = request("ignore");
        CompletableFuture<ActionContext> pending = unanswered(request);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(RecordingBean.operation);
        }
        MyOperation restored;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            restored = (MyOperation)in.readObject();
        }
        assertEquals(RecordingBean.operation.getID(), restored.getID());

        ActionContext response = restored.createResponseAction();
        response.getMessage().setContent(EchoSystem.echo(response, "later"));
        restored.sendResponse(response);
        ActionContext received = pending.get(1, TimeUnit.SECONDS);
        assertEquals(request.getMessageID(), received.getRelatesTo());
        assertEquals("later", received.getMessage().getContent().getTextContent());
    }

    @Test
    void rejectsMissingRelatesToAndWrongActions() throws Exception {
        echo.sendRequest(request("hello"), 1000);
        MyOperation operation = RecordingBean.operation;
        EndpointOperationReference eor = engine(system, ECHO_ENGINE).getServiceReference(ROLE)
            .getEndpointReference("ep").getOperationReference(ECHO);
        assertThrows(IllegalArgumentException.class, () -> new MyOperation(eor, null));
        assertThrows(IllegalArgumentException.class, () -> new MyOperation(eor, ""));
        assertThrows(IllegalArgumentException.class, () -> operation.createAction(operation.getAction()));
        assertThrows(IllegalArgumentException.class, () -> operation.createAction("urn:test:undefined"));
        assertThrows(IllegalArgumentException.class, () -> MyOperation.toID(null, ECHO));
    }
}
