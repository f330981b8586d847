/*
 * Describes one interface operation: its qualified name, message exchange pattern, style strings,
 * safety flag, optional input and output message references, fault references keyed by name, and
 * an optional element policy. The owning interface calls setParent, which passes the back-link
 * down to each child reference. validate and establishReference then cascade to those children,
 * and each child's fragment identifier extends this operation's own. clone copies the child
 * references and element policy into a detached operation that needs setParent again before use.
 */
package org.mibetix.specification.eoa.component.intrface;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.NestedComponent;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;

/**
 * Equality and hashing cover name, pattern, styles, safety flag, both message references and the
 * fault map, but not the element policy or the parent.
 */
public final class InterfaceOperation
    extends NestedComponent<Interface, Interface>
    implements Cloneable
{
    /**
     * Name, pattern, styles and the fault map are required, though an empty map passes; either
     * message reference may be null. The set and map are stored as given, so later changes by the
     * caller show through this operation.
     */
    public InterfaceOperation(QName operationName,
                              MEP mep,
                              Set<String> styles,
                              boolean isSafe,
                              InterfaceMessageReference inputMessageReference,
                              InterfaceMessageReference outputMessageReference,
                              Map<QName, InterfaceFaultReference> faultReferences,
                              ElementPolicy elementPolicy)
    {
        super();

        if (operationName == null) throw new IllegalArgumentException("operationName null");
        this.name = operationName;
        if (mep == null) throw new IllegalArgumentException("mep null");
        this.mep = mep;
        if (styles == null) throw new IllegalArgumentException("styles null");
        this.styles        = styles;
        this.isSafe        = isSafe;
        this.inputMessageReference  = inputMessageReference;
        this.outputMessageReference = outputMessageReference;
        if (faultReferences == null) throw new IllegalArgumentException("faultReferences null");
        this.faultReferences = faultReferences;
        if(elementPolicy != null){this.elementPolicy = elementPolicy;}
    }

    private QName name;
    private MEP mep;
    private Set<String> styles;
    private boolean isSafe;
    private InterfaceMessageReference inputMessageReference;
    private InterfaceMessageReference outputMessageReference;
    private Map<QName, InterfaceFaultReference> faultReferences;
    private ElementPolicy  elementPolicy;

    public static enum MEP
    {
        IN_ONLY,
        ROBUST_IN_ONLY,
        IN_OUT
    }

    /**
     * Values of the map that InterfaceMessageReference.getApplicableStyles returns; each reports
     * its style IRI.
     */
    public static interface Style
    {
        String getStyleIRI();
    }

    public final QName getName() { return this.name; }
    public final MEP getMessageExchangePattern() { return this.mep; }
    public Set<String> getStyles() { return this.styles; }
    public boolean isSafe() { return this.isSafe; }
   
   
    /**
     * The getters cast to the subclass types, so holding a reference of the other subclass in a
     * slot, such as a ResponseMessageReference as input, makes the call throw ClassCastException.
     */
    public final RequestMessageReference getInputMessageReference() { return (RequestMessageReference)this.inputMessageReference; }
    public final ResponseMessageReference getOutputMessageReference() { return (ResponseMessageReference)this.outputMessageReference; }

    /**
     * Returns null when no fault reference is stored under the given name.
     */
    public final InterfaceFaultReference getFaultReference(QName faultName)
    {
        if (this.faultReferences != null) {
            return this.faultReferences.get(faultName);
        }
        return null;
    }

    /**
     * A read-only view backed by the map, so later changes to the map are visible through it.
     */
    public final Collection<InterfaceFaultReference> getFaultReferences()
    {
        if (this.faultReferences != null) {
            return Collections.unmodifiableCollection(this.faultReferences.values());
        }
        return Collections.<InterfaceFaultReference>emptyList();
    }

    public final ElementPolicy getElementPolicy() { return this.elementPolicy; }

    /**
     * Cascades validation to each child reference; a DeploymentException from any child stops the
     * loop and propagates.
     */
    final void validate()
        throws DeploymentException
    {
        if (this.inputMessageReference != null) this.inputMessageReference.validate();
        if (this.outputMessageReference != null) this.outputMessageReference.validate();
        if (this.faultReferences != null) {
            for (InterfaceFaultReference faultReference : this.faultReferences.values()) {
                faultReference.validate();
            }
        }
    }

    /**
     * Built once and cached. The pointer joins the root component's local name with an xmlns
     * binding of prefix ns to the operation's namespace; for a root named {urn:r}Calc and an
     * operation {urn:a}add the pointer is "Calc/xmlns(ns=urn:a)ns:add" and the identifier's
     * namespace is urn:r.
     */
    public final FragmentIdentifier getFragmentIdentifier()
    {
        if (this.fragmentIdentifier == null) {
            QName rootName = getRootComponent().getName();
            StringBuffer pointerPart = new StringBuffer();
            pointerPart.append(rootName.getLocalPart());
            pointerPart.append("/");
            pointerPart.append("xmlns(ns=");
            pointerPart.append(this.name.getNamespaceURI());
            pointerPart.append(")");
            pointerPart.append("ns:" + this.name.getLocalPart());
            this.fragmentIdentifier =
                new FragmentIdentifier(rootName.getNamespaceURI(),
                                       FragmentIdentifier.Scheme.EOA,
                                       "interfaceOperation",
                                       pointerPart.toString());
        }
        return this.fragmentIdentifier;
    }

    /**
     * Must run before the children resolve references or build fragment identifiers, since both
     * read their parent.
     */
    void setParent(Interface parent) {
        this.parent = parent;

        if (this.inputMessageReference != null) {
            this.inputMessageReference.setParent(this);
        }

        if (this.outputMessageReference != null) {
            this.outputMessageReference.setParent(this);
        }

        if (this.faultReferences != null) {
            for (InterfaceFaultReference faultReference : this.faultReferences.values()) {
                faultReference.setParent(this);
            }
        }
    }

    /**
     * Only the input and output references are resolved here; fault references are not touched.
     */
    final void establishReference()
        throws DeploymentException
    {
        if (this.inputMessageReference != null) {
            this.inputMessageReference.establishReference();
        }
        if (this.outputMessageReference != null) {
            this.outputMessageReference.establishReference();
        }
    }

    /**
     * A non-empty fault map is replaced by a new HashMap of cloned references, while an empty map
     * stays shared with the original, as does the styles set. The message references and element
     * policy are cloned too. Both this copy and its message-reference clones come back with null
     * parents, so setParent must be called on the copy to relink the tree.
     */
    public Object clone() throws CloneNotSupportedException {
        InterfaceOperation io = (InterfaceOperation)super.clone();

        if(this.faultReferences.size() > 0){
            io.faultReferences = new HashMap<QName,InterfaceFaultReference>();
            InterfaceFaultReference clone = null;

            for(InterfaceFaultReference faultReference : this.faultReferences.values()){
                clone = (InterfaceFaultReference)faultReference.clone() ;
                // Keys are rebuilt from getFault().getName() rather than taken from the original
                // map, so each fault reference needs its fault set when cloned.
                io.faultReferences.put(faultReference.getFault().getName(),clone);
            }
        }
        InterfaceMessageReference clone = null ;

        if(this.inputMessageReference != null){
            clone = (InterfaceMessageReference)this.inputMessageReference.clone();
            io.inputMessageReference = clone;
        }
        if(this.outputMessageReference != null){
            clone = (InterfaceMessageReference)this.outputMessageReference.clone();
            io.outputMessageReference = clone;
        }
        if(this.elementPolicy != null){
            io.elementPolicy = (ElementPolicy)this.elementPolicy.clone();
        }
        io.parent = null;
        return(io) ;
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("name: ");                     sb.append(System.getProperty("line.separator"));  sb.append(this.name);                   sb.append(System.getProperty("line.separator"));
        sb.append("mep: ");                      sb.append(System.getProperty("line.separator"));  sb.append(this.mep);                    sb.append(System.getProperty("line.separator"));
        sb.append("styles: ");                   sb.append(System.getProperty("line.separator"));  sb.append(this.styles);                 sb.append(System.getProperty("line.separator"));
        sb.append("isSafe: ");                   sb.append(System.getProperty("line.separator"));  sb.append(this.isSafe);                 sb.append(System.getProperty("line.separator"));
        sb.append("inputMessageReference: ");    sb.append(System.getProperty("line.separator"));  sb.append(this.inputMessageReference);  sb.append(System.getProperty("line.separator"));
        sb.append("outputMessageReference: ");   sb.append(System.getProperty("line.separator"));  sb.append(this.outputMessageReference); sb.append(System.getProperty("line.separator"));
        sb.append("faultReferences: ");          sb.append(System.getProperty("line.separator"));  sb.append(this.faultReferences);
        return(sb.toString());
    }

    /**
     * Adds the hash codes of the fields equals compares, treating null as 0; isSafe is boxed to
     * Boolean for this.
     */
    public final int hashCode()
    {
        return(hashCode(this.name)+
               hashCode(this.mep)+
               hashCode(this.styles)+
               hashCode(this.isSafe)+
               hashCode(this.inputMessageReference)+
               hashCode(this.outputMessageReference)+
               hashCode(this.faultReferences));
    }

    /**
     * Each field matches by identity first, then by equals; message references compare through
     * InterfaceMessageReference.equals, so their resolved messages play no part.
     */
    public final boolean equals(Object obj)
    {
        if(obj == this){return(true);}
        if(!(obj instanceof InterfaceOperation))return(false);

        if((this.name != ((InterfaceOperation)obj).name) && ((this.name == null) || !(this.name.equals(((InterfaceOperation)obj).name)))) return(false);
        if((this.mep != ((InterfaceOperation)obj).mep) && ((this.mep == null) || !(this.mep.equals(((InterfaceOperation)obj).mep)))) return(false);
        if((this.styles != ((InterfaceOperation)obj).styles) && ((this.styles == null) || !(this.styles.equals(((InterfaceOperation)obj).styles)))) return(false);
        if((this.isSafe != ((InterfaceOperation)obj).isSafe)) return(false);
        if((this.inputMessageReference != ((InterfaceOperation)obj).inputMessageReference) && ((this.inputMessageReference == null) || !(this.inputMessageReference.equals(((InterfaceOperation)obj).inputMessageReference)))) return(false);
        if((this.outputMessageReference != ((InterfaceOperation)obj).outputMessageReference) && ((this.outputMessageReference == null) || !(this.outputMessageReference.equals(((InterfaceOperation)obj).outputMessageReference)))) return(false);
        if((this.faultReferences != ((InterfaceOperation)obj).faultReferences) && ((this.faultReferences == null) || !(this.faultReferences.equals(((InterfaceOperation)obj).faultReferences)))) return(false);
        return(true);
    }

    private int hashCode(Object object){
        return (object == null?0:object.hashCode());
    }
}
