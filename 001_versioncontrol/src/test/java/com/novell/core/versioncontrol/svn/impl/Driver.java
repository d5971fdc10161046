package com.novell.core.versioncontrol.svn.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Drives the running workbench from the test thread as a user would: waits for dialogs, fills them
 * and presses their buttons on the UI thread.
 */
class Driver
{
    private static final long TIMEOUT = 60000;

    final Display m_display = PlatformUI.getWorkbench().getDisplay();

    void async(Runnable r)
    {
        m_display.asyncExec(r);
    }

    <T> T sync(Callable<T> c) throws Exception
    {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        m_display.syncExec(() -> {
            try
            {
                result[0] = c.call();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    void waitFor(BooleanSupplier condition, String what) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!sync(() -> condition.getAsBoolean()))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Waits for a visible dialog shell whose JFace window is of the given class. */
    Shell dialog(Class<?> windowClass) throws Exception
    {
        return shell(s -> windowClass.isInstance(s.getData()), windowClass.getSimpleName());
    }

    Shell shell(Predicate<Shell> match, String what) throws Exception
    {
        Shell[] found = new Shell[1];
        waitFor(() -> {
            for (Shell s : m_display.getShells())
                if (!s.isDisposed() && s.isVisible() && s.getParent() != null && match.test(s))
                    found[0] = s;
            return found[0] != null;
        }, what);
        return found[0];
    }

    /** Presses the button with that label (mnemonics left out) in the shell. */
    void press(Shell shell, String label) throws Exception
    {
        sync(() -> {
            Button b = find(shell, Button.class, x -> label.equals(x.getText().replace("&", "")));
            if (b == null)
                throw new AssertionError("no button " + label + " in " + shell.getText());
            b.notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> match)
    {
        for (Control c : parent.getChildren())
        {
            if (type.isInstance(c) && match.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Composite)
            {
                T t = find((Composite) c, type, match);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Closes whatever dialog a failed job left open. */
    void closeDialogs() throws Exception
    {
        sync(() -> {
            for (Shell s : m_display.getShells())
                if (s.getParent() != null && !s.isDisposed())
                    s.close();
            return null;
        });
    }

    static Object field(Object o, String name) throws Exception
    {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Creates and opens a workspace project holding the files (name, content, name, content...). */
    static IProject project(String name, String... files) throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        for (int i = 0; i < files.length; i += 2)
        {
            IFile file = project.getFile(files[i]);
            file.create(new ByteArrayInputStream(files[i + 1].getBytes(StandardCharsets.UTF_8)), true, null);
        }
        return project;
    }

    /**
     * A project imported to url/name and checked out again in place, as a user's versioned project;
     * it comes back into the workspace versioned, as the import wizard brings it.
     */
    static IProject versioned(String url, String name, String... files) throws Exception
    {
        IProject project = project(name, files);
        File dir = project.getLocation().toFile();
        SVNURL projectUrl = SVNURL.parseURIEncoded(url + "/" + name);
        SVNClientManager svn = SVNClientManager.newInstance();
        svn.getCommitClient().doImport(dir, projectUrl, "import", null, true, true, SVNDepth.INFINITY);
        project.delete(false, true, null);
        svn.getUpdateClient().doCheckout(projectUrl, dir, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
        ResourcesPlugin.getWorkspace().run(m -> {
            project.create(null);
            project.open(null);
            VCManagerSVN.updateTeamDir(project);
        }, null);
        // the listeners of the build that follows have seen the project
        Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
        return project;
    }
}
