/*
 * Base class for factories that read an IDL source into an IDLDocument within a component context;
 * getType is final, so every subclass reports the IDL extension type. Two nested interfaces
 * describe collaborators: one reads a binding element found at a location in either document or
 * RPC style, and one writes a Binding into an IDLDocument.
 */
package org.mibetix.specification.eoa.ext.idl;

import javax.xml.transform.Source;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.ComponentReader;
import org.mibetix.specification.eoa.component.binding.Binding;
import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.w3c.dom.Element;

public abstract class IDLFactory extends ExtensionFactory implements ComponentReader {

    public final ExtensionFactory.Type getType() {
        return ExtensionFactory.Type.IDL;
    }

    public abstract IDLDocument readIDL(ComponentContext componentContext, Source source) throws IDLException;


    public static interface Provider extends ExtensionFactory.Provider {
    }

    public static interface BindingDefinitionReader {

        enum BindingStyle {

            DOCUMENT_STYLE,
            RPC_STYLE
        }

        /**
         * The style argument tells the reader whether the binding element uses document or RPC
         * style.
         */
        void readBinding(ComponentContext componentContext, String bindingLocation, Element bindingElement,
                BindingStyle bindingStyle) throws DeploymentException;

    }

    public static interface BindingWriter {

        void writeBinding(IDLDocument document, Binding binding) throws IDLException;

    }
}
