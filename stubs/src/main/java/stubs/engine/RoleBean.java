/*
 * Stand-in for an engine plug-in's application contract: the application bean of a role, which
 * the stand-in engine hands each request received for that role.
 */
package stubs.engine;

import org.mibetix.specification.eoa.application.spring.MyOperation;
import org.mibetix.specification.eoa.component.intrface.rt.ActionContext;

public interface RoleBean {

    /**
     * Handles a request and answers it through the operation.
     */
    void receive(MyOperation operation, ActionContext request) throws Exception;
}
