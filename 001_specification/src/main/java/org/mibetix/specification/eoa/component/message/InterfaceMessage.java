/*
 * Models an abstract interface message as a read-only map of named parts, each a MessagePart that
 * points at a schema component, plus a map of message fragments keyed by the qualified names of
 * properties embedded in those schema components. The map of fragments does not exist until
 * establishReferences runs. That method resolves each part's schema reference and then turns every
 * SchemaFragment of the resolved component into a MessageFragment parented to this message. The
 * runtime side is reached through getRuntimeProvider only after deployment, and the nested
 * AnyMessage supplies one shared message whose single payload part refers to the XML Schema
 * element "any".
 */
package org.mibetix.specification.eoa.component.message;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.RootComponent;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.component.types.SchemaComponent;
import org.mibetix.specification.eoa.component.types.SchemaFragment;

/**
 * Represents an Interface Message Definition.
 */
public class InterfaceMessage extends RootComponent implements RootComponent.RuntimeProvidable {

    /**
     * Set only after every part has been resolved and every fragment registered without error, so
     * a failed run leaves it false and a later call starts over.
     */
    boolean referencesEstablished;
    private ElementPolicy elementPolicy;
    /**
     * Keyed by part name; the constructor takes it as given, so each key is expected to match the
     * part's own name.
     */
    private Map<String,MessagePart> messageParts;
    //Map of "part-independent" message fragments extracted from message parts.
    private Map<QName,MessageFragment> messageFragments;

        
    /**
     * A null elementPolicy is accepted, as AnyMessage shows; a null name or a null parts map is
     * rejected. The fragment identifier uses the "message" type and the name's local part.
     */
    public InterfaceMessage(ComponentName name, ElementPolicy elementPolicy, Map<String,MessagePart> messageParts) {

        if (name == null) throw new IllegalArgumentException("name null");
        this.name = name;
        fragmentIdentifier = new FragmentIdentifier(name.getNamespaceURI(),
            FragmentIdentifier.Scheme.EOA,
            "message",
            name.getLocalPart()
        );

        if (messageParts == null) throw new IllegalArgumentException("messageParts null");

        // Collections.unmodifiableMap returns a read-only view rather than a copy, so later
        // changes the caller makes through its own reference to the map still show here.
        this.messageParts = Collections.unmodifiableMap(messageParts);
        this.elementPolicy = elementPolicy;

        // Each part gets its parent here, which its getRootComponent and getFragmentIdentifier
        // rely on later.
        for(MessagePart messagePart: messageParts.values()) {
            messagePart.setParent(this);
        }
    }


    public final ComponentType getComponentType() {
        return ComponentType.MESSAGE;
    }

    /**
     * A missing provider and an undeployed provider both throw, so callers need to check
     * deployment before asking. The cast to Message means any other runtime type set here fails
     * with ClassCastException.
     */
    public RootComponentRT getRuntimeProvider() {
        if (runtimeProvider == null || !runtimeProvider.isDeployed()) {
            throw new IllegalStateException("Provider definition not yet deployed.");
        }
        return (Message)runtimeProvider;
    }


    /**
     * A WSDL 2.0 style message has zero or one parts. If defined, the schemaComponentType of the part MUST be Element.
     */
    public boolean isWSDL20Style() {

        // With one part, only an ELEMENT_DECLARATION type qualifies; any other type gives false,
        // and so does any message with two or more parts.
        if (messageParts.size() == 0) return true;
        if (messageParts.size() == 1) {
            SchemaComponent.Type partType = messageParts.values().iterator().next().getSchemaComponentType();
            if (partType == SchemaComponent.Type.ELEMENT_DECLARATION) return true;
        }

        return false;
    }

    public final MessagePart getPart(String partName) {
        return messageParts.get(partName);
    }

    public final Collection<MessagePart> getParts() {
        return messageParts.values();
    }

    /**
     * Returns null before establishReferences has run, and also for a name that is not registered.
     */
    public final MessageFragment getFragment(QName fragmentName) {
        if (messageFragments != null) {
            return messageFragments.get(fragmentName);
        } else {
            return null;
        }
    }

    public final Collection<MessageFragment> getFragments() {
        if (messageFragments != null) {
            return messageFragments.values();
        } else {
            return Collections.emptySet();
        }
    }

    public final ElementPolicy getElementPolicy() {
        return elementPolicy;
    }

    /**
     * Performs no validation.
     */
    @Override
    protected final void validate() throws DeploymentException {

    }

