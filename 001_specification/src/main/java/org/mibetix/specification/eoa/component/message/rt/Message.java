package org.mibetix.specification.eoa.component.message.rt;

import java.util.List;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.ext.RootExtension;
import org.mibetix.specification.eoa.ext.expression.EvaluationException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A Message is both a DOM Document and a ContentFactory, so content created or parsed through it
 * is owned by the message itself.
 */
public interface Message extends RootExtension, RootComponentRT, Document, ContentFactory {

	/**
	 * Returns the definition associated with this Message.
	 */
	public InterfaceMessage getMetadata ();
	
	/**
	 * Returns a copy of this Message whose content and context are uninitialized.
	 */
	public Message cloneDefinition ();

	/**
	 * Returns the Content for the current state of the Message.
	 */
	public Content getContent ();
	
	/**
	 * Overload of getContent() scoped by fragmentToEvaluate instead of returning the whole current
	 * content.
	 */
	public Content getContent (final String fragmentToEvaluate);

	/**
	 * Replaces the content that getContent() returns for the current state of the message.
	 */
	public void setContent (Content content);
	
	/**
	 * Counterpart of getContent(String): sets the content at the position selected by
	 * fragmentToEvaluate.
	 */
	public void setContent (final String fragmentToEvaluate, Content content);

	/**
	 * This method allows a Consumer to query a Message's Content for some data
	 * in its tree.
	 * <p>
	 * This is intended to be used when a component Service needs to make a
	 * choice based on the value of a node in the message. The value of the node
	 * is return as a String.
	 * 
	 * @param qName
	 *            the name of the expression to be evaluated
	 * @return a String indicative of the current value of the selected node
	 * @throws EvaluationException
	 *             if the expression cannot be resolved or cannot resolve to a normal
	 *             String representation.
	 * @see Message#evaluateNode(QName)
	 * @see Message#evaluateBoolean(QName)
	 */
	public String evaluateString (final QName qName)
			throws EvaluationException;

	/**
	 * This method allows a Consumer to query a Message's Content for some data
	 * in its tree.
	 * <p>
	 * This is intended to be used when a component Service needs to make a
	 * choice based on the value of a node in the message. The value of the node
	 * is return as a Number.
	 * 
	 * @param qName
	 *            the name of the expression to be evaluated
	 * @return a Number indicative of the current value of the selected node
	 * @throws EvaluationException
	 *             if the expression cannot be resolved or cannot resolve to a Number
	 *             representation.
	 * @see Message#evaluateNode(QName)
	 * @see Message#evaluateBoolean(QName)
	 */
	public Number evaluateNumber (final QName qName)
			throws EvaluationException;

	/**
	 * This method allows a Consumer to query a Message's Content for some data
	 * in its tree.
	 * <p>
	 * This is intended to be used when a component Service needs to make a
	 * choice based on the value of a node in the message. The value of the node
	 * is return as a Node.
	 * 
	 * @param qName
	 *            the name of the expression to be evaluated
	 * @return a Node indicative of the current value of the selected node
	 * @throws EvaluationException
	 *             if the expression cannot be resolved or cannot resolve to a Node
	 *             representation.
	 * @see Message#evaluateNumber(QName)
	 * @see Message#evaluateBoolean(QName)
	 */
	public Node evaluateNode (final QName qName)
			throws EvaluationException;

	/**
	 * List form of evaluateNode, for expressions that select several nodes; like the other
	 * evaluate methods, it fails with EvaluationException.
	 */
	public List<Node> evaluateNodes (final QName qName)
			throws EvaluationException;

	/**
	 * This method allows a Consumer to query a Message's Content for some data
	 * in its tree.
	 * <p>
	 * This is intended to be used when a component Service needs to make a
	 * choice based on the value of a node in the message. The value of the node
	 * is return as a Boolean.
	 * 
	 * @param qName
	 *            the name of the expression to be evaluated
	 * @return a Boolean indicative of the current value of the selected node
	 * @throws EvaluationException
	 *             if the expression cannot be resolved or cannot resolve to a Boolean
	 *             representation.
	 * @see Message#evaluateNode(QName)
	 * @see Message#evaluateNumber(QName)
	 */
	public Boolean evaluateBoolean (final QName qName)
			throws EvaluationException;

	/**
	 * Validate this Message against its XML Schema.
	 * <p>
	 * The actual validation engine will be determined by the implementing
	 * Message Extension.
	 * 
	 * @throws MessageValidationException convenience wrapper for throwing any type of Exception
	 */
	public void validate ()
			throws MessageValidationException;

	/**
	 * Marker for extensions that provide Message implementations.
	 */
	public interface Provider extends RootExtension.Provider {
	}

}
