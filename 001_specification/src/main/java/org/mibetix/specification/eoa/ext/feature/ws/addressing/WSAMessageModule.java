package org.mibetix.specification.eoa.ext.feature.ws.addressing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.intrface.rt.MessageModule;
import org.mibetix.specification.wsa.EndpointReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Module supporting the messaging addressing specification.
 */

public final class WSAMessageModule extends MessageModule {

	/**
	 * Used as the namespace URI of the wrapper and all child elements. valueOf rejects any wrapper
	 * whose namespace differs.
	 */
	public static final String TYPE = WSAMessageModule.class.getName();

	private String action;
	private String namespace;
	private String to;
	private String messageID;
	private EndpointReference replyTo;
	private EndpointReference faultTo;
	private EndpointReference from;
	private String relatesTo;
	private Set<Element> referenceParameters;

	/**
	 * Creates a message addressing module with the action provided for the outgoing message and a generated messaging ID of the form
	 * urn:uuid:{UUID}.
	 * 
	 * @param action
	 *          the action for the outgoing message
	 */

	public WSAMessageModule(String action) {
		// Produces an ID such as urn:uuid: followed by the 36-character UUID text, so each module
		// gets a new ID.
		this(action, "urn:uuid:" + UUID.randomUUID().toString());
	}

	/**
	 * Creates a message addressing module with the action and message ID provided.
	 * 
	 * @param action
	 *          the action for the outgoing message
	 * @param messageID
	 *          the messageID for the outgoing message
	 */

	public WSAMessageModule(String action, String messageID) {

		// Action and message ID must be non-empty at construction. setAction does not re-check,
		// and a null action is then simply left out by toElement.
		if (action == null || action.equals("")) {
			throw new IllegalArgumentException("action invalid");
		}

		if (messageID == null || messageID.equals("")) {
			throw new IllegalArgumentException("messageID invalid");
		}

		this.action = action;
		this.messageID = messageID;
	}

	/**
	 * Gets the action URI identifying action for the outgoing message.
	 * 
	 * @return the action URI identifying action for outgoing message
	 */

	public String getAction() {
		return this.action;
	}

	/**
	 * The endpoint reference used to address the outgoing fault.
	 * 
	 * @return the endpoint reference used to address the outgoing fault
	 */

	public EndpointReference getFaultTo() {
		return this.faultTo;
	}

	/**
	 * The endpoint reference which was the original source of the outgoing message.
	 * 
	 * @return the endpoint reference which was the original source of the outgoing message.
	 */

	public EndpointReference getFrom() {
		return this.from;
	}

	/**
	 * The URI identifying the messageID for the outgoing message.
	 * 
	 * @return the URI identifying the messageID for the outgoing message
	 */

	public String getMessageID() {
		return this.messageID;
	}

	/**
	 * The message which is being related to by the outgoing message. The value of the method returns a message ID.
	 * 
	 * @return the message which is being related to by the outgoing message
	 */

	public String getRelatesTo() {
		return this.relatesTo;
	}

	/**
	 * The endpoint reference used to address the outgoing reply.
	 * 
	 * @return the endpoint reference used to address the outgoing reply
	 */

	public EndpointReference getReplyTo() {
		return this.replyTo;
	}

	/**
	 * The URI of the target endpoint for the outgoing message.
	 * 
	 * @return the URI of the target endpoint for the outgoing message
	 */

	public String getTo() {
		return this.to;
	}

	/**
	 * A set of Elements that identify the target endpoint.
	 * 
	 * @return a set of Elements that identify the target endpoint.
	 */

	public Set<Element> getReferenceParameters() {
		if (referenceParameters == null) {
			// Unset parameters read back as an immutable empty set, never null. A set that was
			// supplied is returned as the same instance, so caller changes affect the module.
			return Collections.EMPTY_SET;
		}
		return referenceParameters;
	}

	/**
	 * Sets the endpoint reference to be used for fault dispatching.
	 * 
	 * @param faultTo
	 *          the endpoint reference to be used for fault dispatching
	 */

	public void setFaultTo(EndpointReference faultTo) {
		this.faultTo = faultTo;
	}

	/**
	 * Sets the endpoint original source for the message.
	 * 
	 * @param from
	 *          the endpoint original source for the message
	 */

