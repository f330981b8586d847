/*
 * A DOM Document that is also a root extension, exposing its target namespace, a way to add
 * namespaces, and a set of grammar documents.
 */
package org.mibetix.specification.eoa.ext.idl;

import java.util.Set;

import org.mibetix.specification.eoa.ext.RootExtension;
import org.w3c.dom.Document;

public interface IDLDocument extends RootExtension, Document {

    public String getTargetNamespace();

    public String addNamespace(String URI);

    public Set<Document> getGrammarDocuments();


    interface Provider extends RootExtension.Provider {
    }

}
