package org.mibetix.specification.eoa;

/**
 * The EOA specification allows implementations to provide additional
 * deployment element types and additional types of dependencies.
 * 
 * This interface is the common interface for all classes representing
 * these deployment artifact dependencies.
 * 
 *
 */
public interface OtherDependency extends Dependency {

}
