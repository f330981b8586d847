package org.mibetix.specification.eoa.component.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mibetix.specification.eoa.application.spring.PartnerOperation;
import org.mibetix.specification.eoa.component.engine.rt.EndpointActionReference;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.policy.rt.EffectivePolicy;
import org.mibetix.specification.eoa.component.policy.rt.ElementPolicy;
import org.mibetix.specification.eoa.component.policy.rt.PolicyAlternative;
import org.mibetix.specification.eoa.component.policy.rt.PolicyAssertion;
import org.mibetix.specification.eoa.component.service.Endpoint;
import org.mibetix.specification.eoa.component.service.EndpointOperation;
import org.mibetix.specification.eoa.component.service.Service;
import org.mibetix.specification.eoa.ext.policy.PolicyException;

import stubs.audit.AuditFeatureFactory;
import stubs.host.ConsoleLog;
import stubs.host.EchoSystem;
import stubs.host.HostSystem;
import stubs.host.Start;

/**
 * Component policies read by the IDL reader, named policies read as providers, effective policies,
 * and feature modules that a private policy installs.
 */
class PolicyTest {

    static final String NS = "urn:test:policy";
    static final String WSP = " xmlns:wsp='http://www.w3.org/ns/ws-policy' xmlns:x='urn:test:x'"
        + " xmlns:audit='urn:stubs:audit'";

    @TempDir
    Path tmp;

    HostSystem system;

    @BeforeEach
    void boot() throws Exception {
        system = Start.boot(new File("sample"), new ConsoleLog(null, false));
    }

    private String logged() {
        return String.join("\n", system.getConsoleLog().getLines());
    }

    /**
     * The alternatives of the policy, each as its sorted assertion names joined by '+'.
     */
    private static Set<String> alternatives(EffectivePolicy policy) {
        Set<String> answer = new HashSet<String>();
        for (PolicyAlternative alternative : policy.getExpression().getAlternatives()) {
            Set<String> names = new TreeSet<String>();
            for (PolicyAssertion assertion : alternative) {
                names.add(assertion.getType().getLocalPart());
            }
            answer.add(String.join("+", names));
        }
        return answer;
    }

    @Test
    void effectivePoliciesMergeTheLayersAndNamedPolicies() throws Exception {
        system.insertComponents("test", "policy", "1.0", EchoSystem.folder(tmp.resolve("policy"),
            "<components><wsdl:definitions xmlns:p='urn:test:policy'" + WSP + " targetNamespace='urn:test:policy'>"
            + "<wsp:Policy Name='Named'/>"
            + "<wsdl:message name='Any'><wsdl:part name='payload' element='xs:any'/></wsdl:message>"
            + "<wsdl:portType name='P'><wsp:Policy><x:Interface/></wsp:Policy><wsdl:operation name='op'>"
            + "<wsp:Policy><x:Operation wsp:Optional='true'/></wsp:Policy>"
            + "<wsdl:input message='p:Any'><wsp:Policy><x:Input/></wsp:Policy>"
            + "<wsp:PolicyReference URI='#Named'/></wsdl:input>"
            + "<wsdl:output message='p:Any'/></wsdl:operation></wsdl:portType>"
            + "<wsdl:binding name='B' type='p:P'><vm:binding/><wsdl:operation name='op'><wsdl:input/>"
            + "<wsdl:output/></wsdl:operation></wsdl:binding>"
            + "<wsdl:service name='S'><wsp:Policy><x:Service/></wsp:Policy><wsdl:port name='ep' binding='p:B'>"
            + "<vm:address location='vm://S/ep'/><wsp:Policy><wsp:ExactlyOne><x:A/><x:B/></wsp:ExactlyOne>"
            + "</wsp:Policy></wsdl:port></wsdl:service></wsdl:definitions></components>"
            + "<providers><wsp:Policy Name='p:Named' xmlns:p='urn:test:policy'" + WSP + "><x:Named/></wsp:Policy>"
            + "</providers>"));
        assertTrue(system.getComponentManager().commit(), logged());

        Service service = system.getService(new QName(NS, "S"));
        Endpoint endpoint = service.getEndpoint("ep");
        EndpointOperation operation = endpoint.getEndpointOperation(new QName(NS, "op"));
        String input = system.getInterface(new QName(NS, "P")).getOperation(new QName(NS, "op"))
            .getInputMessageReference().getAction();

        assertEquals(Set.of("Service"), alternatives(service.getEffectivePolicy()));
        assertEquals(Set.of("A+Interface", "B+Interface"), alternatives(endpoint.getEffectivePolicy()));
        assertEquals(Set.of("Operation", ""), alternatives(operation.getEffectivePolicy()));
        assertEquals(Set.of("Input+Named"), alternatives(operation.getEndpointAction(input).getEffectivePolicy()));
        assertEquals(1, system.getPolicy(new QName(NS, "Named")).getRuntimeProvider().getPolicyExpression()
            .getAlternatives().size());
    }

