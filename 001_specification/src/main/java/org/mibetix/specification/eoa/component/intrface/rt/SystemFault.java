/*
 * Unchecked fault for system-level errors that converts between an exception and an XML fault
 * message. A fault holds a code, a reason (the exception text), an optional detail list and an
 * optional cause. toMessage renders these into a clone of the SystemFault message definition and
 * caches the result. The two valueOf factories go the other way, from a binding's accepted
 * response error or from an existing fault message. Building a message needs the application's
 * deployment and the system's built-in message definition, looked up through SystemContext.
 */
package org.mibetix.specification.eoa.component.intrface.rt;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.binding.rt.AcceptedResponseError;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.rt.Content;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.system.SystemContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A SystemFault indicates a system related error that occurred while
 * processing a message.
 * 
 * See following qnames:
 * <ul>
 * <li>prefix: eoa
 * <li>fault: {http://mibetix.org/specification/eoa}SystemFault
 * <li>message: {http://mibetix.org/specification/eoa/component}SystemFault
 * <li>action: http://mibetix.org/specification/eoa/system/fault
 * </ul>
 * 
 */
public final class SystemFault
    extends RuntimeException
    implements ApplicationFault {

    private static final long serialVersionUID = 1L;

    /**
     * Fault name reported by every instance, whatever its code.
     */
    public final static QName FAULT_NAME = new QName("http://mibetix.org/specification/eoa", "SystemFault");
    
    public final static String ACTION = "http://mibetix.org/specification/eoa/system/fault";
    public final static QName DEFAULT_CODE = new QName("http://mibetix.org/specification/eoa", "SystemError");
    public final static String DEFAULT_REASON = "A system related error occurred while processing message.";

    public final static QName MESSAGE_NAME = new QName("http://mibetix.org/specification/eoa/component", "SystemFault");
    /**
     * Built from the fault message's namespace, the EOA scheme, the "message" kind and the
     * message's local name.
     */
    public final static FragmentIdentifier MESSAGE_FRAGMENT_ID =
    		new FragmentIdentifier(
    			MESSAGE_NAME.getNamespaceURI(),
    			FragmentIdentifier.Scheme.EOA,
    			"message",
    			MESSAGE_NAME.getLocalPart());

	public final static QName FAULT_CODE_PROPERTY =
			new QName("http://mibetix.org/specification/eoa/component", "SystemFaultCode");

	public final static QName FAULT_REASON_PROPERTY =
			new QName("http://mibetix.org/specification/eoa/component", "SystemFaultReason");

	public final static QName FAULT_DETAIL_PROPERTY =
			new QName("http://mibetix.org/specification/eoa/component", "SystemFaultDetail");

	public final static QName FAULT_DIAGNOSTIC_PROPERTY =
			new QName("http://mibetix.org/specification/eoa/component", "SystemFaultDiagnostic");

	public final static QName FAULT_CAUSE_PROPERTY =
			new QName("http://mibetix.org/specification/eoa/component", "SystemFaultCause");

	/**
	 * Source of the deployment used to find the message provider; every constructor requires it.
	 */
	private ApplicationRT application;
	/**
	 * Constructors that take no code keep this default.
	 */
	private QName faultCode = DEFAULT_CODE;
	/**
	 * Null means no explicit detail, and toMessage then falls back to the cause, if there is one.
	 */
	private List<Content> faultDetail;
	/**
	 * Cache of the rendered message, filled on the first toMessage call or set directly by
	 * valueOf(Message).
	 */
	private Message faultMessage;
	/**
	 * Shared by all instances once loaded.
	 */
	private static InterfaceMessage abstractMessage; // lazy loaded

	public SystemFault(ApplicationRT application, String faultReason) {
		super(faultReason);
        if (application == null) throw new IllegalArgumentException("application null");
        this.application = application;
	}
	
	public SystemFault(ApplicationRT application, QName faultCode, String faultReason) {
		super(faultReason);
        if (application == null) throw new IllegalArgumentException("application null");
        this.application = application;
        if (faultCode == null) throw new IllegalArgumentException("faultCode null");
        this.faultCode = faultCode;
	}

	public SystemFault(ApplicationRT application, QName faultCode, String faultReason, List<Content> faultDetail) {
        super(faultReason);
        if (application == null) throw new IllegalArgumentException("application null");
        this.application = application;
        if (faultCode == null) throw new IllegalArgumentException("faultCode null");
        this.faultCode = faultCode;
        this.faultDetail = faultDetail;
    }

	public SystemFault(ApplicationRT application, String faultReason, Throwable cause) {
		super(faultReason, cause);
        if (application == null) throw new IllegalArgumentException("application null");
        this.application = application;
	}

	/**
	 * Uses DEFAULT_REASON as the text, so getFaultReason is never null for faults built this way.
	 */
	public SystemFault(ApplicationRT application, Throwable cause) {
		super(DEFAULT_REASON, cause);
        if (application == null) throw new IllegalArgumentException("application null");
        this.application = application;
	}

	/**
	 * Answer the FaultCode.
	 * 
	 * @return FaultCode
	 */
	public final QName getFaultCode() {
		return faultCode;
	}

	/**
	 * Answer the FaultReason.
	 * 
	 * @return FaultReason
	 */
	public final String getFaultReason() {
		// The reason is the exception message set by whichever constructor was used.
		return getMessage();
	}

	/**
	 * Answer the FaultDetail.
	 * 
	 * @return FaultDetail
	 */
	public final List<Content> getFaultDetail() {
		return faultDetail;
	}

    /**
     * @return The name of the fault.
     */
	@Override
	public final QName getFaultName() {
		return FAULT_NAME;
	}
	
	/**
	 * Answer the abstract message representation of a system fault.
	 */
	public static InterfaceMessage getAbstractMessage() {
		// A failed lookup throws and leaves the field null, so the next call tries again; after a
		// success the same definition is reused.
		if (abstractMessage == null) {
			abstractMessage =
					SystemContext.getContext().
						getSystem().
							getMessage(MESSAGE_NAME);
			if (abstractMessage == null)
				throw new IllegalStateException("Built-in message " + MESSAGE_NAME + " is undefined");
		}
		return abstractMessage;
	}

    /**
     * Answer a message that reprsents a system fault.
     */
	@Override
	public Message toMessage() {
		// Builds the message once, and later calls return the same instance.
		if (faultMessage != null)
			return faultMessage;

    	faultMessage = toMessage(this);
    	return faultMessage;
	}
	
	/**
	 * Answer the detailed message, which is the result of converting the fault to message form.
	 */
	@Override
	public String toString() {
		return toMessage().toString();
	}

    /**
     * Answer a message that represents a system fault.
     * 
     * @param systemFault
     * @return EOA compliant system fault message.
     */
    private Message toMessage(SystemFault systemFault) {
		// Clones the deployment's provider for the message name, else the built-in definition.
		InterfaceMessage am = getAbstractMessage();
		ComponentDeployment deployment =
				application.
					getComponentContext().
						getDeployment();
		Message answer = (Message)deployment.getProvider(RootComponent.ComponentType.MESSAGE, am.getName());
    	if (answer == null)
    		answer = (Message)am.getRuntimeProvider();
    	// Content is added to a clone, so the shared provider does not collect content from every
    	// fault rendered.
    	answer = answer.cloneDefinition();

    	// The root uses the eoa prefix bound to the component namespace, and the child elements
    	// below share it.
    	Content root = answer.createContent("eoa:SystemFault", MESSAGE_NAME.getNamespaceURI());
    	answer.setContent(root);
    	
    	Element faultCode = answer.createElementNS(MESSAGE_NAME.getNamespaceURI(), "eoa:FaultCode");
    	root.appendChild(faultCode);
    	String prefix = null;
    	// Reuses a prefix already bound to the code's namespace when the DOM supports the lookup.
    	try { prefix = root.lookupPrefix(systemFault.getFaultCode().getNamespaceURI()); }
    		catch (UnsupportedOperationException ex) {} // Prefix lookup unsupported; declare one below.
    	// When no prefix is found, the code's namespace is declared as ns on FaultCode itself. For
    	// example, code {urn:x}Busy gives xmlns:ns="urn:x" and the text ns:Busy.
    	if (prefix == null) {
	    	prefix = "ns";
	    	faultCode.setAttributeNS("http://www.w3.org/2000/xmlns/",
	    			"xmlns:ns",
	    			systemFault.getFaultCode().getNamespaceURI());
    	}
    	// The code is written as a prefixed name in text, which valueOf(Message) later reads back
    	// with this element as context.
    	faultCode.appendChild(answer.createTextNode(prefix + ":" + systemFault.getFaultCode().getLocalPart()));
    	Element faultReason = answer.createElementNS(MESSAGE_NAME.getNamespaceURI(), "eoa:FaultReason");
    	root.appendChild(faultReason);
    	faultReason.appendChild(answer.createTextNode(systemFault.getFaultReason()));
		// The first match supplies the detail. An explicit detail list comes first, and even an
		// empty list yields an empty FaultDetail. Next, no detail is written when there is no
		// cause. Last, the cause is used.
		if (systemFault.getFaultDetail() != null) {
			Element detailElement = answer.createElementNS(MESSAGE_NAME.getNamespaceURI(), "eoa:FaultDetail");
			root.appendChild(detailElement);
			for (Content detail : systemFault.getFaultDetail())
				detailElement.appendChild(answer.importNode(detail, true));
		}
		else if (systemFault.getCause() == null) {
			// Nothing to do.
		}
		else {
			Element detailElement = answer.createElementNS(MESSAGE_NAME.getNamespaceURI(), "eoa:FaultDetail");
	    	root.appendChild(detailElement);
	    	if (systemFault.getCause() instanceof SystemFault) {
	    		// A SystemFault cause is rendered fresh and recursively, using this fault's
	    		// application. Its whole content is nested here, so a chain of causes becomes
	    		// nested FaultDetail blocks.
	    		Message cause = toMessage((SystemFault)systemFault.getCause());
	    		detailElement.appendChild(answer.importNode(cause.getContent(), true));
	    	}
	    	else {
		    	Element ste = answer.createElementNS("http://mibetix.org/specification/eoa/component", "eoa:FaultDiagnostic");
		    	detailElement.appendChild(ste);
		    	// Any other cause is kept only as its toString text, inside a CDATA section under
		    	// FaultDiagnostic.
		    	ste.appendChild(answer.createCDATASection(systemFault.getCause().toString()));
		    }
		}
    	return answer;
    }

    /**
     * Construct system fault instance from accepted response error.
     * <p>
     * The FaultReason of the AcceptedResponseError becomes the fault reason and
     * its FaultName becomes the fault code of the SystemFault instance. The
     * FaultDetail elements are imported into a runtime system fault message
     * without mutating the original elements.
     *
     * @param acceptedResponseError
     */
    public static SystemFault valueOf(ApplicationRT application, AcceptedResponseError acceptedResponseError) {
        if (application == null) throw new IllegalArgumentException("application null");
        if (acceptedResponseError == null) throw new IllegalArgumentException("bindingFault null");
		InterfaceMessage am = getAbstractMessage();
		ComponentDeployment deployment =
				application.
					getComponentContext().
						getDeployment();
		// This message serves only as the owner of the imported detail nodes; the new fault
		// renders its own message later through toMessage.
		Message message = (Message)deployment.getProvider(RootComponent.ComponentType.MESSAGE, am.getName());
    	if (message == null)
    		message = ((Message)am.getRuntimeProvider()).cloneDefinition();
    	List<Content> detail = new ArrayList<Content>(); // Never null, even without detail.
    	if (acceptedResponseError.getDetail() != null) {
    		
    		// Import the detail elements into this system fault message.
    		// Note: Even though elements are being imported, the original elements are not deleted.
    		
    		for (Content content : acceptedResponseError.getDetail()) {
    			Node imported = null;
    			// importContent is tried first, and a message that does not support it falls back
    			// to a deep DOM import.
    			try { imported = message.importContent(content); }
    				catch (UnsupportedOperationException ue) { imported = message.importNode(content, true); }
    			detail.add((Content)imported);
    		}
    	}
    	// The error's fault name becomes the code, so a null name makes the constructor throw.
    	// Because the detail list is never null, the rendered message always has a FaultDetail
    	// element, which is empty when the error had no detail.
    	return new SystemFault(
    			application,
    			acceptedResponseError.getFaultName(),
    			acceptedResponseError.getFaultReason(),
    			detail);    		
    }

    /**
     * Convert message to SystemFault exception.
     */
	public static SystemFault valueOf(ApplicationRT application, Message message) {
		if (message == null) throw new IllegalArgumentException("message null");
		// Only messages whose name equals MESSAGE_NAME are accepted.
		if (!message.getName().equals(MESSAGE_NAME))
			throw new IllegalArgumentException("Message MUST be a runtime instance of " + MESSAGE_NAME);

		String faultReason = null;
		QName faultCode = null;
		
		Element element;
		String prefixedName;
		NodeList nodeList = message.getContent().getChildNodes();
		// Scans only the direct children of the content root and stops once both values are found,
		// so a later duplicate element is ignored.
		for (int i = 0; i < nodeList.getLength() && (faultReason == null || faultCode == null); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				element = (Element)nodeList.item(i);
				if (MESSAGE_NAME.getNamespaceURI().equals(element.getNamespaceURI())) {
					if (element.getLocalName().equals("FaultCode")) {
						// Reads the element's first child as text; the prefixed name is then
						// turned into a QName with the element as context.
						prefixedName = ((Text)element.getFirstChild()).getData();
						faultCode = RootComponent.ComponentName.valueOf(element, prefixedName);
					}
					if (element.getLocalName().equals("FaultReason")) {
						faultReason = ((Text)element.getFirstChild()).getData();
					}
				}
			}
		}
		// A message without FaultCode leaves faultCode null, and this constructor then throws
		// IllegalArgumentException; detail and cause are not read back.
		SystemFault sf = new SystemFault(application, faultCode, faultReason);
		// Setting the cache makes toMessage return the original message unchanged rather than
		// rebuilding it.
		sf.faultMessage = message;
		return sf;
	}
	
}
