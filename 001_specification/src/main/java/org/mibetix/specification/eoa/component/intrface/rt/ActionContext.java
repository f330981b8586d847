/*
 * Holds the per-message state handed to a runtime action: a map of message modules keyed by class,
 * plus the message itself. The action, message ID and relates-to values are not stored here. They
 * are read from the WSAMessageModule in that map, so each of those accessors delegates to
 * MessageModules. Subclasses decide what the message is, either a received message or a fault's
 * message form.
 */
package org.mibetix.specification.eoa.component.intrface.rt;

import java.util.HashMap;

import org.mibetix.specification.eoa.component.message.rt.Message;
import org.mibetix.specification.eoa.ext.feature.ws.addressing.WSAMessageModule;
import org.mibetix.specification.eoa.ext.feature.ws.appdata.ApplicationDataModule;

public abstract class ActionContext {
	protected MessageModules messageModules;
	protected Message message;
	
	/**
	 * Leaves both fields null, so a subclass using this constructor must assign messageModules
	 * before getAction, getMessageID or getRelatesTo is called, or those calls throw
	 * NullPointerException.
	 */
	public ActionContext() {
		
	}
	
	public ActionContext(MessageModules messageModules, Message message) {
        if (messageModules == null) throw new IllegalArgumentException("messageModules null");
		this.messageModules = messageModules;
		this.message = message;
	}
	
	public final String getAction() {
		return messageModules.getAction();
	}
	
	public final String getMessageID() {
		return messageModules.getMessageID();
	}
	
	public final String getRelatesTo() {
		return messageModules.getRelatesTo();
	}
	
	/**
	 * Looks the module up by its exact class key and returns null when nothing is registered under
	 * that class.
	 */
	public final <T extends MessageModule> T getMessageModule(Class<T> type) {
		return type.cast(messageModules.get(type));
	}
	
	public final MessageModules getMessageModules() {
		return messageModules;
	}
	
	public final Message getMessage() {
		return message;
	}
	
    public static class MessageModules 
        extends HashMap<Class<?>, MessageModule> {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Every map starts with the given addressing module and an empty ApplicationDataModule, so
		 * the addressing getters below find a module unless it is later removed.
		 */
		public MessageModules(WSAMessageModule wsaMessageModule) {
            if (wsaMessageModule == null) throw new IllegalArgumentException("wsaMessageModule null");
        	put(WSAMessageModule.class, wsaMessageModule);
        	put(ApplicationDataModule.class, new ApplicationDataModule());
        }
		
		public <T extends MessageModule> T getModule(Class<T> type) {
			return type.cast(get(type));
		}
		
		public void putModule(MessageModule messageModule) {
            if (messageModule == null) throw new IllegalArgumentException("messageModule null");
			// Keyed by the runtime class, so an instance of a subclass is found only under its own
			// class, not under its superclass.
			put(messageModule.getClass(), messageModule);
		}
		
		public String getAction() {
			return getModule(WSAMessageModule.class).getAction();
		}
		
		public String getMessageID() {
			return getModule(WSAMessageModule.class).getMessageID();
		}
		
		public String getRelatesTo() {
			return getModule(WSAMessageModule.class).getRelatesTo();
		}

    }
}
