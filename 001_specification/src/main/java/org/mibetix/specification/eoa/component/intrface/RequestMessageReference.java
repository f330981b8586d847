/*
 * Request-side message reference that, at runtime, builds the context for sending one request: a
 * WS-Addressing module carrying this reference's action, plus a message instance obtained from the
 * application's deployment.
 */
package org.mibetix.specification.eoa.component.intrface;

import org.mibetix.specification.eoa.component.ComponentDeployment;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.application.rt.ApplicationRT;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.intrface.rt.MessageContext;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.ext.feature.ws.addressing.WSAMessageModule;
import org.mibetix.specification.eoa.system.SystemContext;

public final class RequestMessageReference
    extends InterfaceMessageReference
    implements InterfaceAction.RequestAction
{
    public RequestMessageReference(final RootComponent.ComponentName interfaceMessageName,
                                   final String action,
                                   final Direction direction,
                                   final ContentModel contentModel,
                                   final ElementPolicy elementPolicy) {
        super(interfaceMessageName, action, direction, contentModel, elementPolicy);
    }

    /**
     * Uses the referenced message when one was resolved. Otherwise ANY and OTHER content fall back
     * to the system-wide any-message, and NONE yields a context with a null message. A provider
     * registered in the deployment under the message name beats the message's own runtime
     * provider, and cloneDefinition is called on whichever one is chosen.
     */
    public ActionContext createAction(ApplicationRT application)
    {
        ActionContext.MessageModules mm  = new ActionContext.MessageModules(new WSAMessageModule(this.action));
        InterfaceMessage am = getReferencedComponent();
        ComponentDeployment deployment = application.getComponentContext().getDeployment();
        Message m = null;

        // We didn't have an interface message defined ?
        if (am == null) {
            // No message content?
            if(contentModel == ContentModel.NONE){
                return(new MessageContext(mm, m)) ;
            }
            if (this.contentModel == ContentModel.ANY || this.contentModel == ContentModel.OTHER) {
                // If its *truly* anything, use the system wide message implementation
                am = SystemContext.getContext().getSystem().getMessage(InterfaceMessage.AnyMessage.NAME);
            } else {
                // Reached for ELEMENT content, or a null content model, when establishReference
                // resolved no message.
                throw new IllegalStateException("Abstract message undefined.");
            }
        }

        // Lookup the provider
        m = (Message)deployment.getProvider(RootComponent.ComponentType.MESSAGE, am.getName());

        if (m == null) {
            // None, use the prototype that comes with the abstract message
            m = ((Message)am.getRuntimeProvider()).cloneDefinition();
        } else {
            m = m.cloneDefinition();
        }
        return(new MessageContext(mm, m)) ;
    }
}
