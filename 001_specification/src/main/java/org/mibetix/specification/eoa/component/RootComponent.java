/*
 * A root component carries its name, the context it was deployed into, its fragment identifier,
 * its references and at most one runtime provider. Subclasses supply the component type and
 * implement establishReferences and validate. deploy runs those two in order and tracks progress
 * in a three-state flag, so a component reached again during its own deployment is reported as a
 * circular reference. ComponentName turns prefixed names found on a DOM node into qualified names.
 */
package org.mibetix.specification.eoa.component;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.w3c.dom.Node;

/**
 * A top-level component contained within a deployment definition 
 */
public abstract class RootComponent 
implements Component
{
	/**
	 * Names in this namespace count as built-in for isBuiltIn.
	 */
	public static final String EOA_COMPONENT_NS =
		"http://mibetix.org/specification/eoa/component";
	
	protected ComponentName name;
	protected ComponentContext componentContext;
	protected FragmentIdentifier fragmentIdentifier;

	protected Set<ComponentReference<?>> references = new HashSet<ComponentReference<?>>();
	
	/**
	 * Three states: FALSE before deploy, null while deploy runs, TRUE after it finishes.
	 */
	private Boolean isDeployed = Boolean.FALSE;

	/**
	 * Set at most once through setRuntimeProvider.
	 */
	protected RootComponentRT runtimeProvider;
	
	/**
	 * This enum lists all defined RootComponent types.
	 */
	public enum ComponentType
	{
		APPLICATION,
		ENGINE,
		SERVICE,
		BINDING,
		INTERFACE,
		MESSAGE,
		SCHEMA,
		POLICY
	};
	
	public ComponentName getName ()
	{
		return name;
	}
	
	abstract public ComponentType getComponentType ();
	
	/**
	 * Built-in means the name lies in the EOA component namespace or the XML Schema namespace;
	 * name must be set before this is called.
	 */
	public boolean isBuiltIn ()
	{
		if (name.getNamespaceURI().equals(EOA_COMPONENT_NS))
		{
			return true;
		}
		else if (name.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
		{
			return true;
		}
		
		return false;
	}
	
	public ComponentContext getComponentContext()
	{
		return componentContext;
	}
	
	/**
	 * Java monitors are reentrant, so a recursive call from the same thread through
	 * establishReferences reaches the in-progress check instead of blocking, while other threads
	 * wait. Only the in-progress state is rejected: a component already TRUE runs
	 * establishReferences and validate again.
	 */
	final synchronized void deploy
	(
		ComponentContext componentContext
	) throws DeploymentException
	{
		// null marks a deploy in progress; re-entering it means a circular
		// reference
		if (isDeployed == null)
		{
			throw new DeploymentException(
				"RootComponent " + getFragmentIdentifier() + 
				" is circularly referenced by " + 
				ComponentDeployment.CurrentReference.getCurrentReference()
				);
		}
		
		// mark deploy in progress
		isDeployed = null;
		
		// Stored first, so getComponentContext already returns it while establishReferences and
		// validate run.
		this.componentContext = componentContext;
		
		establishReferences();
		
		// If establishReferences or validate throws, the flag stays null: isDeployed then reports
		// false, and a later deploy call is rejected as circular.
		validate();
		
		isDeployed = Boolean.TRUE;
	}
	
	public synchronized boolean isDeployed ()
	{
		// The in-progress state (null) reports false.
		return isDeployed == null? false : isDeployed;
	}
	
	public FragmentIdentifier getFragmentIdentifier ()
	{
		return fragmentIdentifier;
	}
	
	abstract protected void establishReferences ()
	throws DeploymentException;
	
	abstract protected void validate () 
	throws DeploymentException;
	
	void setRuntimeProvider
	(
		RootComponentRT runtimeProvider
	) throws DeploymentException
	{
		// A second call fails even when it passes the same provider.
		if (this.runtimeProvider != null)
		{
			throw new DeploymentException(
				"RuntimeProvider already defined for RootComponent " +
				getFragmentIdentifier()
				);
		}
		
		this.runtimeProvider = runtimeProvider;
	}
	
	public static interface RuntimeProvidable
	{
		RootComponentRT getRuntimeProvider ();
	}
	
	/**
	 * Default does nothing; subclasses may override it and signal failure with
	 * DeploymentException.
	 */
	protected void modelOperationStyles () throws DeploymentException
	{
		// do nothing
	}
	
	/**
	 * A QName resolved from a prefixed name (i.e., <prefix>:<localname>).
	 */
	public static class ComponentName	extends QName
	{
		private static final long serialVersionUID = 1L;
		/**
		 * For example, "tns:Foo" gives prefix "tns" and local part "Foo". A plain "Foo" gives a
		 * null prefix. The local part is all that follows the last colon, e.g. "Foo-Bar.v1".
		 */
		private static final Pattern prefixedNameRegExp = 
					Pattern.compile("((\\S+):){0,}([^:\\s]+)");
		
		/**
		 * QName stores a null namespace URI as the empty namespace.
		 */
		public ComponentName (String namespaceURI, String localPart)
		{
			super(namespaceURI, localPart);
		}
		
		private ComponentName(String namespaceURI, String localPart, String prefix)
		{
			super(namespaceURI, localPart, prefix);
		}
		
		/**
		 * Parses the name against the namespace declarations in scope at parent. For example,
		 * "tns:Foo" with tns bound on parent gives {that URI}Foo with prefix "tns". Throws
		 * UnresolvedPrefixException when the prefix has no binding.
		 */
		static public ComponentName valueOf(Node parent, String prefixedName)
		{
			if (parent == null)
			{
				throw new IllegalArgumentException("parent null");
			}
			
			if (prefixedName == null || prefixedName.equals(""))
			{
				throw new IllegalArgumentException("prefixedName null or empty string");
			}

			// Both helpers run the same pattern. "a:b:Foo" gives prefix "a:b" and local part
			// "Foo". ":Foo" matches only from its second character, giving no prefix and local
			// part "Foo".
			String prefix = getPrefix(prefixedName);
			// For a name of only whitespace, both helpers return null, and QName rejects the null
			// local part with IllegalArgumentException.
			String localName = getLocalPart(prefixedName);
				
			String namespaceURI = null;
				
			// if prefix is defined, resolve the namespace uri
			if (prefix != null && !prefix.equals(""))
			{
				// DOM lookupNamespaceURI searches the declarations of this node and its ancestors.
				namespaceURI = parent.lookupNamespaceURI(prefix);
					
				if (namespaceURI == null || namespaceURI.equals(""))
				{
					throw new UnresolvedPrefixException("Error parsing prefixed name '" +
						prefixedName + "' into a QName. Namespace prefix '" +
						prefix + "' failed to resolve to a namespace uri."
					);
				}
			}
			
			// With no prefix, the namespace stays null, so the name is created without a prefix.
			if (prefix == null)
			{
				return new ComponentName(namespaceURI, localName);
			}
			else
			{
				return new ComponentName(namespaceURI, localName, prefix);
			}
		}
		
		/*
		 * Returns the prefix of a prefixed name, or null.
		 */
		private static String getPrefix(String qualifiedName)
		{
		    if (qualifiedName != null)
		    {
	        	Matcher matcher = prefixedNameRegExp.matcher(qualifiedName);
	        	
	        	if (matcher.find())
	        	{
	        		// Group 2 is null when the name contains no colon.
	        		return matcher.group(2);
	        	}
	        	else
	        	{
	        		return null;
	        	}
		    }
		    else
		    {
		    	return null;
		    }
		}
		
		/*
		 * Returns the local part of a prefixed name, or null.
		 */
		private static String getLocalPart(String qualifiedName)
		{
		    if (qualifiedName != null)
		    {
	        	Matcher matcher = prefixedNameRegExp.matcher(qualifiedName);
	        	
	        	if (matcher.find())
	        	{
	        		return matcher.group(3);
	        	}
	        	else
	        	{
	        		return null;
	        	}
		    }
		    else
		    {
		    	return null;
		    }
		}
		
		/**
		 * Unchecked, so callers of valueOf need not declare it.
		 */
		static class UnresolvedPrefixException extends RuntimeException
		{
			private static final long serialVersionUID = 1L;
	
			public UnresolvedPrefixException (String message)
			{
				super(message);
			}
		}
		
		static class QNameFormatException extends RuntimeException
		{
			private static final long serialVersionUID = 1L;
	
			public QNameFormatException (String message)
			{
				super(message);
			}
		}
	}
}
