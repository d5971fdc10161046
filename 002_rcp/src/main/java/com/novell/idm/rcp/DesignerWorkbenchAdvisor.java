/*
 * Configures the Designer workbench. It names the initial perspective and window advisor, and it
 * turns on the memory monitor, dialog help and saved workbench state. IDE adapters are registered
 * before startup. After startup it starts the net bundle and tries to install and start every jar
 * under packages/eclipse/plugins in the install location, in sorted package-name order. Bundles
 * installed this way are kept in m_bundleList so that preShutdown can stop the ones still active.
 * Before a new package starts, bundles with the same symbolic name from an update location whose
 * version suffix sorts after it are uninstalled.
 */
package com.novell.idm.rcp;

import com.novell.core.util.JavaUtil;
import com.novell.core.util.Log;
import com.novell.idm.IdmApp;
import com.novell.idm.packages.ComparablePackageName;
import com.novell.idm.packages.PackageUtil;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.core.Messages;
import org.eclipse.update.internal.core.UpdateManagerUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

@SuppressWarnings("restriction")
public class DesignerWorkbenchAdvisor extends WorkbenchAdvisor 
{
	
	/**
     * Perspective name.
     */
	private static final String PERSPECTIVE_ID = "com.novell.idm.perspective.IDMPerspective";

	/**
	 * These directory names are joined in installPackages, so plugin jars are read from the
	 * install path plus packages/eclipse/plugins.
	 */
	private static final String PACKAGES_DIR  = "packages";
	
	private static final String ECLIPSE_DIR   = "eclipse";
	
	private static final String PLUGINS_DIR   = "plugins";
	
	private static final String JAR_PATTERN   = ".jar";
	
	/**
	 * Symbolic name of the bundle that installNetBundle starts when it is present.
	 */
	private static final String NET_BUNDLE    = "org.eclipse.ui.net";
	
