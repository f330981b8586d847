package org.mibetix.specification.eoa.component.binding.rt;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.message.rt.Content;

/**
 * <p>
 * Base class for binding runtime faults. A fault has a reason and optionally a fault name.
 * </p>
 */
public abstract class BindingFaultRT extends RuntimeException {

    private static final long serialVersionUID = 1L;

    // class constants

    /**
     * Fault name identifying a sender error.
     */
    public static final QName SENDER_ERROR = 
        new QName("http://mibetix.org/specification/eoa", "SenderError");

    /**
     * Fault name identifying a receiver error.
     */
    public static final QName RECEIVER_ERROR = 
        new QName("http://mibetix.org/specification/eoa", "ReceiverError");

    // member variables

    /**
     * The fault name.
     */
    protected QName faultName;

    // constructors

    /**
     * <p>
     * The <code>BindingFaultRT</code> constructor method sets just the fault reason.
     * </p>
     *
     * @param faultReason The reason the fault was thrown.
     */
    public BindingFaultRT(String faultReason) {
        // super must come first, so the reason is checked only after it has become the message; an
        // empty reason is rejected as well as null.
        super(faultReason);
        if (faultReason == null || faultReason.equals("")) {
            throw new IllegalArgumentException("faultReason null");
        }
    }

    /**
     * <p>
     * The <code>BindingFaultRT</code> constructor method sets the fault reason and its cause.
     * </p>
     *
     * @param faultReason The reason the fault was thrown.
     * @param th The cause of the fault.
     */
    public BindingFaultRT(String faultReason, Throwable th) {
        // Same checks as the reason-only constructor; the cause is kept by the superclass.
        // faultName stays null here too.
        super(faultReason, th);
        if (faultReason == null || faultReason.equals("")) {
            throw new IllegalArgumentException("faultReason null");
        }
    }

    /**
     * <p>
     * The <code>BindingFaultRT</code> constructor method sets the fault name and the fault reason.
     * </p>
     *
     * @param faultName The fault name.
     * @param faultReason The reason the fault was thrown.
     */
    public BindingFaultRT(QName faultName, String faultReason) {
        super(faultReason);
        // Only this constructor requires a name; the two reason-only constructors leave faultName
        // null.
        if (faultName == null) {
            throw new IllegalArgumentException("faultName");
        }
        if (faultReason == null || faultReason.equals("")) {
            throw new IllegalArgumentException("faultReason");
        }
        this.faultName = faultName;
    }

    // interface (public) methods

    /**
     * <p>
     * Shows what fault that was thrown on this <code>BindingFaultRT</code>.
     * </p>
     *
     * @return The QName of this fault.
     */
    public QName getFaultName() {
        // Null when the fault was built without a name.
        return faultName;
    }

    /**
     * <p>
     * This provides the reason the fault happened on this <code>BindingFaultRT</code>.
     * </p>
     *
     * @return The reason the fault was thrown.
     */
    public String getFaultReason() {
        // The reason is held only as the exception message, so a constructed fault always returns
        // a non-empty reason.
        return getMessage();
    }

    /**
     * <p>
     * Returns the action associated with this fault.
     * </p>
     *
     * @return The action associated with this fault.
     */
    public abstract String getAction();

    /**
     * <p>
     * Appends the detail of this fault to the given fault envelope.
     * </p>
     *
     * @param faultEnvelope The content the fault detail is appended to.
     */
    public abstract void appendFaultDetail(Content faultEnvelope);

}