    @Test
    void privatePolicyInstallsTheFeatureModuleThatActsOnMessages() throws Exception {
        system.insertComponents("test", "echo", "1.0", EchoSystem.folder(tmp.resolve("echo"), "<components>"
            + EchoSystem.ECHO_COMPONENTS + "</components><providers><xs:schema id='echo' targetNamespace='urn:test:echo'>"
            + "<xs:element name='Echo' type='xs:string'/></xs:schema>"
            + "<a:application name='t:EchoApp'><a:role name='urn:test:echo:echoer'" + WSP + "><wsp:Policy>"
            + "<audit:Audited/></wsp:Policy></a:role></a:application>"
            + "<e:engine name='t:EchoEngine' context='echo-context.xml'/></providers>"));
        system.insertComponents("test", "caller", "1.0", EchoSystem.folder(tmp.resolve("caller"), EchoSystem.CALLER));
        assertTrue(system.getComponentManager().commit(), logged());

        EndpointActionReference request = EchoSystem.engine(system, EchoSystem.ECHO_ENGINE)
            .getServiceReference(EchoSystem.ROLE).getEndpointReference("ep")
            .getOperationReference(EchoSystem.ECHO).getRequestAction();
        assertTrue(request.getApplicationModule(AuditFeatureFactory.AuditModule.class) != null);

        PartnerOperation echo = EchoSystem.echoOperation(system);
        ActionContext action = EchoSystem.request(echo, "hello");
        echo.sendRequest(action, 1000);
        assertEquals("1", EchoSystem.RecordingBean.request.getMessage().getContent()
            .getAttributeNS(AuditFeatureFactory.NAMESPACE, "sequence"));
        assertEquals("", action.getMessage().getContent().getAttributeNS(AuditFeatureFactory.NAMESPACE, "sequence"));
    }

    @Test
    void unsupportedAssertionFailsTheDeploy() throws Exception {
        system.insertComponents("test", "echo", "1.0", EchoSystem.folder(tmp.resolve("echo"), "<components>"
            + EchoSystem.ECHO_COMPONENTS + "</components><providers><xs:schema id='echo' targetNamespace='urn:test:echo'>"
            + "<xs:element name='Echo' type='xs:string'/></xs:schema>"
            + "<a:application name='t:EchoApp'><a:role name='urn:test:echo:echoer'" + WSP + "><wsp:Policy>"
            + "<x:Unknown/></wsp:Policy></a:role></a:application>"
            + "<e:engine name='t:EchoEngine' context='echo-context.xml'/></providers>"));
        assertFalse(system.getComponentManager().commit());
        assertTrue(logged().contains("The following vocabularies are not understood"), logged());
        assertTrue(logged().contains("urn:test:x"), logged());
        assertNull(system.getComponentManager().getComponentDeployment("test/echo/1.0/eoa-component"));
    }

    @Test
    void policyReferencesAreNormalizedAgainstTheTargetNamespace() throws Exception {
        system.insertComponents("test", "ref", "1.0", EchoSystem.folder(tmp.resolve("ref"),
            "<components><wsdl:definitions" + WSP + " targetNamespace='urn:test:ref'>"
            + "<wsdl:message name='M'><wsp:Policy><x:M/></wsp:Policy>"
            + "<wsp:PolicyReference URI='#urn:test:policy%23eoa.policy(Named)'/>"
            + "<wsdl:part name='payload' element='xs:any'/></wsdl:message>"
            + "</wsdl:definitions></components>"));
        system.insertComponents("test", "plain", "1.0", EchoSystem.folder(tmp.resolve("plain"),
            "<providers><a:application name='a:A' xmlns:a='urn:stubs:application'><a:role name='urn:r'" + WSP + ">"
            + "<wsp:PolicyReference URI='#Named'/></a:role></a:application></providers>"));
        assertTrue(logged().contains("Policy reference '#Named' is invalid."), logged());
        assertTrue(logged().contains("SystemID is null"), logged());
        ElementPolicy policy = system.getMessage(new QName("urn:test:ref", "M")).getElementPolicy();
        // The named policy is not deployed, so each merge fails, the second as the first.
        assertThrows(PolicyException.class, policy::getMergedExpression);
        assertThrows(PolicyException.class, policy::getMergedExpression);
    }
}