    /**
     * Synchronized and guarded by the flag, so concurrent or repeated calls build the fragment map
     * once. The map is replaced at the start of each unfinished run, so entries left by a run that
     * threw are discarded.
     */
    @Override
    protected synchronized void establishReferences() throws DeploymentException {

        if (referencesEstablished) return;

        messageFragments = new HashMap<QName,MessageFragment>();

        for (MessagePart part:messageParts.values()) {

            // The part has to be resolved before getSchemaComponent is read, since that field
            // stays null until establishReference assigns it.
            part.establishReference();
            SchemaComponent schemaComponent = part.getSchemaComponent();

            //Extract document embedded properties from abstract message part. Use these extracted properties
            //to create a new "part-independent" abstract definition called a message fragment.
            for (Iterator<SchemaFragment> itr = schemaComponent.getFragments().iterator();itr.hasNext();) {

                SchemaFragment fragment = itr.next();
                QName propertyName = fragment.getSchemaPropertyQName();

                // Names must be unique across all parts. For example, if parts "a" and "b" both
                // expose the property {urn:x}id, the fragment from "b" hits this check and
                // deployment fails.
                if (messageFragments.containsKey(propertyName)) {
                    throw new DeploymentException(
                        "Error establishing reference on abstract message part'"
                        + part.getName()
                        + "'. A message fragment used to extract embedded SchemaProperty instance "
                        + propertyName
                        + " is already defined on abstract message '"
                        + name
                        + "'. Message fragment name, i.e. qualified name of embedded property,"
                        + " MUST be unique within context of message."
                    );
                }

                //Create message fragment.
                MessageFragment mf = new MessageFragment(propertyName, part.getName(), fragment);
                mf.setParent(this);
                messageFragments.put(propertyName, mf);
            }
        }

        // Reached only after every part finishes without an exception.
        referencesEstablished = true;

    }


    /**
     * A built-in message with no element policy and one part named MessagePart.PAYLOAD, which
     * refers to the element "any" in the XML Schema namespace.
     */
    public static final class AnyMessage extends InterfaceMessage {

        public static final ComponentName NAME = new ComponentName(
            "http://mibetix.org/specification/eoa/component",
            "AnyMessage"
        );

        private static AnyMessage singleton = null;

        private AnyMessage(ComponentName name, ElementPolicy elementPolicy, Map<String,MessagePart> messageParts) {
            super(name, elementPolicy, messageParts);
        }

        /**
         * Lazily creates the single instance. The method is synchronized, so concurrent first
         * calls cannot build two instances.
         */
        public static final synchronized AnyMessage getInstance() {

            if (singleton == null) {
                Map<String,MessagePart> messageParts = new HashMap<String,MessagePart>();
                messageParts.put(
                    MessagePart.PAYLOAD,
                    new MessagePart(
                        MessagePart.PAYLOAD,
                        "http://www.w3.org/2001/XMLSchema",
                        SchemaComponent.Type.ELEMENT_DECLARATION,
                        "any")
                );
                singleton = new AnyMessage(NAME, null, messageParts);
            }
            return singleton;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("name: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(getName());
        sb.append(System.getProperty("line.separator"));
        sb.append("parts: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(messageParts);
        sb.append(System.getProperty("line.separator"));
        sb.append("messageFragments: ");
        sb.append(System.getProperty("line.separator"));
        sb.append(messageFragments);
        return sb.toString();
    }

    /**
     * Combines the name, the parts and the fragments, each counting 0 when null. Because
     * messageFragments is null until establishReferences runs, the result differs before and after
     * that call.
     */
    public final int hashCode() {
        return (hashCode(getName())
            + hashCode(messageParts)
            + hashCode(messageFragments));
    }

    /**
     * Compares the name, parts and fragments with null-safe equality. elementPolicy and the
     * runtime provider take no part in the comparison, which keeps it consistent with hashCode.
     */
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof InterfaceMessage)) return false;
        if ((getName() != ((InterfaceMessage)obj).getName())
            && (getName() == null || !getName().equals(((InterfaceMessage)obj).getName()))
            || (messageParts != ((InterfaceMessage)obj).messageParts)
            && (messageParts == null || !messageParts.equals(((InterfaceMessage)obj).messageParts))
            || (messageFragments != ((InterfaceMessage)obj).messageFragments)
            && (messageFragments == null || !messageFragments.equals(((InterfaceMessage)obj).messageFragments))) {
            return false;
        }
        return true;
    }

    private int hashCode( Object object ) {
        return ( null == object ) ? 0: object.hashCode();
    }

}
