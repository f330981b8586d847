/*
 * Base class for policy factories, with getType fixed to POLICY. Subclasses read whole policy
 * documents from a Source, resolving entities through a supplied resolver, and read element
 * policies from a DOM source within a component context. The shared helper normalizeLocation
 * rewrites same-document policy references into a canonical fragment form and passes every other
 * location through unchanged.
 */
package org.mibetix.specification.eoa.ext.policy;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.mibetix.specification.eoa.DeploymentException;
import org.mibetix.specification.eoa.component.ComponentContext;
import org.mibetix.specification.eoa.component.ComponentReader;
import org.mibetix.specification.eoa.component.FragmentIdentifier;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.policy.rt.PolicyDocument;
import org.mibetix.specification.eoa.ext.ExtensionFactory;
import org.xml.sax.EntityResolver;

public abstract class PolicyFactory extends ExtensionFactory implements ComponentReader {

    public final ExtensionFactory.Type getType() {
        return ExtensionFactory.Type.POLICY;
    }

    public abstract PolicyDocument readPolicy(EntityResolver resolver, Source source) throws PolicyException;

    public abstract ElementPolicy readElementPolicy(ComponentContext componentContext, DOMSource source) throws DeploymentException;

    protected String normalizeLocation(String systemID, String location) throws PolicyException {
        // Only same-document references beginning with "#" are rewritten; any other location,
        // including an absolute URI, is returned as given, and a null location throws at this
        // call.
        if (location.startsWith("#")) {
            String fragment = null;
            FragmentIdentifier fragmentIdentifier = null;
            try {
                // Parsing with URI also decodes the fragment, so "#p%201" yields the fragment "p
                // 1".
                fragment = new URI(location).getFragment();
            } catch (URISyntaxException ue) {
                throw new PolicyException("Error attempting to resolve referenced policy at URI "
                        + "'" + location + "'. " + ue);
            }
            try {
                // A fragment that FragmentIdentifier already recognizes is kept as parsed;
                // anything else is treated as a bare policy name.
                fragmentIdentifier = FragmentIdentifier.valueOf(fragment);
            } catch (IllegalArgumentException ie) {
                if (systemID == null)
                    throw new PolicyException("Error attempting to resolve referenced policy at URI "
                            + "'" + location + "'. SystemID is null.");
                // A bare name such as "p1" is wrapped as an EOA-scheme "policy" identifier tied to
                // the document's system ID, which is why a null systemID is rejected just above.
                fragmentIdentifier = new FragmentIdentifier(systemID, FragmentIdentifier.Scheme.EOA, "policy", fragment);
            }
            try {
                // The three-argument URI constructor with null scheme and scheme-specific part
                // yields "#" followed by the quoted identifier, so the result is still a
                // same-document reference with illegal characters percent-encoded.
                return new URI(null, null, fragmentIdentifier.toString()).toString();
            } catch (URISyntaxException ue) {
                throw new PolicyException("Error normalizing policy reference URI. " + ue.getMessage());
            }
        }
        return location;
    }

    public static interface Provider extends ExtensionFactory.Provider {
    }
}
