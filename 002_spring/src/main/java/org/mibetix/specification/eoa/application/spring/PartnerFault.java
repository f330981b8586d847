package org.mibetix.specification.eoa.application.spring;

/**
 * Checked exception reporting that a request sent to a partner as a raw
 * payload failed or was answered with a fault.
 */
public class PartnerFault extends Exception {

    private static final long serialVersionUID = 1L;

    public PartnerFault() {
        super();
    }

    public PartnerFault(String message) {
        super(message);
    }

    public PartnerFault(Throwable t) {
        super(t);
    }

    public PartnerFault(String message, Throwable t) {
        super(message, t);
    }
}
