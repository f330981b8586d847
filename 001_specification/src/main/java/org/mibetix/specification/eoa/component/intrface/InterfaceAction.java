package org.mibetix.specification.eoa.component.intrface;

import org.mibetix.specification.eoa.component.Component;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;

/**
 * An InterfaceOperation contains InterfaceAction's for each type of message
 * associated with an interface operation, for example request or response.
 *
 */

public interface InterfaceAction extends Component
{
	/**
	 * The value reported by getDirection.
	 */
	public static enum Direction {
		IN,
		OUT
	}


	/**
	 * A request action needs only the application. A response action also needs the message ID it
	 * relates to.
	 */
	public interface RequestAction extends InterfaceAction
	{
		public ActionContext createAction(ApplicationRT application);
	}

	public interface ResponseAction extends InterfaceAction
	{
		public ActionContext createAction(ApplicationRT application, String relatesTo);
	}


	public InterfaceAction.Direction getDirection();

	/**
	 * The action identifier takes the form of a URI that universally identifies
	 * the context of the message. If there exists multiple message contexts defined
	 * within the scope of an application then the targeted application is responsible
 	 * for delegating control to the appropriate processing path.
	 */
	public String getAction();
}
