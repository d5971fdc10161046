// Stand-in for the product's core utility plug-in: base class of the product's plug-ins.
package com.novell.core.providers;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.novell.core.Core;

/**
 * A plug-in that {@link Core#getPlugin(String)} finds by its id while it is started.
 */
public abstract class AbstractCorePlugin extends AbstractUIPlugin
{
    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        Core.register(this);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        Core.unregister(this);
        super.stop(context);
    }

    /**
     * @return the absolute file path of a file of this plug-in, or null if it has none
     */
    public String getFilePath(String relativePath)
    {
        return Core.getAbsoluteFilePath(this, relativePath);
    }
}
