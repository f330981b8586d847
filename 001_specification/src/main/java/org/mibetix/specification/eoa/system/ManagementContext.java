package org.mibetix.specification.eoa.system;

import java.io.File;

import org.mibetix.specification.eoa.ext.RootExtension;
import org.mibetix.specification.eoa.ext.management.ManagementContextFactory;
import org.mibetix.specification.eoa.ext.management.ManagementException;

/**
 * <code>ManagementContext</code> represents the 
 * abstract interface for all management contexts.
 *
 */
public abstract 
class ManagementContext extends RootExtension.AbstractRootExtension {
  
  /**
   * Hooks are called only through the final lifecycle methods below. Each runs with the factory's
   * class loader as the thread context loader.
   */
  public interface Provider extends RootExtension.Provider
  {
    public void spi_init() throws ManagementException ;
    public void spi_finalize() throws ManagementException;
    public void spi_unFinalize() throws ManagementException;
    public void spi_destroy();
  } 
  
  /**
   * Create a new <code>ManagementContext</code>
   * 
   * @param factory the management context factory
   * @param provider the management context provider
   * @param extensionEtcDir the management context configuration directory
   * @param extensionVarDir the management context data directory
   */
  public ManagementContext(ManagementContextFactory factory, Provider provider, 
      File extensionEtcDir, File extensionVarDir) {  
    super(factory,provider);
    this.extensionEtcDir = extensionEtcDir;
    this.extensionVarDir = extensionVarDir;
  }
  
  /** initialized flag */
  private boolean initialized;
  
  /** finalized flag */
  private boolean finalized;
   
  private File extensionEtcDir;
  private File extensionVarDir;

  /**
   * Initialize this management context.
   * @throws ManagementException 
   */
  public final void init() throws ManagementException {
    // Repeat calls do nothing. The flag is set only after spi_init returns, so a failing spi_init
    // leaves the context uninitialized and a later call runs it again.
    if (initialized) {
      return; 
    }
    Thread thread = Thread.currentThread();
    ClassLoader cl = thread.getContextClassLoader();
    try {
      // The caller's context loader is put back in finally, even when the hook throws.
      thread.setContextClassLoader(
          factory.getFactoryContext().getClassLoader());
      ((Provider)provider).spi_init();
    } finally {
      thread.setContextClassLoader(cl);
    }
    initialized = true;
  }
  
    
   /**
    * Finalize this management context.
    * The management context should prepare the call to 
    * {@link #destroy()} by releasing all artifacts that 
    * are dependent on this context.
    * @throws ManagementException 
    */
   public final void finalize() throws ManagementException {     
     // This overrides Object.finalize, so the JVM may also call it when the object is collected.
     // The flag makes repeat calls do nothing.
     if (finalized) {
       return; 
     }
     Thread thread = Thread.currentThread();
     ClassLoader cl = thread.getContextClassLoader();
     try {       
       thread.setContextClassLoader(
           factory.getFactoryContext().getClassLoader());
       ((Provider)provider).spi_finalize();
     } finally {
       thread.setContextClassLoader(cl);
     }
     finalized = true;
   }
    
    /**
     * Unfinalize this management context.  This
     * operation removes any finalization operations
     * that executed previously.
      * @throws ManagementException 
     */
    public final void unFinalize() throws ManagementException {     
      // Runs spi_unFinalize only after a completed finalize, then clears the flag so finalize can
      // run again.
      if (!finalized) {
        return; 
      }
      Thread thread = Thread.currentThread();
      ClassLoader cl = thread.getContextClassLoader();
      try {       
        thread.setContextClassLoader(
            factory.getFactoryContext().getClassLoader());
        ((Provider)provider).spi_unFinalize();
      } finally {
        thread.setContextClassLoader(cl);
      }
      finalized = false;
    }
      
  /**
   * Destroy this management context.
   */
  public final void destroy() {
    // No guard flag here, so every call reaches spi_destroy. The initialized and finalized flags
    // are left as they were.
    Thread thread = Thread.currentThread();
    ClassLoader cl = thread.getContextClassLoader();
    try {               
      thread.setContextClassLoader(
          factory.getFactoryContext().getClassLoader());
      ((Provider)provider).spi_destroy();
    } finally {        
      thread.setContextClassLoader(cl);
    }
  }
  
  /**
   * Return the management extension configuration directory.
   *
   * @return the extension configuration directory.
   */
  public File getExtensionEtcDir()
  {
      return extensionEtcDir;
  }

  /**
   * Return the extension data directory.
   *
   * @return the extension data directory.
   */
  public File getExtensionVarDir()
  {
      return extensionVarDir;
  }



}
