package org.mibetix.specification.eoa.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.mibetix.specification.eoa.Dependency;
import org.mibetix.specification.eoa.SystemDependencies;
import org.mibetix.specification.eoa.ext.ExtensionException;

/**
 * The DependencyManager may be used to resolve artifact (project) 
 * dependencies. 
 *
 */
public abstract class DependencyManager { 
  
  /**
   * Classpath location of the provider configuration file. createInstance looks it up through the
   * SystemClassLoader, and the file must name exactly one implementation class.
   */
  public static final String PROVIDER_CONFIGURATION_PATH = 
      "META-INF/services/org.mibetix.specification.eoa.system.DependencyManager";
  
  /**
   * Initialize the dependency manager.
   * @param localRepo the local repository
   * @throws ExtensionException
   */
  public abstract void init(File localRepo) throws ExtensionException;
  
  /**
   * Finalize the dependency manager.    
   */
  public abstract void destroy();
  
  /**
   * Return the name of the base project descriptor.
   * @return the name of the file which is used as the 
   * base project descriptor.
   */
  public abstract String getProjectDescriptorName();
  
  /** 
   * Return the name of the base system configuration file. 
   * @return the name of the deployment configuration file.
   */
  public abstract String getConfigurationFileName();
    
  /** 
   * Model system dependencies from the base project.    
   * @param dir The base project directory
   * @return the model of system dependencies.  
   * @throws ExtensionException if the dependencies could not be modeled.
   */
  public abstract SystemDependencies modelSystemDependencies(File dir) 
  throws ExtensionException;
  
  /**
   * Resolve a dependency for the requested artifact.
   * @param groupId the group id
   * @param artifactId the artifact id
   * @param version the version
   * @param classifier the classifier
   * @return The dependency
   */
  public abstract Dependency resolveDependency(String groupId, String artifactId, 
      String version, String classifier) throws ExtensionException;
  
  /**
   * Create an instance of a dependency manager provider.
   * @param systemClassLoader the system class loader.
   * @return a dependency manager instance.
   */
  public static DependencyManager createInstance(SystemClassLoader systemClassLoader) throws SystemException {  
    // A null loader is a caller error, so it is reported as IllegalArgumentException rather than
    // SystemException.
    if (systemClassLoader == null) {      
      throw new IllegalArgumentException("systemClassLoader null");
    }
    // Only one configuration file is read. If several copies are visible, only the one this call
    // returns is used.
    URL resource = systemClassLoader.findResource(
        DependencyManager.PROVIDER_CONFIGURATION_PATH);
    if (resource == null) {
      throw new SystemException("Failed to locate a DependencyManager provider. "
        +"Required service provider configuration file "
        +"'META-INF/services/org.mibetix.specification.eoa.system.DependencyManager' not found "
        +"by SystemClassLoader."); 
    }
    List<String> classNames = new ArrayList<String>();
    BufferedReader reader = null;
    try {
      // The configuration file is decoded as UTF-8.
      reader = 
        new BufferedReader(new InputStreamReader(resource.openStream(),"UTF-8"));
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        // Everything from the first '#' on a line is dropped. "a.b.Impl # note" yields "a.b.Impl",
        // and a line starting with '#' yields nothing.
        final int hashIndex = line.indexOf('#');
        if (hashIndex >= 0) {         
          line = line.substring(0,hashIndex);
        }
        line = line.trim();
        if (line.length() > 0) {         
          classNames.add(line);
        }
      }
    } catch (Exception ex) {
      throw new SystemException("Error parsing service provider "
          + "configuration file located at '" + resource.toString()+"'. "+ex);
    } 
    finally {
      if (reader != null) {
        try { reader.close(); } catch (IOException ignore) {}
      }
    }
    // Zero entries and several entries are both rejected; no entry is chosen over another.
    if (classNames.size() != 1) {      
      throw new SystemException("Service provider configuration file "
          + " MUST specify exactly one implementation class."); 
    }

    DependencyManager dependencyManager = null;
    try {   
      // Loaded through the system class loader, so a provider class found only in the shared
      // loader still resolves. newInstance needs an accessible no-argument constructor.
      Class<?> clazz = systemClassLoader.loadClass(classNames.get(0));
      dependencyManager = (DependencyManager)clazz.newInstance();        
    } catch (Exception ex) {      
      throw new SystemException("Error instantiating service provider. "+ex);
    }    
    return dependencyManager;
  } 

}
