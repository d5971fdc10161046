/*
 * Creates the SWT display and runs the workbench with DesignerWorkbenchAdvisor until it closes. It
 * then turns the workbench's return code into the application's exit code and disposes of the
 * display even on failure. stop lets the platform shut a running workbench down from outside the
 * UI thread.
 */
package com.novell.idm.rcp;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The GUI application: runs the workbench with the Designer advisor.
 */
public class DesignerApplication implements IApplication
{
    public Object start(IApplicationContext context) throws Exception
    {
        Display display = PlatformUI.createDisplay();
        try
        {
            int code = PlatformUI.createAndRunWorkbench(display, new DesignerWorkbenchAdvisor());
            // Only a restart request yields EXIT_RESTART, so the launcher starts the program
            // again; every other code ends it with EXIT_OK.
            return code == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
        }
        finally
        {
            display.dispose();
        }
    }

    public void stop()
    {
        if (PlatformUI.isWorkbenchRunning())
        {
            Display display = PlatformUI.getWorkbench().getDisplay();
            // The workbench must be closed on the UI thread; syncExec runs the close there and
            // waits for it.
            display.syncExec(() -> PlatformUI.getWorkbench().close());
        }
    }
}
