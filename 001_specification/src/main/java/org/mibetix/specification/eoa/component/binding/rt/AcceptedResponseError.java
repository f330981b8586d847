package org.mibetix.specification.eoa.component.binding.rt;

import java.util.List;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.message.rt.Content;

/**
 * <p>
 * Binding fault carrying an error reported as an accepted response, along with its fault detail.
 * </p>
 */
public final class AcceptedResponseError extends BindingFaultRT {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Optional application specific fault detail info.
	 */
	private List<Content> detail;

	/**
	 * <p>
	 * Creates the fault with a name, a reason and the fault detail.
	 * </p>
	 * 
	 * @param faultName
	 *            The fault name.
	 * @param faultReason
	 *            The reason the fault was thrown.
	 * @param detail
	 *            The fault detail.
	 */
	public AcceptedResponseError(QName faultName, String faultReason, List<Content>detail) {
		// The name-and-reason constructor runs first, so a null name or a null or empty reason
		// throws before the detail is stored.
		super(faultName, faultReason);
		// Stored as passed; a null detail is not rejected, and getDetail then returns null.
		this.detail = detail;
	}

	// interface (public) methods

	public void appendFaultDetail(Content faultEnvelope) {
		throw new UnsupportedOperationException();
	}
	@Override
	public String getAction() {
		throw new UnsupportedOperationException();
	}
	public List<Content> getDetail() {
		return detail;
	}
	
}
