/*
 * Stand-in for a policy plug-in's expression: a WS-Policy 1.5 policy on Xerces' DOM. Its
 * alternatives follow the normalization rules of WS-Policy: wsp:All and wsp:Policy combine the
 * alternatives of their children, wsp:ExactlyOne offers each of them, and an optional assertion
 * offers an alternative with it and one without.
 */
package stubs.policy;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.mibetix.specification.eoa.component.policy.rt.PolicyAlternative;
import org.mibetix.specification.eoa.component.policy.rt.PolicyAssertion;
import org.mibetix.specification.eoa.component.policy.rt.PolicyExpression;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WSPolicyExpression extends ElementNSImpl implements PolicyExpression {

    private static final long serialVersionUID = 1L;

    public static final String NAMESPACE = "http://www.w3.org/ns/ws-policy";
    public static final String WSU_NAMESPACE =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    private transient List<PolicyAlternative> alternatives;

    WSPolicyExpression(CoreDocumentImpl ownerDocument) {
        super(ownerDocument, NAMESPACE, "wsp:Policy");
    }

    /**
     * A copy of the policy element in a document of its own, whose assertions are policy
     * assertions.
     */
    public static WSPolicyExpression read(Element policy) {
        WSPolicyExpression answer = new WSPolicyExpression(new DocumentImpl());
        answer.getOwnerDocument().appendChild(answer);
        copyInto(answer, policy);
        return answer;
    }

    private static void copyInto(Element target, Element source) {
        NamedNodeMap attributes = source.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            target.setAttributeNodeNS((Attr)target.getOwnerDocument().importNode(attributes.item(i), true));
        }
        for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
            target.appendChild(n instanceof Element ? copy(target.getOwnerDocument(), (Element)n)
                : target.getOwnerDocument().importNode(n, true));
        }
    }

    private static Element copy(org.w3c.dom.Document document, Element source) {
        if (isOperator(source)) {
            Element operator = document.createElementNS(NAMESPACE, source.getNodeName());
            copyInto(operator, source);
            return operator;
        }
        if (source instanceof PolicyAssertion || !NAMESPACE.equals(source.getNamespaceURI())) {
            WSPolicyAssertion assertion = new WSPolicyAssertion((CoreDocumentImpl)document,
                source.getNamespaceURI(), source.getNodeName());
            NamedNodeMap attributes = source.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                assertion.setAttributeNodeNS((Attr)document.importNode(attributes.item(i), true));
            }
            for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
                assertion.appendChild(document.importNode(n, true));
            }
            if (source instanceof PolicyAssertion) {
                assertion.setIsSupported(((PolicyAssertion)source).isSupported());
            }
            return assertion;
        }
        return (Element)document.importNode(source, true);
    }

    private static boolean isOperator(Element element) {
        return NAMESPACE.equals(element.getNamespaceURI()) && (element.getLocalName().equals("Policy")
            || element.getLocalName().equals("All") || element.getLocalName().equals("ExactlyOne"));
    }

    public String getType() {
        return NAMESPACE;
    }

    public String getExpressionID() {
        if (hasAttributeNS(WSU_NAMESPACE, "Id")) return getAttributeNS(WSU_NAMESPACE, "Id");
        return hasAttribute("Name") ? getAttribute("Name") : null;
    }

    public synchronized Collection<PolicyAlternative> getAlternatives() {
        if (alternatives == null) {
            alternatives = alternatives(this);
        }
        return alternatives;
    }

    private static List<PolicyAlternative> alternatives(Element element) {
        List<PolicyAlternative> answer = new ArrayList<PolicyAlternative>();
        if (element instanceof WSPolicyAssertion) {
            WSPolicyAlternative with = new WSPolicyAlternative();
            with.add((WSPolicyAssertion)element);
            answer.add(with);
            if (((WSPolicyAssertion)element).isOptional()) {
                answer.add(new WSPolicyAlternative());
            }
            return answer;
        }
        boolean exactlyOne = element.getLocalName().equals("ExactlyOne");
        if (!exactlyOne) {
            answer.add(new WSPolicyAlternative());
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof WSPolicyAssertion) && !(n instanceof Element && isOperator((Element)n))) continue;
            List<PolicyAlternative> children = alternatives((Element)n);
            if (exactlyOne) {
                answer.addAll(children);
            } else {
                answer = combine(answer, children);
            }
        }
        return answer;
    }

    /**
     * Each alternative of the first list joined with each of the second.
     */
    private static List<PolicyAlternative> combine(Collection<PolicyAlternative> first,
            Collection<PolicyAlternative> second) {
        List<PolicyAlternative> answer = new ArrayList<PolicyAlternative>();
        for (PolicyAlternative a : first) {
            for (PolicyAlternative b : second) {
                WSPolicyAlternative joined = new WSPolicyAlternative();
                joined.addAll(a);
                joined.addAll(b);
                answer.add(joined);
            }
        }
        return answer;
    }

    /**
     * Supported when one of its alternatives is.
     */
    public boolean isSupported() {
        for (PolicyAlternative alternative : getAlternatives()) {
            if (alternative.isSupported()) return true;
        }
        return false;
    }

    public PolicyExpression normalizeExpression() {
        return normalForm(getAlternatives());
    }

    /**
     * The expression in normal form: one wsp:All of copied assertions per alternative, within one
     * wsp:ExactlyOne.
     */
    private static WSPolicyExpression normalForm(Collection<PolicyAlternative> alternatives) {
        WSPolicyExpression answer = new WSPolicyExpression(new DocumentImpl());
        answer.getOwnerDocument().appendChild(answer);
        Element exactlyOne = answer.getOwnerDocument().createElementNS(NAMESPACE, "wsp:ExactlyOne");
        answer.appendChild(exactlyOne);
        for (PolicyAlternative alternative : alternatives) {
            Element all = answer.getOwnerDocument().createElementNS(NAMESPACE, "wsp:All");
            exactlyOne.appendChild(all);
            for (PolicyAssertion assertion : alternative) {
                all.appendChild(copy(answer.getOwnerDocument(), assertion));
            }
        }
        return answer;
    }

    /**
     * Alternatives that combine one of each expression.
     */
    public PolicyExpression mergeExpression(PolicyExpression target) {
        return normalForm(combine(getAlternatives(), target.getAlternatives()));
    }

    /**
     * Alternatives that combine one of each expression whose assertions are of the same types.
     */
    public PolicyExpression intersectExpression(PolicyExpression target) {
        List<PolicyAlternative> answer = new ArrayList<PolicyAlternative>();
        for (PolicyAlternative a : getAlternatives()) {
            for (PolicyAlternative b : target.getAlternatives()) {
                if (types(a).equals(types(b))) {
                    WSPolicyAlternative joined = new WSPolicyAlternative();
                    joined.addAll(a);
                    joined.addAll(b);
                    answer.add(joined);
                }
            }
        }
        return normalForm(answer);
    }

    private static Set<javax.xml.namespace.QName> types(PolicyAlternative alternative) {
        Set<javax.xml.namespace.QName> answer = new java.util.HashSet<javax.xml.namespace.QName>();
        for (PolicyAssertion assertion : alternative) {
            answer.add(assertion.getType());
        }
        return answer;
    }

    /**
     * The alternatives with the assertions of the vocabularies only, or null when no such
     * assertion remains.
     */
    public PolicyExpression filterExpression(Set<String> validVocabulary) {
        List<PolicyAlternative> answer = new ArrayList<PolicyAlternative>();
        boolean any = false;
        for (PolicyAlternative alternative : getAlternatives()) {
            WSPolicyAlternative filtered = new WSPolicyAlternative();
            for (PolicyAssertion assertion : alternative) {
                if (validVocabulary.contains(assertion.getType().getNamespaceURI())) {
                    filtered.add(assertion);
                    any = true;
                }
            }
            answer.add(filtered);
        }
        return any ? normalForm(answer) : null;
    }

    public PolicyExpression copy() {
        return read(this);
    }

    @Override
    public String toString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(this), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
