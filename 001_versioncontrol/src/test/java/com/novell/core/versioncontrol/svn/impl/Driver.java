package com.novell.core.versioncontrol.svn.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;

import com.novell.core.versioncontrol.svn.view.VersionControlView;

/**
 * Drives the running workbench from the test thread as a user would: waits for dialogs, fills them
 * and presses their buttons on the UI thread.
 */
class Driver
{
    private static final long TIMEOUT = 60000;

    static final String VIEW = "com.novell.core.versioncontrol.view";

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

    /** Presses a button whose action opens further dialogs, without waiting for it. */
    void pressLater(Shell shell, String label)
    {
        async(() -> find(shell, Button.class, b -> label.equals(b.getText().replace("&", ""))).notifyListeners(SWT.Selection, new Event()));
    }

    /** Fills the comment dialog of that class and presses OK. */
    void comment(Class<?> dialog, String text) throws Exception
    {
        Shell s = dialog(dialog);
        sync(() -> {
            ((Text) field(s.getData(), "m_comment")).setText(text);
            return null;
        });
        press(s, "OK");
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

    static MenuItem find(Menu menu, Predicate<MenuItem> match)
    {
        for (MenuItem m : menu.getItems())
            if (match.test(m))
                return m;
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

    static Object field(Object o, String name)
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
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    static void check(boolean ok, String what)
    {
        if (!ok)
            throw new AssertionError(what);
    }

    static IWorkbenchPage page()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Shows the version control view as the plug-in does. */
    VersionControlView view() throws Exception
    {
        VCManagerSVN.showVersionControlView(IWorkbenchPage.VIEW_ACTIVATE);
        waitFor(() -> page().findView(VIEW) != null, "version control view");
        return sync(() -> (VersionControlView) page().findView(VIEW));
    }

    static Tree tree(VersionControlView view)
    {
        return (Tree) field(view, "m_tree");
    }

    static TreeItem item(Tree tree, String... path)
    {
        return item(tree, false, path);
    }

    /**
     * The tree item at the path of labels from the top (a locked project shows "name (Locked)"), or
     * null; with load, its parents' children are loaded on the way, as an expand does.
     */
    static TreeItem item(Tree tree, boolean load, String... path)
    {
        TreeItem[] items = tree.getItems();
        TreeItem found = null;
        for (String label : path)
        {
            if (found != null)
            {
                if (load)
                {
                    Event e = new Event();
                    e.item = found;
                    tree.notifyListeners(SWT.Expand, e);
                }
                items = found.getItems();
            }
            found = null;
            for (TreeItem t : items)
                if ((t.getText() + " ").startsWith(label + " "))
                    found = t;
            if (found == null)
                return null;
        }
        return found;
    }

    /**
     * Opens the version control view, selects the item at the path of labels (project first) and
     * starts its popup menu entry as the user's click does; the flag is set when the entry is done.
     */
    AtomicBoolean popup(String entry, String... path) throws Exception
    {
        Tree tree = tree(view());
        waitFor(() -> item(tree, true, path) != null, String.join("/", path) + " in the view");
        // selected and started at once, as a refresh of the view restores its earlier selection
        return run(() -> {
            tree.setSelection(item(tree, true, path));
            Menu menu = tree.getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            MenuItem m = find(menu, i -> i.getText().equals(entry) && i.isEnabled());
            if (m == null)
                throw new IllegalStateException(entry + " not enabled on " + String.join("/", path));
            m.notifyListeners(SWT.Selection, new Event());
        });
    }

    /** Runs the user's action on the UI thread without waiting; the flag is set when it is done. */
    AtomicBoolean run(Runnable action)
    {
        AtomicBoolean done = new AtomicBoolean();
        async(() -> {
            try
            {
                action.run();
            }
            finally
            {
                done.set(true);
            }
        });
        return done;
    }

    /** Writes (or creates) a file of the project. */
    static void write(IProject p, String name, String content) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        if (p.getFile(name).exists())
            p.getFile(name).setContents(in, true, false, null);
        else
            p.getFile(name).create(in, true, null);
    }

    static String read(IProject p, String name) throws Exception
    {
        return Files.readString(p.getFile(name).getLocation().toFile().toPath());
    }

    static SVNStatusType status(IProject p, String path)
    {
        try
        {
            return SVNClientManager.newInstance().getStatusClient().doStatus(new File(p.getLocation().toFile(), path), false).getNodeStatus();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Creates and opens a workspace project holding the files (name, content, name, content...). */
    static IProject project(String name, String... files) throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        for (int i = 0; i < files.length; i += 2)
            write(project, files[i], files[i + 1]);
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
