/*
 * Stand-in for a message plug-in's application data: content that travels in the application
 * data module of an action, with the role it is meant for.
 */
package stubs.message;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.mibetix.specification.eoa.ext.feature.ws.appdata.ApplicationData;

public class DOMApplicationData extends DOMContent implements ApplicationData {

    private static final long serialVersionUID = 1L;

    private String role;
    private boolean mustUnderstand;

    DOMApplicationData(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
        super(ownerDocument, namespaceURI, qualifiedName);
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setMustUnderstand(boolean mustUnderstand) {
        this.mustUnderstand = mustUnderstand;
    }

    public boolean mustUnderstand() {
        return mustUnderstand;
    }
}
