/*
 * Response-side message reference that builds the runtime context for one reply, tying it to an
 * earlier message through a WS-Addressing RelatesTo value; the message is chosen the same way as
 * on the request side.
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

public final class ResponseMessageReference
    extends InterfaceMessageReference
    implements InterfaceAction.ResponseAction
{
    public ResponseMessageReference(final RootComponent.ComponentName interfaceMessageName,
                                    final String action,
                                    final Direction direction,
                                    final ContentModel contentModel,
                                    final ElementPolicy elementPolicy) {
        super(interfaceMessageName, action, direction, contentModel, elementPolicy);
    }

    /**
     * relatesTo must be a non-empty message ID and is checked before any other work; it is stored
     * on the addressing module together with this reference's action.
     */
    public ActionContext createAction(ApplicationRT application, String relatesTo){
        if( (relatesTo == null) || relatesTo.equals("") ){throw new IllegalArgumentException("Failed to create response action. RelatesTo messageID null or empty string");} ;

        WSAMessageModule wsamm = new WSAMessageModule(this.action);
        wsamm.setRelatesTo(relatesTo);

        ActionContext.MessageModules mm    = new ActionContext.MessageModules(wsamm);
        InterfaceMessage am = getReferencedComponent();
        Message m            = null ;
        ComponentDeployment deployment = application.getComponentContext().getDeployment();

        // We didn't have an interface message defined ?
        if (am == null) {
            // No message content?
            if(this.contentModel == ContentModel.NONE){
                // NONE content has no body, so the context gets a null message, while the
                // addressing module still carries the action and RelatesTo.
                return(new MessageContext(mm, m));
            }
            if(this.contentModel == ContentModel.ANY || this.contentModel == ContentModel.OTHER){
                // If its *truly* anything, use the system wide message implementation
                am = SystemContext.getContext().getSystem().getMessage(InterfaceMessage.AnyMessage.NAME);
            }else{
                // Reached for ELEMENT content, or a null content model, when no message was
                // resolved.
                throw(new IllegalStateException("Abstract message undefined."));
            }
        }

        // A provider from the application's deployment wins over the message's own runtime
        // provider; in both branches cloneDefinition is called rather than handing out the found
        // message itself.
        m = (Message)deployment.getProvider(RootComponent.ComponentType.MESSAGE,am.getName()) ;
        if (m == null) {
            // None, use the prototype that comes with the abstract message
            m = ((Message)am.getRuntimeProvider()).cloneDefinition();
        } else {
            m = m.cloneDefinition();
        }

        return(new MessageContext(mm, m)) ;
    }
}
