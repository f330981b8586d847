/*
 * Models one message reference inside an interface operation: a direction, an action string, a
 * content model and, for element content, the name of a message component to resolve. During
 * deployment the owning operation first links itself in with setParent. establishReference then
 * looks the named message up through the root component's context. modelApplicableStyles next asks
 * the message's payload part for the operation styles it supports. The parent link feeds both the
 * lookup and the fragment identifier, so it must be set first. The request and response subclasses
 * build runtime actions from this shared state.
 */
package org.mibetix.specification.eoa.component.intrface;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentReference;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.MessagePart;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.types.rt.SchemaException;

/**
 * Equality and hash codes use only the message name, action, direction and content model, so two
 * references that resolved to different message objects or carry different element policies still
 * compare equal.
 */
public abstract class InterfaceMessageReference
    extends NestedComponent<Interface, InterfaceOperation>
    implements ComponentReference<InterfaceMessage>, InterfaceAction, Cloneable
{
    /**
     * Null unless the content model is ELEMENT; the constructor enforces this pairing whenever a
     * content model is given.
     */
    protected RootComponent.ComponentName interfaceMessageName;
    /**
     * Set by establishReference from interfaceMessageName; stays null when no name is given.
     */
    protected InterfaceMessage interfaceMessage;
    protected String action;
    protected Direction direction;
    protected ContentModel contentModel;
    protected ElementPolicy elementPolicy;
    /**
     * Filled only by modelApplicableStyles for element content; the getter turns null into an
     * empty map.
     */
    protected Map<String, InterfaceOperation.Style> applicableStyles;

    public InterfaceMessageReference(
        final RootComponent.ComponentName interfaceMessageName,
        final String action, final Direction direction,
        final ContentModel contentModel,
        final ElementPolicy elementPolicy)
    {
        super();

        // A null content model skips the name check entirely; ELEMENT demands a name, while ANY,
        // NONE and OTHER forbid one, so ContentModel.NONE with a non-null name throws
        // IllegalArgumentException.
        if (contentModel != null) {
            if (contentModel == ContentModel.ELEMENT) {
                if (interfaceMessageName == null) throw new IllegalArgumentException("interfaceMessageName null");
            } else {
                if (interfaceMessageName != null) throw new IllegalArgumentException("interfaceMessageName must be null");
            }
        }
        if (action == null) throw new IllegalArgumentException("action null");
        if (direction == null) throw new IllegalArgumentException("direction null");

        this.interfaceMessageName = interfaceMessageName;
        this.action               = action;
        this.direction            = direction;
        this.contentModel         = contentModel;
        this.elementPolicy        = elementPolicy;
    }

    public static enum ContentModel
    {
        ANY,
        NONE,
        ELEMENT,
        OTHER;

        public final static String ANY_TOKEN = "#any";
        public final static String NONE_TOKEN = "#none";
        public final static String ELEMENT_TOKEN = "#element";
        public final static String OTHER_TOKEN = "#other";

        /**
         * Matches the exact, case-sensitive token text, so "#element" gives ELEMENT; null or an
         * unknown token such as "#ELEMENT" yields null rather than an exception.
         */
        public final static ContentModel valueOfToken(final String token)
        {
            if (token == null) {
                return null;
            }
            if (token.equals(ANY_TOKEN)) {
                return ANY;
            }
            if (token.equals(NONE_TOKEN)) {
                return NONE;
            }
            if (token.equals(ELEMENT_TOKEN)) {
                return ELEMENT;
            }
            if (token.equals(OTHER_TOKEN)) {
                return OTHER;
            }
            return null;
        }

        /**
         * Inverse of valueOfToken, so toToken(valueOfToken(t)) returns t for each of the four
         * tokens; null maps to null.
         */
        public final static String toToken(final ContentModel contentModel) {
            if (contentModel == null) {
                return null;
            }
            if (contentModel == ANY) {
                return ANY_TOKEN;
            }
            if (contentModel == NONE) {
                return NONE_TOKEN;
            }
            if (contentModel == ELEMENT) {
                return ELEMENT_TOKEN;
            }
            if (contentModel == OTHER) {
                return OTHER_TOKEN;
            }

            return null;
        }
    }

    public final ContentModel getContentModel() { return this.contentModel; }

    // ComponentReference implementation

    public final RootComponent.ComponentName getReferencedComponentName() { return this.interfaceMessageName; }
    public RootComponent.ComponentType getReferencedComponentType() { return RootComponent.ComponentType.MESSAGE; }
    public InterfaceMessage getReferencedComponent() { return this.interfaceMessage; }
    public Class<InterfaceMessage> getReferencedComponentClass() { return InterfaceMessage.class; }


    // InterfaceAction implementation

    public String getAction() { return this.action; }
    public Direction getDirection() { return this.direction; }

    final void validate()
        throws DeploymentException
    {
    }

    public final ElementPolicy getElementPolicy() { return this.elementPolicy; }
    public Map<String, InterfaceOperation.Style> getApplicableStyles() {
        if (this.applicableStyles == null) {
            return Collections.EMPTY_MAP;
        }
        return this.applicableStyles;
    }

    /**
     * Runs only when a message has been resolved and the content model is ELEMENT; otherwise
     * applicableStyles stays null. It takes the part named "payload", follows the component that
     * part references, and lets that component's runtime provider compute the styles for this
     * reference. Because interfaceMessage is set by establishReference, that call has to come
     * first.
     */
    final void modelApplicableStyles()
        throws DeploymentException
    {
        if ((this.interfaceMessage != null) & (this.contentModel == InterfaceMessageReference.ContentModel.ELEMENT))
        {
            MessagePart part = this.interfaceMessage.getPart("payload");
            try {
                this.applicableStyles = part.getReferencedComponent().getRuntimeProvider().modelStyles(this);
            }
            catch (SchemaException e) {
                // The message starts with this reference's fragment identifier, so the parent must
                // be linked for the error to be built.
                throw new DeploymentException("Action " + getFragmentIdentifier() + " is invalid. " + e.getMessage());
            }
        }
    }

    /**
     * Once a message is resolved, further calls return at once. The parent check comes before the
     * name check, so a reference with nothing to resolve still fails with IllegalStateException if
     * setParent was never called.
     */
    final void establishReference()
        throws DeploymentException
    {
        if (this.interfaceMessage != null) {
            return;
        }

        if (this.parent == null) {
            throw new IllegalStateException("parent null");
        }

        if (this.interfaceMessageName == null) {
            // nothing to resolve without a message name
            return;
        }

        if (this.interfaceMessageName != null) {
            // The lookup uses this reference's name and message type; a null result means the name
            // is undefined in that context, and deployment fails.
            this.interfaceMessage = this.getRootComponent().getComponentContext().findReferencedComponent(this);
            if (null == this.interfaceMessage) {
                throw new DeploymentException("ComponentReference '" + getFragmentIdentifier() +
                                              "' is invalid. Referenced message " + this.interfaceMessageName +
                                              " is undefined.");
            }
        }
    }

    /**
     * Built once and cached. The pointer is the parent operation's pointer plus "/In" or "/Out";
     * for an operation pointer "Calc/xmlns(ns=urn:a)ns:add" and direction IN the result is
     * "Calc/xmlns(ns=urn:a)ns:add/In". Any direction other than IN is written as Out.
     */
    public final FragmentIdentifier getFragmentIdentifier()
    {
        if (this.fragmentIdentifier == null) {
            QName rootName = getRootComponent().getName();
            // parent is the enclosing operation
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(this.parent.getFragmentIdentifier().getPointerPart());
            pointerPart.append("/");
            pointerPart.append(this.direction == Direction.IN ? "In" : "Out");
            this.fragmentIdentifier =
                new FragmentIdentifier(rootName.getNamespaceURI(),
                                       FragmentIdentifier.Scheme.EOA,
                                       "interfaceMessageReference",
                                       pointerPart.toString());
        }
        return this.fragmentIdentifier;
    }


    /**
     * super.clone copies fields shallowly, so the resolved message and applicable styles are
     * shared with the original; only the element policy is cloned. The parent is cleared, leaving
     * the copy detached until setParent is called.
     */
    public Object clone() throws CloneNotSupportedException {
        InterfaceMessageReference imr = (InterfaceMessageReference)super.clone();

        if(this.elementPolicy != null){
            imr.elementPolicy = (ElementPolicy)this.elementPolicy.clone() ;
        }
        imr.parent        = null;
        return(imr) ;
    }

    /**
     * Package-private; called by InterfaceOperation.setParent to link the reference to its
     * operation.
     */
    void setParent(InterfaceOperation parent) { this.parent = parent; }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("interfaceMessageName: ");    sb.append(System.getProperty("line.separator"));  sb.append(this.interfaceMessageName); sb.append(System.getProperty("line.separator"));
        sb.append("action: ");                  sb.append(System.getProperty("line.separator"));  sb.append(this.action);              sb.append(System.getProperty("line.separator"));
        sb.append("direction: ");               sb.append(System.getProperty("line.separator"));  sb.append(this.direction);           sb.append(System.getProperty("line.separator"));
        sb.append("contentModel: ");            sb.append(System.getProperty("line.separator"));  sb.append(this.contentModel);
        return(sb.toString());
    }

    /**
     * Sums the hash codes of the same four fields equals compares, with null counting as 0,
     * keeping the two consistent.
     */
    public final int hashCode()
    {
        return(hashCode(this.interfaceMessageName)+
               hashCode(this.action)+
               hashCode(this.direction)+
               hashCode(this.contentModel)
              );
    }

    /**
     * A field matches if both sides hold the same reference, including both null, or if equals
     * holds. The instanceof test lets a request and a response reference compare equal when these
     * four fields match.
     */
    public final boolean equals(Object obj)
    {
        if(obj == this){return(true);}
        if(!(obj instanceof InterfaceMessageReference))return(false);

        if((this.interfaceMessageName != ((InterfaceMessageReference)obj).interfaceMessageName) && ((this.interfaceMessageName == null) || !(this.interfaceMessageName.equals(((InterfaceMessageReference)obj).interfaceMessageName)))) return(false);
        if((this.action != ((InterfaceMessageReference)obj).action) && ((this.action == null) || !(this.action.equals(((InterfaceMessageReference)obj).action)))) return(false);
        if((this.direction != ((InterfaceMessageReference)obj).direction) && ((this.direction == null) || !(this.direction.equals(((InterfaceMessageReference)obj).direction)))) return(false);
        if((this.contentModel != ((InterfaceMessageReference)obj).contentModel) && ((this.contentModel == null) || !(this.contentModel.equals(((InterfaceMessageReference)obj).contentModel)))) return(false);
        return(true);
    }

    private int hashCode(Object object){
        return (object == null?0:object.hashCode());
    }
}