	/**
	 * Holds the bundles that installPackages installed and started. The list is created lazily
	 * there and read by preShutdown, which stops those still active; a bundle whose start throws
	 * is never added.
	 */
	private List<Bundle> m_bundleList;

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.application.WorkbenchAdvisor#createWorkbenchWindowAdvisor
     * (org.eclipse.ui.application.IWorkbenchWindowConfigurer)
     */
    @Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) 
    {
        return new DesignerWorkbenchWindowAdvisor(configurer);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.application.WorkbenchAdvisor#getInitialWindowPerspectiveId()
     */
    @Override
	public String getInitialWindowPerspectiveId() 
    {
        return PERSPECTIVE_ID;
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer)
    {
       // Superclass setup runs first; the settings below then turn on the memory monitor
       // preference, the help button on tray dialogs, and saving and restoring workbench state
       // between sessions.
       super.initialize(configurer);

       // Enable the memory check.
       PlatformUI.getPreferenceStore().setValue("SHOW_MEMORY_MONITOR", true);
       //TrayDialog will add the Help icon to dialogs/wizards raised from MessageDialog
       TrayDialog.setDialogHelpAvailable(true);
       
       /**
        * Save and Restore state of Eclipse main application
        */
       configurer.setSaveAndRestore(true);
      
    }

    @Override
    public void preStartup()
    {
        // The 'initialize' method of the superclass registers extensions of org.eclipse.core.runtime.adapters,
        // especially IResource.
       
        IDE.registerAdapters();
        super.preStartup();
     }

    @Override
	public void postStartup()
	{
      // Runs once the workbench is up. The net bundle is started before packages are installed,
      // and the auto-import preference is set to true only after both, just before the superclass
      // post-startup step.
      installNetBundle();
      installPackages();
    
      IdmApp.getPlugin().getPreferenceStore().setValue("AutoImportOnProjectOpenCheckStart", true);
      super.postStartup();
    }

   
    /**
     * Loads (installs and starts) the net bundle.
     */
    private void installNetBundle()
    {
        // Platform.getBundle returns null when no bundle has this symbolic name, and then nothing
        // is started; a BundleException from start is swallowed, so a failure here never stops
        // startup.
        Bundle bundle = Platform.getBundle(NET_BUNDLE);
        try
        {
            if (bundle != null)
            {
                bundle.start();
            }
        }
        catch (BundleException e)
        {
        }
        
    }
    
    /**
     * Install packages.
     */
    private void installPackages()
    {
      boolean installPackages = true;
    
      if (m_bundleList == null)
      {
        m_bundleList = new ArrayList<Bundle>();
      }
      // Uses only the path part of the install location URL; with install path P, the jars are
      // looked up in P, a separator, then packages/eclipse/plugins.
      String baseDir = Platform.getInstallLocation().getURL().getPath() + File.separator + PACKAGES_DIR + File.separator;
      String fileSepPluginsDir = ECLIPSE_DIR + File.separator + PLUGINS_DIR;
    
      if (installPackages)
      {
        File dir = new File(baseDir + fileSepPluginsDir);
        // A missing directory, or a plain file at that path, skips package installation entirely.
        if ((dir != null) && dir.isDirectory())
        {
          String[] fileList = dir.list();
          // Sized for every directory entry, while i counts only the names ComparablePackageName
          // accepts; with 5 entries of which 2 are rejected, i ends at 3 and the copy below keeps
          // 3 slots.
          ComparablePackageName[] packageCollection = new ComparablePackageName[fileList.length];
          int i = 0;
          ComparablePackageName pn = null;
          for (String fileName : fileList)
          {
            try
            {
              // The constructor throws for names it cannot parse; such entries are logged at info
              // level and skipped, not installed.
              pn = new ComparablePackageName(fileName);
              pn.setFileName(fileName);
              packageCollection[i++] = pn;
            }
            catch (Exception e)
            {
              Log.info("Not able to recognize file name structure of  " + fileName + "  " + e.getMessage());
            }
          }
          // drop the slots left empty by unrecognized files
          packageCollection = Arrays.copyOf(packageCollection, i);
          
          // The natural ordering of ComparablePackageName fixes the install order. Arrays.sort on
          // Comparable elements throws NullPointerException on a null slot, which is why the array
          // is trimmed first.
          Arrays.sort(packageCollection);
    
          // Bundles are installed through the context that DesignerActivator stores in its start
          // method.
          BundleContext ctx = DesignerActivator.getBundleContext();
          if ((packageCollection!= null) && (packageCollection.length > 0))
          {
            Bundle bundle = null;
            String fileName = "";
            String packageFile = "";
            for (ComparablePackageName aPackage : packageCollection)
            {
              fileName = aPackage.getFileName();
              // Any name containing .jar anywhere, not only at the end, is installed; other files
              // are skipped.
              if (fileName.contains(JAR_PATTERN))
              {
                try
                {
                  packageFile = "file://" + baseDir + fileSepPluginsDir + File.separator + fileName;
                  bundle = ctx.installBundle(packageFile);
                 
                  String symbolicName = bundle.getSymbolicName();
                  // Bundles with no symbolic name skip the update check. Otherwise
                  // PackageUtil.getBundles supplies the bundles known under that name, which may
                  // include the one just installed, so uninstallGreaterBundles skips that one by
                  // equality.
                  List<Bundle> bundleList = (symbolicName == null)? null:PackageUtil.getBundles(symbolicName);
                  if ((bundleList != null) && (bundleList.size() > 0))
                  {
                     uninstallGreaterBundles(bundleList, bundle);
                  }                  
                  // The bundle starts only after competing update-location bundles may have been
                  // removed. If start throws, the bundle stays installed but is kept out of
                  // m_bundleList, so preShutdown will not stop it.
                  bundle.start();
                  m_bundleList.add(bundle);
                }
                catch (BundleException bex)
                {
                   // Failures whose message names another selected singleton version, or an
                   // earlier install from another location, are dropped without logging, as are
                   // failures with an empty message. The rest are logged at info level, and the
                   // loop goes on to the next package.
                   if (JavaUtil.hasString(bex.getMessage()) &&
                       (!bex.getMessage().contains("Another singleton version selected:"))&&
                       (!bex.getMessage().contains("has already been installed from")))
                   {
                       Log.info("Couldn't load package: " + bex.getMessage());
                   }
                }
              }
              // pkg not jar
            }
            // for each package
          }
          // if there's packages at this location
        }
        // if this location has files
      }
    
    }

   /**
    * This methods checks all already installed bundles with specified symbolic name and uninstalls those
    * from an update location whose version suffix sorts after the one of @newBundle 
    * @param bundleList
    * @param newBundle
    */
   private void uninstallGreaterBundles(List<Bundle> bundleList, Bundle newBundle)
   {
      // Only bundles other than newBundle, with a non-empty location that contains "update", are
      // considered.
      for (Bundle bundle : bundleList)
      {
          
          if (!bundle.equals(newBundle) && JavaUtil.hasString(bundle.getLocation()))
          {
          if (bundle.getLocation().contains("update"))
          {
              String newVersion = null;
              String oldVersion = null;
    
              // The version suffix is the text after the last underscore in the location.
              // newBundle needs at least one underscore, while an old bundle whose location has
              // none uses its whole location as the suffix.
              String[] newBundleArr = newBundle.getLocation().split("_");
              if ((newBundleArr != null) && (newBundleArr.length > 1))
              {
                  newVersion = newBundleArr[(newBundleArr.length - 1)];
              }
              String[] bundleArr = bundle.getLocation().split("_");
              if ((bundleArr != null) && (bundleArr.length > 0))
              {
                  oldVersion = bundleArr[(bundleArr.length - 1)];
              }
              if (JavaUtil.hasString(newVersion) && JavaUtil.hasString(oldVersion))
              {
                  // Suffixes compare as strings, character by character and including any file
                  // extension. An old x_1.0.9.jar against a new x_1.0.10.jar gives 9 against 1 at
                  // the fifth character, so the old bundle is uninstalled; a suffix equal to or
                  // below the new one is kept.
                  if ((oldVersion.compareTo(newVersion) > 0)) 
                  {
                      try
                      {
                          // An uninstall failure is ignored, and the loop continues with the next
                          // bundle.
                          bundle.uninstall();
                      }
                      catch (BundleException e)
                      {
                          //nothing else to do
                      }
                      
                  }
                  
              }
          }
          }
      }
   }
   
    @Override
    public boolean preShutdown()
    {
        // Stops, in install order, each bundle from m_bundleList that is still ACTIVE; a failing
        // stop prints its stack trace and the loop moves on. The bundles stay installed, and the
        // superclass result still decides whether shutdown goes ahead.
        if ((m_bundleList != null)&&(m_bundleList.size() > 0))
        {
           // stop all active bundles registered during designer startup
           Bundle bundle = null;             
           for (int i=0; i< m_bundleList.size();i++)
           {
              try
              {  
                 
                 bundle = m_bundleList.get(i);
                 if (bundle.getState() == Bundle.ACTIVE)
                 {
                 bundle.stop();
                 }
              }
              catch (BundleException bxe)
              {
                  bxe.printStackTrace();
              }            
           }
        }      
        return super.preShutdown();
    }

    /**
     * Returns the configured site for the given path, creating it and adding it to the
     * current configuration when it is not configured yet.
     * @param path
     * @return
     * @throws Exception
     */
    private IConfiguredSite getLocalSite(String path) throws Exception
    {
        if (path == null)
        {
            return null;
        }

        IConfiguredSite[] sites = 
           SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
        
        File sitePath = new File(path);
        File altSitePath = sitePath.getName().equals(ECLIPSE_DIR) ? null : new File(sitePath, ECLIPSE_DIR);

        URL siteURL = new URL(URLDecoder.decode(sitePath.toURI().toURL().toExternalForm(), "UTF-8"));
        URL altURL = altSitePath == null? null : new URL(URLDecoder.decode(altSitePath.toURI().toURL().toExternalForm(), "UTF-8"));

        for (int i = 0; i < sites.length; i++)
        {
            IConfiguredSite csite = sites[i];
            if (UpdateManagerUtils.sameURL(csite.getSite().getURL(), siteURL))
            {
                return csite;
            }
            else if ( altSitePath  != null )
            {
                if ( UpdateManagerUtils.sameURL(csite.getSite().getURL(), altURL))
                {
                    return csite;
                }   
            }
        }

        if (!sitePath.exists())
            sitePath.mkdirs();

        URL toSiteURL = new URL(URLDecoder.decode(sitePath.toURI().toURL().toExternalForm(), "UTF-8"));
            ISite site = SiteManager.getSite(toSiteURL, null);
            if (site == null)
                throw new Exception(Messages.Standalone_noSite + path);
            IConfiguredSite csite = site.getCurrentConfiguredSite();
            if (csite == null)
            {
                csite = SiteManager.getLocalSite().getCurrentConfiguration().createConfiguredSite(sitePath);
                // test if the site is updatable
                IStatus status = csite.verifyUpdatableStatus();
                if (status.isOK())
                {
                	SiteManager.getLocalSite().getCurrentConfiguration().addConfiguredSite(csite);
                	return csite;
                }
                else 
                	throw new CoreException(status);
            }
            else
            {
                return csite;
            }

    }
}
