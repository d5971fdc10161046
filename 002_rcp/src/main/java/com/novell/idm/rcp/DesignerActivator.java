package com.novell.idm.rcp;

import javax.swing.JFrame;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class DesignerActivator extends AbstractUIPlugin 
{

    /** The plug-in ID */
    public static final String PLUGIN_ID = "com.novell.idm.rcp";

    private static DesignerActivator plugin;

    private static BundleContext context;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(BundleContext)
     */
    @Override
	  public void start(BundleContext context) throws Exception
	  {
	      super.start(context);
	      // Both statics back getDefault and getBundleContext and stay null until start runs. Only
	      // plugin is cleared in stop, so context keeps the last value.
	      plugin = this;
	      DesignerActivator.context = context;
	
	      // A JFrame is created only when the property is exactly "true", which loads AWT/Swing
	      // during startup. Any other value, or no property, skips it.
	      String loadAWTOnDesignerStartup = System.getProperty("loadAWTOnDesignerStartup","false");
	
	      if("true".equals(loadAWTOnDesignerStartup))
	      {
	         new JFrame();
	      }
	  }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(BundleContext)
     */
    @Override
	  public void stop(BundleContext context) throws Exception
	  {
	      // Cleared before super.stop so getDefault returns null while the plug-in shuts down.
	      plugin = null;
	      super.stop(context);
	  }

    /**
     * Returns the shared instance of DesignerActivator
     * 
     * @return the shared instance of DesignerActivator
     */
    public static DesignerActivator getDefault()
    {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given
     * plug-in relative path
     * 
     * @param path
     *            the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path)
    {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    /**
     * Returns the bundle context
     * 
     * @return the current bundle context
     */
    public static BundleContext getBundleContext()
    {
        return context;
    }

}
