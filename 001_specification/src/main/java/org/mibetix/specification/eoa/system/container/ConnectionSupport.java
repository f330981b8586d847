package org.mibetix.specification.eoa.system.container;

/**
 * Marker interface for connection support provided by a container.
 * */
public interface ConnectionSupport {
}
