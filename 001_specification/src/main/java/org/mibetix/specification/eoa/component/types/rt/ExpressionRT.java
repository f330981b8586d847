package org.mibetix.specification.eoa.component.types.rt;

import java.util.List;

import org.mibetix.specification.eoa.ext.RootExtension;
import org.mibetix.specification.eoa.ext.expression.EvaluationException;
import org.mibetix.specification.eoa.ext.expression.ExpressionFactory;
import org.w3c.dom.Node;

/**
 * Runtime component which is used at RootComponent scope.
 * 
 * For every RootComponent defining an Expression Context,
 * an ExpressionRT shall be associated with the RootComponentRT.
 * 
 * ExpressionRT enables extension vendors to provide, what essentially, are nested
 * components defining custom expressions.
 * 
 */
public abstract class ExpressionRT
		extends RootExtension.AbstractRootExtension {

	/**
	 * Constructs an ExpressionRT with ExpressionFactory scope.
	 */
	public ExpressionRT(ExpressionFactory factory,
			Provider provider) {
		// Factory and provider go unchanged to AbstractRootExtension. Subclasses supply
		// addNamespace and the five evaluate methods, which differ only in result type: string,
		// number, boolean, one Node or a list of Nodes. Namespaces registered through addNamespace
		// are meant to bind the prefixes used inside expressions.
		super(factory, provider);
	}

    /**
     * Declares the namespace URI associated witnh a prefix within the expression language.
     *
     * Recommended practice: The default behavior of using the prefix from an
     * expression can cause some issues, particularly with regard to the XPath
     * where prefixes are bound to URIs in the supplied context, not in the XML
     * document, making it difficult to construct expressions where a prefix is
     * not really just an alias for a URI. The recommendation is to construct
     * the expression using a prefix that is easily distinguishable from those
     * used elsewhere or where you use the actual namespace URIs directly.
     *
     * @param prefix
     * @param namespaceURI
     */
    public abstract void addNamespace(String prefix, String namespaceURI);
	
    /**
     * Evaluates expression returning string representation of Node's value.
     *
     * @param expression Expression Node
     * @return Node's string value
     * @throws EvaluationException
     */
    public abstract String evaluateString(Node expression)
        throws EvaluationException;
	
    /**
     * Evaluates expression returning the Node's value as a number.
     *
     * @param expression Expression Node
     * @return Node's numeric value
     * @throws EvaluationException
     */
    public abstract Number evaluateNumber(Node expression)
        throws EvaluationException;
	
    /**
     * Evaluates expression returning the Node's value as boolean.
     *
     * @param expression Expression Node
     * @return Node's boolean value
     * @throws EvaluationException
     */
    public abstract Boolean evaluateBoolean(Node expression)
        throws EvaluationException;
	
    /**
     * Evaluates expression returning the Node evaluated from expression.
     *
     * @param expression Expression Node
     * @return Node
     * @throws EvaluationException
     */
    public abstract Node evaluateNode(Node expression)
        throws EvaluationException;
	
    /**
     * Evaluates expression returning List&lt;Node&gt;
     *
     * @param expression Expression Node
     * @return Nodes evaluated from expression
     * @throws EvaluationException
     */
    public abstract List<Node> evaluateNodes(Node expression)
        throws EvaluationException;

	/**
	 * Service Provider interface implemented by an ExpressionRT factory.
	 */
	public interface Provider extends RootExtension.Provider {
	}
}
