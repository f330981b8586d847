package org.mibetix.specification.eoa.component;

/**
 * A Component nested within another Component.
 */
public abstract class NestedComponent<R extends RootComponent, P extends Component> 
implements Component 
{
	protected R rootComponent;
	
	protected P parent;
	
	protected FragmentIdentifier fragmentIdentifier;
	
	public P getParent() 
	{
		return parent;
	}
	
	/**
	 * Walks up to the first ancestor that is not a NestedComponent and caches it. The cast is
	 * unchecked, so a wrong type surfaces at the caller.
	 */
	public R getRootComponent()
	{
		if (rootComponent == null)
		{
			// find the RootComponent from this parent component
			// all the way to the top
			if (parent == null)
			{
				throw new IllegalStateException("Parent component not set.");
			}			

			Component ancestor = parent;
				
			while (ancestor instanceof NestedComponent)
			{
				ancestor = ((NestedComponent)ancestor).getParent();
			}

			if (ancestor == null)
			{
				throw new IllegalStateException("RootComponent is undefined.");
			}

			rootComponent = (R)ancestor;
		}
		
		return rootComponent;
	}
}
