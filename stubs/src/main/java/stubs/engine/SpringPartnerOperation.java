/*
 * Stand-in for an engine plug-in's runtime: an operation of a partner role, whose requests are
 * sent through the partner's endpoint and whose responses come back to the engine.
 */
package stubs.engine;

import java.io.StringWriter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mibetix.specification.eoa.application.spring.PartnerFault;
import org.mibetix.specification.eoa.application.spring.PartnerOperation;
import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.engine.rt.EndpointOperationReference;
import org.mibetix.specification.eoa.component.intrface.InterfaceOperation;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.FaultContext;
import org.mibetix.specification.eoa.component.intrface.rt.SystemFault;
import org.w3c.dom.Element;

public class SpringPartnerOperation implements PartnerOperation {

    private final EndpointOperationReference eor;
    private final String action;

    SpringPartnerOperation(EndpointOperationReference eor, String action) {
        this.eor = eor;
        this.action = action;
    }

    public QName getName() {
        return eor.getEndpointOperationName();
    }

    public InterfaceOperation getMetaData() {
        return eor.getEndpointOperation().getInterfaceOperation();
    }

    public ActionContext createRequestAction() {
        return ((EndpointActionReference.RequestActionReference)eor.getActionReference(action)).createAction();
    }

    public void sendRequest(ActionContext request) throws SystemFault {
        eor.getParent().sendAction(request);
    }

    /**
     * Sends the request and waits for the action that relates to it; a system fault that comes
     * back is thrown.
     */
    public ActionContext sendRequest(ActionContext request, long timeout) throws SystemFault {
        SpringEngineRT engine = (SpringEngineRT)eor.getRootComponent();
        CompletableFuture<ActionContext> answer = engine.expect(request.getMessageID());
        ActionContext response;
        try {
            sendRequest(request);
            response = answer.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            throw new SystemFault(engine.getApplication(), "No response to request " + request.getMessageID()
                + " within " + timeout + " ms.");
        } catch (SystemFault sf) {
            throw sf;
        } catch (Exception e) {
            throw new SystemFault(engine.getApplication(), e);
        } finally {
            engine.forget(request.getMessageID());
        }
        if (response instanceof FaultContext && ((FaultContext)response).getFault() instanceof SystemFault) {
            throw (SystemFault)((FaultContext)response).getFault();
        }
        return response;
    }

    /**
     * Sends the payload as the content of a request and answers the content of the response; any
     * fault is reported as a PartnerFault.
     */
    public Element sendRequest(Element request, long timeout) throws PartnerFault {
        ActionContext requestAction = createRequestAction();
        ActionContext response;
        try {
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(xml));
            requestAction.getMessage().setContent(requestAction.getMessage().parseContent(xml.toString()));
            response = sendRequest(requestAction, timeout);
        } catch (SystemFault sf) {
            throw new PartnerFault(sf.getMessage(), sf);
        } catch (Exception e) {
            throw new PartnerFault("Request payload is invalid. " + e, e);
        }
        if (response instanceof FaultContext) {
            throw new PartnerFault("Fault " + ((FaultContext)response).getFault().getFaultName() + " answered request "
                + requestAction.getMessageID() + ".");
        }
        return response.getMessage().getContent();
    }

    public String getID() {
        return getPartner() + "%" + getRole() + "%" + getAction();
    }

    public QName getPartner() {
        return eor.getParent().getParent().getParent().getReferencedComponentName();
    }

    public String getRole() {
        return eor.getParent().getParent().getRoleName();
    }

    public String getAction() {
        return action;
    }
}
