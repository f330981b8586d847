package org.mibetix.specification.eoa.ext.expression;

import java.util.Map;

import org.mibetix.specification.eoa.component.types.rt.ExpressionRT;
import org.mibetix.specification.eoa.ext.ExtensionFactory;

/**
 * The factory which must be provided by any extension wishing to provide an expression language capability.
 */

public abstract class ExpressionFactory extends ExtensionFactory {

	/**
	 * Gets the extension factory type.
	 * 
	 * @return the extension factory type, which is {@link org.mibetix.specification.eoa.ext.ExtensionFactory.Type#EXPRESSION}.
	 */

	public final Type getType() {
		// Fixed as EXPRESSION because the method is final.
		return Type.EXPRESSION;
	}

	/**
	 * Form with no namespace map; compare the overload below, which lets the caller supply one.
	 */
	public abstract ExpressionRT createExpression(String expression) throws ExpressionException;
	
	/**
	 * Same as the one-argument form, but the caller supplies the namespace map that goes with the
	 * expression text.
	 */
	public abstract ExpressionRT createExpression(Map<String, String> namespaces, String expression) throws ExpressionException;

	/**
	 * Tagging interface used by container to identify factory as an extension type.
	 */

	public static interface Provider extends ExtensionFactory.Provider {

	}

}
