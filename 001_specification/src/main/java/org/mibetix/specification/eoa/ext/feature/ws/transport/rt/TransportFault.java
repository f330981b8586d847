/*
 * A binding-level fault for transport failures that always reports one fixed action URI. Callers
 * choose the fault name from the two constants to mark the error as recoverable (TRANSPORT_ERROR)
 * or unrecoverable (PROTOCOL_ERROR), and both names share a single transport namespace.
 */
package org.mibetix.specification.eoa.ext.feature.ws.transport.rt;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.binding.rt.BindingFaultRT;
import org.mibetix.specification.eoa.component.message.rt.Content;

public class TransportFault extends BindingFaultRT {

    private final static long serialVersionUID = 1L;

    public static final String ACTION = "http://mibetix.org/specification/eoa/ext/transport/fault";

    public static final QName TRANSPORT_ERROR =
        new QName("http://mibetix.org/specification/eoa/ext/transport", "RecoverableError");

    public static final QName PROTOCOL_ERROR =
        new QName("http://mibetix.org/specification/eoa/ext/transport", "UnrecoverableError");

    public TransportFault(QName faultName, String faultReason) {
        super(faultName, faultReason);
    }

    public TransportFault(QName faultName, String faultReason, Throwable th) {
        super(faultName, faultReason);
    }

    /**
     * Final, so no subclass can report a different action.
     */
    public final String getAction() {
        return ACTION;
    }

    public void appendFaultDetail(Content faultEnvelope) {
    }

}
