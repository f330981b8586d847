package stubs.host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.application.spring.MyApplication;
import org.mibetix.specification.eoa.application.spring.MyApplicationContext;
import org.mibetix.specification.eoa.application.spring.MyOperation;
import org.mibetix.specification.eoa.application.spring.PartnerOperation;
import org.mibetix.specification.eoa.component.engine.rt.EngineRT;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;
import org.mibetix.specification.eoa.component.message.rt.Content;

import stubs.engine.RoleBean;

/**
 * Test helper: the sample system booted with two more component deployments, an echo engine whose
 * bean records what it receives, and a caller engine; each provides a service and references the
 * other.
 */
public class EchoSystem {

    public static final String NS = "urn:test:echo";
    public static final String ROLE = "urn:test:echo:echoer";
    public static final QName ECHO_ENGINE = new QName(NS, "EchoEngine");
    public static final QName CALLER_ENGINE = new QName(NS, "CallerEngine");
    public static final QName ECHO = new QName(NS, "echo");
    public static final QName REFUSED = new QName(NS, "Refused");

    public static final String HEAD = "<deployment xmlns='http://mibetix.org/specification/eoa/1.0/deployment'"
        + " xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:xs='http://www.w3.org/2001/XMLSchema'"
        + " xmlns:vm='urn:stubs:binding:vm' xmlns:s='urn:stubs:idl' xmlns:a='urn:stubs:application'"
        + " xmlns:e='urn:stubs:engine:spring' xmlns:t='urn:test:echo'>";

    public static final String ECHO_COMPONENTS = "<wsdl:definitions targetNamespace='urn:test:echo'>"
        + "<wsdl:message name='EchoMessage'><wsdl:part name='payload' element='t:Echo'/></wsdl:message>"
        + "<wsdl:portType name='EchoPortType'><wsdl:operation name='echo'>"
        + "<wsdl:input message='t:EchoMessage'/><wsdl:output message='t:EchoMessage'/>"
        + "<wsdl:fault name='Refused' message='t:EchoMessage'/></wsdl:operation></wsdl:portType>"
        + "<wsdl:binding name='EchoBinding' type='t:EchoPortType'><vm:binding/><wsdl:operation name='echo'>"
        + "<wsdl:input/><wsdl:output/><wsdl:fault name='Refused'/></wsdl:operation></wsdl:binding>"
        + "<wsdl:service name='EchoService'><wsdl:port name='ep' binding='t:EchoBinding'>"
        + "<vm:address location='vm://EchoService/ep'/></wsdl:port></wsdl:service>"
        + "<s:application name='EchoApp'><s:role name='urn:test:echo:echoer' interface='t:EchoPortType'/>"
        + "</s:application><s:engine name='EchoEngine' application='t:EchoApp'>"
        + "<s:actor role='urn:test:echo:echoer' service='t:EchoService'/></s:engine></wsdl:definitions>";

    public static final String ECHO_PROVIDERS = "<xs:schema id='echo' targetNamespace='urn:test:echo'>"
        + "<xs:element name='Echo' type='xs:string'/></xs:schema>"
        + "<a:application name='t:EchoApp'><a:partner application='t:CallerApp'/></a:application>"
        + "<e:engine name='t:EchoEngine' context='echo-context.xml'><e:partner engine='t:CallerEngine'/></e:engine>";

    public static final String CALLER = "<components><wsdl:definitions targetNamespace='urn:test:echo'>"
        + "<wsdl:service name='CallbackService'><wsdl:port name='ep' binding='t:EchoBinding'>"
        + "<vm:address location='vm://CallbackService/ep'/></wsdl:port></wsdl:service>"
        + "<s:application name='CallerApp'><s:role name='urn:test:echo:listener' interface='t:EchoPortType'/>"
        + "</s:application><s:engine name='CallerEngine' application='t:CallerApp'>"
        + "<s:actor role='urn:test:echo:listener' service='t:CallbackService'/></s:engine>"
        + "</wsdl:definitions></components><providers>"
        + "<a:application name='t:CallerApp'><a:partner application='t:EchoApp'/></a:application>"
        + "<e:engine name='t:CallerEngine' context='echo-context.xml'><e:partner engine='t:EchoEngine'/></e:engine>"
        + "</providers>";

    static final String CONTEXT = "<beans xmlns='http://www.springframework.org/schema/beans'"
        + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='"
        + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>"
        + "<bean id='urn:test:echo:echoer' class='" + RecordingBean.class.getName() + "'/></beans>";

    /**
     * The bean of the echo role: records what it receives, then answers with the request's text,
     * a Refused fault for "refuse", a system fault for "fail", and nothing for "ignore".
     */
    public static class RecordingBean implements RoleBean {

        public static volatile ActionContext request;
        public static volatile MyOperation operation;
        public static volatile ClassLoader contextClassLoader;
        public static volatile MyApplication application;

        public void receive(MyOperation operation, ActionContext request) throws Exception {
            RecordingBean.request = request;
            RecordingBean.operation = operation;
            RecordingBean.contextClassLoader = Thread.currentThread().getContextClassLoader();
            RecordingBean.application = MyApplicationContext.getApplication();
            String text = request.getMessage().getContent().getTextContent();
            if (text.equals("ignore")) return;
            if (text.equals("fail")) throw new IllegalStateException("asked to fail");
            ActionContext answer = text.equals("refuse") ? operation.createFaultAction(REFUSED)
                : operation.createResponseAction();
            answer.getMessage().setContent(echo(answer, text));
            operation.sendResponse(answer);
        }
    }

    /**
     * The echo operation as the caller engine sees it.
     */
    public static PartnerOperation echoOperation(HostSystem system) {
        return ((MyApplication)engine(system, CALLER_ENGINE)).getPartner(ECHO_ENGINE).createPartnerOperation(ROLE, ECHO);
    }

    /**
     * A request of the echo operation whose content is the text.
     */
    public static ActionContext request(PartnerOperation echo, String text) {
        ActionContext request = echo.createRequestAction();
        request.getMessage().setContent(echo(request, text));
        return request;
    }

    /**
     * An Echo content of the action's message with the text.
     */
    public static Content echo(ActionContext action, String text) {
        Content content = action.getMessage().createContent("t:Echo", NS);
        content.setTextContent(text);
        return content;
    }

    /**
     * A deployment folder with the descriptor body and the echo Spring context.
     */
    public static File folder(Path dir, String body) throws Exception {
        Files.createDirectories(dir.resolve("META-INF/eoa"));
        Files.writeString(dir.resolve("META-INF/eoa/deployment.xml"), HEAD + body + "</deployment>");
        Files.writeString(dir.resolve("echo-context.xml"), CONTEXT);
        return dir.toFile();
    }

    /**
     * Boots the sample system with the echo and caller deployments inserted and committed.
     */
    public static HostSystem boot(Path dir) throws Exception {
        HostSystem system = Start.boot(new File("sample"), new ConsoleLog(null, false));
        system.insertComponents("test", "echo", "1.0", folder(dir.resolve("echo"),
            "<components>" + ECHO_COMPONENTS + "</components><providers>" + ECHO_PROVIDERS + "</providers>"));
        system.insertComponents("test", "caller", "1.0", folder(dir.resolve("caller"), CALLER));
        if (!system.getComponentManager().commit()) {
            throw new IllegalStateException(String.join("\n", system.getConsoleLog().getLines()));
        }
        return system;
    }

    public static EngineRT engine(HostSystem system, QName name) {
        return system.getEngine(name).getRuntimeProvider();
    }
}
