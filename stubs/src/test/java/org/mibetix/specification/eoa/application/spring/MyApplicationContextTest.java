package org.mibetix.specification.eoa.application.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.host.EchoSystem.ECHO_ENGINE;
import static stubs.host.EchoSystem.ROLE;
import static stubs.host.EchoSystem.engine;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.EchoSystem;
import stubs.host.EchoSystem.RecordingBean;
import stubs.host.HostSystem;

class MyApplicationContextTest {

    @TempDir
    Path tmp;

    @Test
    void beanHandlingRequestGetsRunningEngine() throws Exception {
        HostSystem system = EchoSystem.boot(tmp);
        PartnerOperation echo = EchoSystem.echoOperation(system);
        echo.sendRequest(EchoSystem.request(echo, "hello"), 1000);

        MyApplication application = RecordingBean.application;
        assertSame(engine(system, ECHO_ENGINE), application);
        assertEquals(ECHO_ENGINE, application.getName());
        assertTrue(application.getBean(ROLE) instanceof RecordingBean);
        assertEquals(ROLE, application.getMyRole(ROLE).getName());
    }

    @Test
    void threadWithoutApplicationLoaderIsRefused() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        try (URLClassLoader child = new URLClassLoader(new URL[0], loader)) {
            thread.setContextClassLoader(child);
            assertThrows(IllegalStateException.class, MyApplicationContext::getApplication);
        } finally {
            thread.setContextClassLoader(loader);
        }
    }
}