	public void setFrom(EndpointReference from) {
		this.from = from;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Sets the reference parameters that identify the target endpoint.
	 * 
	 * @param referenceParameters
	 *          the reference parameters that identify the target endpoint
	 */

	public void setReferenceParameters(Set<Element> referenceParameters) {
		// Stored by reference without a copy; null means none, and getReferenceParameters then
		// reports an empty set.
		this.referenceParameters = referenceParameters;
	}

	/**
	 * Sets the ID of the message being related to by the outgoing message.
	 * 
	 * @param relatesTo
	 *          the ID of the message being related to
	 */

	public void setRelatesTo(String relatesTo) {
		this.relatesTo = relatesTo;
	}

	/**
	 * Sets the endpoint reference to be used for reply dispatching of the resulting normal message response.
	 * 
	 * @param replyTo
	 *          the endpoint reference to be used for reply dispatching
	 */

	public void setReplyTo(EndpointReference replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * Sets the URI of the target endpoint for the outgoing message.
	 * 
	 * @param to
	 *          the URI of the target endpoint for the outgoing message
	 */

	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * Sets the action URI identifying action for the outgoing message.
	 * 
	 * @param action
	 *          the action URI identifying action for outgoing message
	 */

	public void setAction(String action) {
		this.action = action;
	}

	public String getNamespace() {
		return this.namespace;
	}

	/**
	 * Creates a new instance of a messaging addressing module from the wrapper element provided.
	 * 
	 * @param element
	 *          the wrapper DOM element containing the message addressing module declarations
	 * @return a WSAMessageModule corresponding to the element provided
	 * @throws IllegalArgumentException
	 *           if the wrapper element is null or invalid and cannot be used to generate a WSAMessageModule
	 */

	public static WSAMessageModule valueOf(Element element) {

		// Only the namespace is checked; the wrapper's local name is not.
		if ((element == null) || (!element.getNamespaceURI().equals(TYPE)))
			throw new IllegalArgumentException("Expected element of type "
					+ new QName(TYPE, "module"));

		// DOM returns an empty string for an absent attribute, so namespace becomes an empty
		// string here, not null.
		String namespace = element.getAttribute("namespace");

		// A missing or non-text action or messageID yields null, and the constructor then throws
		// IllegalArgumentException as the contract documents.
		String action = getText(getChildElement(element, "action"));
		String messageID = getText(getChildElement(element, "messageID"));

		WSAMessageModule wsamm = new WSAMessageModule(action, messageID);
		wsamm.setNamespace(namespace);

		Element child = null;

		// TO

		child = getChildElement(element, "to");
		if (child != null) {
			wsamm.setTo(getText(child));
		}

		// REFERENCE PARAMETERS

		child = getChildElement(element, "referenceParameters");
		if (child != null) {
			// getReferenceParameters detaches these children, so valueOf modifies the element
			// passed in.
			wsamm.setReferenceParameters(getReferenceParameters(child));
		}

		// REPLY TO HINT

		child = getChildElement(element, "replyTo");
		if (child != null) {
			// A missing address attribute yields an empty string, not null.
			String address = child.getAttribute("address");
			Element parmsElement = getChildElement(child, "referenceParameters");
			Set<Element> referenceParameters = null;
			if (parmsElement != null) {
				referenceParameters = getReferenceParameters(parmsElement);
			}
			wsamm.setReplyTo(new EndpointReference(address, referenceParameters));
		}

		// FAULT TO HINT

		child = getChildElement(element, "faultTo");
		if (child != null) {
			String address = child.getAttribute("address");
			Element parmsElement = getChildElement(child, "referenceParameters");
			Set<Element> referenceParameters = null;
			if (parmsElement != null) {
				referenceParameters = getReferenceParameters(parmsElement);
			}
			wsamm.setFaultTo(new EndpointReference(address, referenceParameters));
		}

		// FROM HINT

		child = getChildElement(element, "from");
		if (child != null) {
			String address = child.getAttribute("address");
			Element parmsElement = getChildElement(child, "referenceParameters");
			Set<Element> referenceParameters = null;
			if (parmsElement != null) {
				referenceParameters = getReferenceParameters(parmsElement);
			}
			wsamm.setFrom(new EndpointReference(address, referenceParameters));
		}

		// RELATES TO HINT

		child = getChildElement(element, "relatesTo");
		if (child != null) {
			// relatesTo is read from the messageID attribute, not from text, matching the form
			// written by toElement.
			String relatesToMessageID = child.getAttribute("messageID");
			wsamm.setRelatesTo(relatesToMessageID);
		}

		return wsamm;

	}

	public Element toElement(Document ownerDocument) {

		// The wsa prefix is bound to TYPE. The namespace attribute is written on the wrapper,
		// where valueOf reads it back.
		Element wrapper = ownerDocument.createElementNS(TYPE, "wsa:module");
		wrapper.setAttribute("namespace", namespace);

		// TO

		if (this.to != null) {
			// Children are written in a fixed order. valueOf looks them up by local name, so
			// reading them back does not depend on that order.
			Element child = ownerDocument.createElementNS(TYPE, "wsa:to");
			child.appendChild(ownerDocument.createTextNode(to));
			wrapper.appendChild(child);
		}

		// ACTION

		if (this.action != null) {
			Element child = ownerDocument.createElementNS(TYPE, "wsa:action");
			child.appendChild(ownerDocument.createTextNode(action));
			wrapper.appendChild(child);
		}

		// MESSAGE ID

		if (this.messageID != null) {
			Element child = ownerDocument.createElementNS(TYPE, "wsa:messageID");
			child.appendChild(ownerDocument.createTextNode(messageID));
			wrapper.appendChild(child);
		}

		// REFERENCE PARAMETERS

		if (referenceParameters != null && referenceParameters.size() > 0) {
			Element child = ownerDocument.createElementNS(TYPE, "wsa:referenceParameters");
			wrapper.appendChild(child);
			for (Element parmElement : referenceParameters) {
				// importNode makes deep copies owned by the target document, so the stored
				// elements stay untouched and can be written again.
				child.appendChild(ownerDocument.importNode(parmElement, true));
			}
		}

		// REPLY TO HINT

		if (replyTo != null) {

			Element child = ownerDocument.createElementNS(TYPE, "wsa:replyTo");
			child.setAttribute("address", this.replyTo.getAddress());
			wrapper.appendChild(child);

			Element parmsElement = null;

			// The referenceParameters child is created only on the first parameter, so an endpoint
			// with none gets no empty child. It has no prefix but is in the TYPE namespace;
			// valueOf matches by local name, so it is still found.
			for (Element parmElement : this.replyTo.getReferenceParameters()) {
				if (parmsElement == null) {
					parmsElement = ownerDocument.createElementNS(TYPE, "referenceParameters");
					child.appendChild(parmsElement);
				}
				parmsElement.appendChild(ownerDocument.importNode(parmElement, true));
			}
		}

		// FAULT TO HINT

		if (faultTo != null) {

			Element child = ownerDocument.createElementNS(TYPE, "wsa:faultTo");
			child.setAttribute("address", this.faultTo.getAddress());
			wrapper.appendChild(child);

			Element parmsElement = null;

			for (Element parmElement : this.faultTo.getReferenceParameters()) {
				if (parmsElement == null) {
					parmsElement = ownerDocument.createElementNS(TYPE, "referenceParameters");
					child.appendChild(parmsElement);
				}
				parmsElement.appendChild(ownerDocument.importNode(parmElement, true));
			}
		}

		// FROM HINT

		if (from != null) {

			Element child = ownerDocument.createElementNS(TYPE, "wsa:from");
			child.setAttribute("address", this.from.getAddress());
			wrapper.appendChild(child);

			Element parmsElement = null;

			for (Element parmElement : this.from.getReferenceParameters()) {
				if (parmsElement == null) {
					parmsElement = ownerDocument.createElementNS(TYPE, "referenceParameters");
					child.appendChild(parmsElement);
				}
				parmsElement.appendChild(ownerDocument.importNode(parmElement, true));
			}
		}

		// RELATES TO HINT

		if (relatesTo != null) {
			Element child = ownerDocument.createElementNS(TYPE, "wsa:relatesTo");
			// Written as an attribute rather than text, matching what valueOf reads.
			child.setAttribute("messageID", relatesTo);
			wrapper.appendChild(child);
		}

		return wrapper;
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * Returns the first element child whose local name matches, ignoring namespace and deeper
	 * descendants, or null when none matches.
	 */
	private static Element getChildElement(Element parent, String childName) {
		NodeList nodeList = parent.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nodeList.item(i);
				if (element.getLocalName().equals(childName)) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * Moves the element children out of the parent instead of copying them; text, comments and
	 * other nodes stay. The HashSet does not keep document order.
	 */
	private static Set<Element> getReferenceParameters(Element parent) {
		Set<Element> parameters = new HashSet<Element>();
		NodeList nodeList = parent.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				parameters.add((Element) parent.removeChild(nodeList.item(i)));
				// the node list is live, so the next node has shifted into this index
				i--;
			}
		}
		return parameters;
	}

	/**
	 * Returns only the first child's data, and only when that child is a Text node; CDATA also
	 * qualifies because it is a Text subtype. Any other first child, such as a comment, yields
	 * null. Text split across several nodes returns just the first piece.
	 */
	private static String getText(Element element) {
		if (element != null && element.hasChildNodes()) {
			try {
				Text textNode = (Text) element.getFirstChild();
				return textNode.getData();
			}
			catch (ClassCastException ce) {

			}
		}
		return null;
	}

}
