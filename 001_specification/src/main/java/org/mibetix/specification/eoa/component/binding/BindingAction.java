package org.mibetix.specification.eoa.component.binding;

import org.mibetix.specification.eoa.component.intrface.InterfaceAction;

/**
 * This class represents an abstract binding action.
 * 
 */
public interface BindingAction { 
	
	/**
	 * Direction
	 */
	InterfaceAction.Direction getDirection();
	 
}
