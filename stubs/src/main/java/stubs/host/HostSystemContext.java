/*
 * Stand-in for the runtime's system context: installs itself as the context of the system it
 * hosts.
 */
package stubs.host;

import org.mibetix.specification.eoa.system.System;
import org.mibetix.specification.eoa.system.SystemClassLoader;
import org.mibetix.specification.eoa.system.SystemContext;

public class HostSystemContext extends SystemContext {

    private final System system;
    private final SystemClassLoader systemClassLoader;

    public HostSystemContext(System system, SystemClassLoader systemClassLoader) {
        this.system = system;
        this.systemClassLoader = systemClassLoader;
        systemContext = this;
    }

    public System getSystem() {
        return system;
    }

    public SystemClassLoader getSystemClassLoader() {
        return systemClassLoader;
    }
}
