package com.novell.core.versioncontrol.svn.impl;

import org.eclipse.ui.PlatformUI;

/**
 * V18: the plug-in's startup creates the manager and shows the version control view when a
 * versioned project comes into the workspace.
 */
class StartupJobs
{
    static void register()
    {
        JobsStartup.JOBS.put("V18", (ui, url) -> {
            // read without getManager(), which would create the manager itself
            java.lang.reflect.Field manager = VCManagerSVN.class.getDeclaredField("MANAGER");
            manager.setAccessible(true);
            ui.waitFor(() -> ((VCManagerSVN) get(manager)).getRootProvider() != null, "the manager from the startup");
            Driver.versioned(url, "Startup", "a.txt", "a");
            ui.waitFor(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .findView("com.novell.core.versioncontrol.view") != null, "the version control view");
        });
    }

    private static Object get(java.lang.reflect.Field f)
    {
        try
        {
            return f.get(null);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
