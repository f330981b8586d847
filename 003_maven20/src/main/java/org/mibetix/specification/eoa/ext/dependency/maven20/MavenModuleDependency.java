/*
 * Extends ModuleDependency, adding only a shared scope constant.
 */
package org.mibetix.specification.eoa.ext.dependency.maven20;

import org.mibetix.specification.eoa.ModuleDependency;

public interface MavenModuleDependency extends ModuleDependency {


  /**
   * A compile-time constant, the same for every implementer.
   */
  public static final String SCOPE = "runtime";


}
