// Stand-in for the product's core utility plug-in: its plug-in class, the stubs bundle's activator.
package com.novell.core;

import org.osgi.framework.BundleContext;

import com.novell.core.providers.AbstractCorePlugin;

public class CorePlugin extends AbstractCorePlugin
{
    private static CorePlugin s_instance;

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        s_instance = this;
    }

    public static CorePlugin getInstance()
    {
        return s_instance;
    }
}
