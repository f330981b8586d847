/*
 * Groups the effective policies attached to one action at the service, endpoint, operation and
 * message levels, any of which may be null, together with a private flag. Callers test isEmpty to
 * see whether any level carries a policy, and use filter to keep only supported vocabularies.
 */
package org.mibetix.specification.eoa.component.policy.rt;

import java.util.Set;

public final class ActionPolicy 
{

	private boolean isPrivate;
	
	private ServicePolicy servicePolicy;
	private EndpointPolicy endpointPolicy;
	private OperationPolicy operationPolicy;
	private MessagePolicy messagePolicy;
	
	/**
	 * @param isPrivate 
	 * @param servicePolicy null if no service attachments
	 * @param endpointPolicy null if no endpoint attachments
	 * @param operationPolicy null if no operation attachments
	 * @param messagePolicy null if no message attachments
	 */
	public ActionPolicy(final boolean isPrivate,
			final ServicePolicy servicePolicy, 
			final EndpointPolicy endpointPolicy,
			final OperationPolicy operationPolicy, 
			final MessagePolicy messagePolicy)
	{
		super();
		this.isPrivate = isPrivate;
		this.servicePolicy = servicePolicy;
		this.endpointPolicy = endpointPolicy;
		this.operationPolicy = operationPolicy;
		this.messagePolicy = messagePolicy;
	}

	public boolean isPrivate() 
	{
		return isPrivate;
	}
	
	/**
	 * True only when all four levels are null; the order of the checks does not change the result.
	 */
	public boolean isEmpty()
	{
		if(messagePolicy != null)
		{
			return false;
		}
		if(operationPolicy != null)
		{
			return false;
		}
		if(endpointPolicy != null)
		{
			return false;
		}
		if(servicePolicy != null)
		{
			return false;
		}
		return true;
	}

	public ServicePolicy getServicePolicy() 
	{
		return servicePolicy;
	}
	
	public EndpointPolicy getEndpointPolicy() 
	{
		return endpointPolicy;
	}
	
	public OperationPolicy getOperationPolicy() 
	{
		return operationPolicy;
	}
	
	public MessagePolicy getMessagePolicy() 
	{
		return messagePolicy;
	}
	
	/**
	 * Filters each non-null level on its own and returns a new ActionPolicy, leaving this one
	 * unchanged. A level whose filter keeps nothing becomes null, so the result can be empty even
	 * when this one is not. With a null set, each level's filter returns itself, so the copy
	 * shares the same policy objects. The casts hold because each subclass's filter returns its
	 * own type or null.
	 */
	public ActionPolicy filter(final Set<String> policyVocabularyNamespaces)
	{
		EffectivePolicy mp = (messagePolicy == null ? null : messagePolicy.filter(policyVocabularyNamespaces));
		EffectivePolicy op = (operationPolicy == null ? null : operationPolicy.filter(policyVocabularyNamespaces));
		EffectivePolicy ep = (endpointPolicy == null ? null : endpointPolicy.filter(policyVocabularyNamespaces));
		EffectivePolicy sp = (servicePolicy == null ? null : servicePolicy.filter(policyVocabularyNamespaces));
		return new ActionPolicy(isPrivate, 
				(ServicePolicy)sp, 
				(EndpointPolicy)ep, 
				(OperationPolicy)op, 
				(MessagePolicy)mp);
	}
}
