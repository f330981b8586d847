/*
 * Base class for message factories whose getType always reports MESSAGE; subclasses must build a
 * default Message from an InterfaceMessage and, through ProviderReader, read Message providers.
 */
package org.mibetix.specification.eoa.ext.message;

import org.mibetix.specification.eoa.component.message.InterfaceMessage;
import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.component.rt.ProviderReader;
import org.mibetix.specification.eoa.ext.ExtensionFactory;

public abstract class MessageFactory extends ExtensionFactory implements ProviderReader<Message> {

    public final ExtensionFactory.Type getType() {
        return ExtensionFactory.Type.MESSAGE;
    }

    public abstract Message createDefaultMessage(InterfaceMessage interfaceMessage);

    public static interface Provider extends ExtensionFactory.Provider {
    }
}
