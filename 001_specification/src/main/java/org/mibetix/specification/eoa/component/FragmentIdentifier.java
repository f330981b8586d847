/*
 * Names a root component as text of the form namespace#eoa.type(pointer); for example, the SERVICE
 * component {urn:x}Foo becomes "urn:x#eoa.service(Foo)". It can be built from parts, from a
 * component type and a QName, or parsed from that text. toString builds the text and caches it,
 * and equality and hashing compare only that text. So identifiers built in different ways match
 * whenever their text matches, which lets ComponentManager use them as map keys.
 */
package org.mibetix.specification.eoa.component;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.RootComponent.ComponentType;

public class FragmentIdentifier
{
	private String rootComponentNamespace;
	private Scheme scheme;
	private String componentType;
	private String pointerPart;
	/**
	 * Cached result of toString, null until the first call.
	 */
	private String expression;
	/**
	 * Cached result of getSchemeSpecificPart, null until the first call.
	 */
	private String schemeSpecificPart;
	
	public enum Scheme
	{
		EOA
	}
	
	/**
	 * Parses the text toString builds: "urn:x#eoa.service(Foo)" yields namespace "urn:x", scheme
	 * "eoa", type "service" and pointer part "Foo".
	 */
	private static Pattern pattern = 
		Pattern.compile("(.+)[#](eoa)[.](\\w+)[(](.*)[)]");

	/**
	 * Namespace, scheme and type are required. The pointer part is not checked, and a null one
	 * appears as "null" in the text.
	 */
	public FragmentIdentifier
	(
		String rootComponentNamespace, 
		Scheme scheme, 
		String componentType, 
		String pointerPart
	)
	{
		if (rootComponentNamespace == null)
		{
			throw new IllegalArgumentException("rootComponentNamespace null");
		}

		this.rootComponentNamespace = rootComponentNamespace;
		
		if (scheme == null)
		{
			throw new IllegalArgumentException("scheme null");
		}
		
		this.scheme = scheme;
		
		if (componentType == null)
		{
			throw new IllegalArgumentException("componentType null");
		}
		
		this.componentType = componentType;
		
		this.pointerPart = pointerPart;
	}
	
	public String getRootComponentNamespace ()
	{
		return rootComponentNamespace;
	}

	public String getPointerPart ()
	{
		return pointerPart;
	}
	
	public Scheme getScheme ()
	{
		return scheme;
	}
	
	public String getComponentType ()
	{
		return componentType;
	}
	
	/**
	 * Built once and cached; the parts never change after construction, so the cache stays valid.
	 * Type "service" and pointer "Foo" give "service(Foo)".
	 */
	public String getSchemeSpecificPart ()
	{
		if (schemeSpecificPart == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(componentType);
			sb.append("(");
			sb.append(pointerPart);
			sb.append(")");
			schemeSpecificPart = sb.toString();
		}
		
		return schemeSpecificPart;
	}
	
	public static FragmentIdentifier valueOf (final String expression)
	{
		if (expression == null)
		{
			throw new IllegalArgumentException("expression null");
		}

		Matcher matcher = pattern.matcher(expression);
		
		// Only the lower-case scheme "eoa" matches the pattern, and upper-casing it gives the enum
		// constant EOA. Text that does not match throws IllegalArgumentException.
		if (matcher.find())
		{
			String rootNamespace = matcher.group(1);
			Scheme scheme = Scheme.valueOf(matcher.group(2).toUpperCase());
			String componentType = matcher.group(3);
			String pointerPart = matcher.group(4);
			
			return new FragmentIdentifier(rootNamespace, scheme, componentType, pointerPart);
		}
		else
		{
			throw new IllegalArgumentException(
				"FragmentIdentifier expression formatted incorrectly. " + expression);
		}
	}
	
	/**
	 * Lower-cases the type name, so SCHEMA and {urn:x}Foo give "urn:x#eoa.schema(Foo)", equal to
	 * the identifier parsed from that same text.
	 */
	public static FragmentIdentifier valueOf (ComponentType type, QName name)
	{
		if (type == null)
		{
			throw new IllegalArgumentException("type null");
		}

		if (name == null)
		{
			throw new IllegalArgumentException("name null");
		}
		
		return new FragmentIdentifier(
			name.getNamespaceURI(), 
			Scheme.EOA, 
			type.toString().toLowerCase(),
			name.getLocalPart()
			);
	}
	
	@Override
	public String toString ()
	{
		if (expression == null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(rootComponentNamespace);
			sb.append("#");
			sb.append(scheme.toString().toLowerCase());
			sb.append(".");
			sb.append(getSchemeSpecificPart());
			expression = sb.toString();
		}
		
		return expression;
	}

	@Override
	public final int hashCode()
	{
		// Hashing the same text that equals compares keeps equal identifiers in the same hash
		// bucket.
		return hashCode(toString());
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		
		if (!(obj instanceof FragmentIdentifier))
		{
			return false;
		}
		
		// Compares the two texts, first by reference and then by content, so namespace, scheme,
		// type and pointer part all count.
		if 
		(
			toString() != 
			((FragmentIdentifier)obj).toString()
			&&
			(
				toString() == null 
				|| !toString().equals(((FragmentIdentifier)obj).toString())
			) 
		)
		{
			return false;
		}

		return true;
	}

    private int hashCode(Object object) 
    {
        return object == null ? 0 : object.hashCode();
    }
}
