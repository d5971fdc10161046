package com.novell.core.versioncontrol.svn.impl;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Test fragment's startup: once the program's workbench is up, runs the version-control jobs named
 * by -Dvc.jobs (comma separated, all when empty) against a new file:// repository in -Dvc.dir and
 * prints one line "JOB <name> OK" or "JOB <name> FAIL <reason>" each, then closes the workbench.
 */
public class JobsStartup implements IStartup
{
    /** A job run by the test: throws when what it checks is wrong. */
    interface Job
    {
        void run(Driver ui, String repositoryUrl) throws Exception;
    }

    static final Map<String, Job> JOBS = new LinkedHashMap<String, Job>();

    static
    {
        WorkbenchJobs.register();
        StartupJobs.register();
        ProjectJobs.register();
        WorkingCopyJobs.register();
        ViewJobs.register();
    }

    public void earlyStartup()
    {
        String selected = System.getProperty("vc.jobs");
        if (selected == null)
            return;
        Driver ui = new Driver();
        try
        {
            ui.waitFor(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null, "workbench window");
            for (String name : selected.isEmpty() ? JOBS.keySet().toArray(new String[0]) : selected.split(","))
            {
                SVNURL url = SVNRepositoryFactory.createLocalRepository(new File(System.getProperty("vc.dir"), "repo-" + name), true, false);
                try
                {
                    JOBS.get(name).run(ui, url.toString());
                    System.out.println("JOB " + name + " OK");
                }
                catch (Throwable t)
                {
                    StringWriter trace = new StringWriter();
                    t.printStackTrace(new PrintWriter(trace));
                    System.out.println("JOB " + name + " FAIL " + trace);
                    ui.closeDialogs();
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            System.out.println("JOBS DONE");
            closeWindow(ui);
        }
    }

    /** Closes the window as a user does and answers the program's exit prompt. */
    private static void closeWindow(Driver ui)
    {
        try
        {
            ui.async(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().close());
            Shell prompt = ui.dialog(MessageDialogWithToggle.class);
            System.out.println("EXIT PROMPT " + ui.sync(() -> prompt.getText()));
            ui.press(prompt, "OK");
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            ui.async(() -> PlatformUI.getWorkbench().close());
        }
    }
}
