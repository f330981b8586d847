/*
 * Stand-in for a policy plug-in's alternative: a set of assertions, supported when all of them
 * are.
 */
package stubs.policy;

import java.util.LinkedHashSet;

import org.mibetix.specification.eoa.component.policy.rt.PolicyAlternative;
import org.mibetix.specification.eoa.component.policy.rt.PolicyAssertion;

public class WSPolicyAlternative extends LinkedHashSet<PolicyAssertion> implements PolicyAlternative {

    private static final long serialVersionUID = 1L;

    public boolean isSupported() {
        for (PolicyAssertion assertion : this) {
            if (!assertion.isSupported()) return false;
        }
        return true;
    }
}
