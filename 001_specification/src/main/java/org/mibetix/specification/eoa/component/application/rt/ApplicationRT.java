/*
 * Runtime view of an application: a root extension and singleton runtime for an Application that
 * exposes its application references by name or as a collection; Provider is the matching
 * extension provider type.
 */
package org.mibetix.specification.eoa.component.application.rt;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.mibetix.specification.eoa.component.application.Application;
import org.mibetix.specification.eoa.component.rt.RootComponentRT;
import org.mibetix.specification.eoa.ext.RootExtension;

public interface ApplicationRT
    extends
        RootExtension,
        RootComponentRT.SingletonRT<Application>
{
    public ApplicationReference getApplicationReference (
        QName applicationName);

    public Collection<ApplicationReference> getApplicationReferences ();

    public interface Provider
        extends RootExtension.Provider
    {
    }
}
