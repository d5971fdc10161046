/*
 * Each job receives the test Driver and the URL of its own fresh repository and builds a versioned
 * project. It then acts through the public VCManager calls or the version control view and throws
 * an AssertionError through check when an outcome differs. View and dialog work runs on the
 * display thread through ui.sync. Calls that open prompts, such as the updates in V17, run off the
 * display thread, so the test thread stays free to wait for the dialogs and answer them.
 */
package com.novell.core.versioncontrol.svn.impl;

import static com.novell.core.versioncontrol.svn.impl.Driver.check;
import static com.novell.core.versioncontrol.svn.impl.Driver.item;
import static com.novell.core.versioncontrol.svn.impl.Driver.page;
import static com.novell.core.versioncontrol.svn.impl.Driver.read;
import static com.novell.core.versioncontrol.svn.impl.Driver.status;
import static com.novell.core.versioncontrol.svn.impl.Driver.write;
import static com.novell.core.versioncontrol.svn.impl.ViewJobs.file;
import static com.novell.core.versioncontrol.svn.impl.ViewJobs.text;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;

import com.novell.core.versioncontrol.api.AVersionControlChangeListener;
import com.novell.core.versioncontrol.api.IVersionControlBackgroundHelper;
import com.novell.core.versioncontrol.api.IVersionControlHelper;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.IVersionControlViewSelectionListener;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.impl.UsernamePasswordDialog;
import com.novell.core.versioncontrol.svn.view.VersionControlView;

/**
 * Jobs of the VCManager API: listeners and helpers (V19), providers and exclusions (V20), the file
 * API (V21) and the login prompts (V17, last: it leaves no project behind).
 */
class ManagerJobs
{
    /**
     * JOBS is a LinkedHashMap, so this insertion order is the run order when vc.jobs is empty, and
     * V17 runs after the other three.
     */
    static void register()
    {
        JobsStartup.JOBS.put("V19", ManagerJobs::notifications);
        JobsStartup.JOBS.put("V20", ManagerJobs::providers);
        JobsStartup.JOBS.put("V21", ManagerJobs::fileApi);
        JobsStartup.JOBS.put("V17", ManagerJobs::login);
    }

    /**
     * V19: registered change and selection listeners and helpers hear of an update, the view's
     * tree events and status passes and a check-in (vetoed once), to which the helper adds a file.
     */
    static void notifications(Driver ui, String url) throws Exception
    {
        IProject p = Driver.versioned(url, "Notify", "a.txt", "a\n", "b.txt", "b\n");
        // A synchronized list, because the listeners can be called from job threads and from the
        // UI thread while the test thread reads the list.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // This is a one-element array so the anonymous listener can see a flag that the test
        // changes later: while it holds true, preCheckin returns false and the check-in is
        // refused.
        boolean[] veto = {true};
        AVersionControlChangeListener changes = new AVersionControlChangeListener()
        {
            public void fileAdded(File f) { events.add("added " + f.getName()); }
            public void fileUpdated(File f) { events.add("updated " + f.getName()); }
            public boolean preCheckin(IVersionControlItem[] items) { events.add("pre-checkin"); return !veto[0]; }
            public void postCheckin(IVersionControlItem[] items) { events.add("post-checkin " + items[0]); }
        };
        IVersionControlViewSelectionListener selections = new IVersionControlViewSelectionListener()
        {
            public void itemExpanded(IVersionControlItem item) { events.add("expanded " + item); }
            public void itemCollapsed(IVersionControlItem item) { events.add("collapsed " + item); }
            public void itemSelected(IVersionControlItem item) { events.add("selected " + item); }
            public void itemDoubleClicked(IVersionControlItem item) { events.add("double " + item); }
        };
        IVersionControlHelper helper = new IVersionControlHelper()
        {
            public IVersionControlItem[] getAdditionalItems(IVersionControlItem[] items, int operation) { return null; }
            public IResource[] getAdditionalResources(IVersionControlItem[] items, int operation)
            {
                // Only CHECK_IN gets extra.txt; every other operation gets null, so the first
                // update adds nothing.
                return operation == CHECK_IN ? new IResource[] {p.getFile("extra.txt")} : null;
            }
            public boolean resolveConflict(IVersionControlItem[] items, File[] a, File[] b, File[] c, File[] d) { return false; }
            public boolean resolveConflict(File a, File b, File c, File d) { return false; }
            public boolean resolveDuplicateConflict(Shell s, IVersionControlItem item, File[] files, InputStream[] streams) { return false; }
            public boolean resolveDuplicateFile(IVersionControlItem[] items, File f) { return false; }
        };
        IVersionControlBackgroundHelper background = new IVersionControlBackgroundHelper()
        {
            public void geBackgroundInfo(IProject project) { events.add("background " + project.getName()); }
            public void promptWithBackgroundInfo() { events.add("prompt"); }
            public void clearBackgroundInfo() { events.add("clear"); }
        };
        VCManager.addChangeListener(changes);
        VCManager.addViewSelectionListener(selections);
        VCManager.addVersionControlHelper(helper);
        VCManager.addVersionControlBackgroundHelper(background);

        // The update below must report a.txt as updated and new.txt as added, so the server copy
        // is changed first from another working copy.
        ViewJobs.serverChange(url + "/Notify", "other-V19", "a.txt", "new.txt");
        // The update is run on the project folder, and both events must be recorded before the job
        // goes on.
        check(VCManager.updateFile(true, file(p)) && events.containsAll(List.of("updated a.txt", "added new.txt")), "update events " + events);
        VersionControlView view = ViewJobs.view(ui);
        Tree tree = Driver.tree(view);
        // Opening the view calls all three background-helper methods; the wait also needs b.txt in
        // the tree before any event is sent.
        ui.waitFor(() -> events.containsAll(List.of("background Notify", "prompt", "clear")) && item(tree, "Notify", "b.txt") != null,
                   "background helper");
        // All four events are sent in one sync, each with e.item set to the project node. The
        // check expects selection and double-click to name b.txt and collapse and expand to name
        // Notify, so the first two follow the tree selection set just before.
        IVersionControlItem b = ui.sync(() -> {
            tree.setSelection(item(tree, "Notify", "b.txt"));
            for (int type : new int[] {SWT.Selection, SWT.MouseDoubleClick, SWT.Collapse, SWT.Expand})
            {
                Event e = new Event();
                e.item = item(tree, "Notify");
                tree.notifyListeners(type, e);
            }
            // The tree item's data under VC_TREE_ITEM_ITEM is the IVersionControlItem that the
            // check-ins below are given.
            return (IVersionControlItem) item(tree, "Notify", "b.txt").getData("VC_TREE_ITEM_ITEM");
        });
        check(events.containsAll(List.of("selected b.txt", "double b.txt", "collapsed Notify", "expanded Notify")), "view events " + events);

        // b.txt now differs from its base, and extra.txt is new and unversioned; only the helper's
        // resource list brings extra.txt into the check-in.
        write(p, "b.txt", "b\nlocal\n");
        write(p, "extra.txt", "extra\n");
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        // The head revision is kept so that the vetoed check-in must leave it unchanged and the
        // next one must raise it by exactly one, for example from 3 to 4.
        long head = repository.getLatestRevision();
        checkIn(ui, "vetoed", b);
        check(events.contains("pre-checkin") && repository.getLatestRevision() == head, "check-in vetoed");
        veto[0] = false;
        checkIn(ui, "with the helper's file", b);
        check(events.contains("post-checkin b.txt") && repository.getLatestRevision() == head + 1
              && repository.checkPath("Notify/extra.txt", -1) == SVNNodeKind.FILE, "checked in with the helper's file " + events);
        // Each remove call must return true; the && chain stops at the first false.
        check(VCManager.removeChangeListener(changes) && VCManager.removeViewSelectionListener(selections) && VCManager.removeVersionControlHelper(helper)
              && VCManager.removeVersionControlBackgroundHelper(background), "listeners removed");
        // The earlier events are cleared, so any event from the next update would have to come
        // from a listener that should already be gone.
        events.clear();
        check(VCManager.updateFile(true, file(p)) && events.isEmpty(), "no events after removal");
    }

    /**
     * Runs checkInItem on the display thread with the workbench shell as parent, and blocks the
     * test thread until the call returns.
     */
    static void checkIn(Driver ui, String comment, IVersionControlItem item) throws Exception
    {
        ui.sync(() -> {
            VCManager.checkInItem(true, page().getWorkbenchWindow().getShell(), comment, item);
            return null;
        });
    }

    /**
     * V20: the view offers the sample provider's items but no file excluded by the exclusion
     * extension point (see fragment.xml) or through VCManager, and a check-in leaves them out.
     */
    static void providers(Driver ui, String url) throws Exception
    {
        IProject p = Driver.versioned(url, "Excl", "a.txt", "a\n");
        // secret.txt is excluded by exact name and the .tmp files by regular expression;
        // excluded.txt and old.bak are left to the extension point.
        VCManager.addExcludedFile("secret.txt");
        VCManager.addExcludedFilePattern(".*\\.tmp");
        List<String> excluded = List.of("excluded.txt", "old.bak", "secret.txt", "x.tmp");
        // All five files are written to disk, including the excluded ones, so only the exclusions
        // can keep those out of the view and the commit.
        for (String name : List.of("new.txt", "excluded.txt", "old.bak", "secret.txt", "x.tmp"))
            write(p, name, name);
        Tree tree = Driver.tree(ViewJobs.view(ui));
        // new.txt appearing shows that the view has read the new files, so a missing excluded file
        // is not just a view that has not refreshed yet.
        ui.waitFor(() -> item(tree, "Excl", "new.txt") != null, "new file in the view");
        check(ui.sync(() -> item(tree, "Excl", "a.txt").getData("VC_TREE_ITEM_ITEM").getClass().getSimpleName().equals("FileSystemItem")
                            && excluded.stream().allMatch(n -> item(tree, "Excl", n) == null)), "sample items without the excluded files");
        checkIn(ui, "exclusions", VCManagerSVN.getManager().getProjectItem(p));
        // A revision of -1 asks SVNKit about HEAD: new.txt must be a file there, and each excluded
        // file must still be unversioned in the working copy.
        check(SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url)).checkPath("Excl/new.txt", -1) == SVNNodeKind.FILE
              && excluded.stream().allMatch(n -> status(p, n) == SVNStatusType.STATUS_UNVERSIONED), "checked in without the excluded files");
    }

    /** V21: the VCManager file API on a versioned project, checked against the working copy. */
    static void fileApi(Driver ui, String url) throws Exception
    {
        // There are four files so that rename, copy, move and delete each act on a different one.
        IProject p = Driver.versioned(url, "FileApi", "a.txt", "one\n", "b.txt", "two\n", "c.txt", "three\n", "d.txt", "four\n");
        IFolder lib = p.getFolder("lib");
        lib.create(true, true, null);
        SVNClientManager svn = SVNClientManager.newInstance();
        // With depth EMPTY, lib is scheduled for addition without any content, so later it holds
        // only c.txt moved in by the API.
        svn.getWCClient().doAdd(file(lib), false, false, false, SVNDepth.EMPTY, false, false);
        File a = file(p.getFile("a.txt"));
        check(VCManager.isUnderVersionControl(p) && VCManager.isUnderVersionControl(a), "versioned");
        // The file is written straight to disk, bypassing the workspace, so a.txt is the only file
        // that differs from its base.
        Files.writeString(a.toPath(), "one\nmore\n");
        check(VCManager.isModified(a) && !VCManager.isModified(file(p.getFile("b.txt"))), "isModified");
        check(text(VCManager.getBaseVersion(a)).equals("one\n") && text(VCManager.getLocalDifferences(a)).contains("+more"), "base and differences");
        // A path missing on the server must give null rather than an exception.
        check(text(VCManager.getServerContents(p, "b.txt")).equals("two\n") && text(VCManager.getServerContents(a)).equals("one\n")
              && VCManager.getServerContents(p, "none.txt") == null, "server contents");
        SVNInfo info = svn.getWCClient().doInfo(a, SVNRevision.WORKING);
        check(info.getAuthor().equals(VCManager.getLastChangeAuthor(a)) && info.getCommittedDate().equals(VCManager.getLastChangeDate(a)), "last change");
        // The regular expression [ab]\.txt matches a.txt and b.txt, and b.txt is not renamed until
        // later, so the count must be 2.
        check(Arrays.equals(VCManager.findFiles(p, "b.txt"), new String[] {"b.txt"}) && VCManager.findFilesRE(p, "[ab]\\.txt").length == 2, "find");
        check(VCManager.getResource(a).equals(p.getFile("a.txt")) && VCManager.getProject(VCManagerSVN.getManager().getProjectItem(p)) == p,
              "resource and project");
        check(VCManager.isVersionControlInternal(new File(file(p), ".svn/wc.db"))
              && Arrays.asList(VCManager.getInternalVersionControlFiles()).contains(".svn"), "internal files");

        // All four calls must return true; afterwards the old paths must be scheduled for deletion
        // and the new ones for addition in the working copy.
        check(VCManager.renameTo(p.getFile("b.txt"), p.getFile("b2.txt")) && VCManager.copy(p.getFile("a.txt"), p.getFile("a2.txt"))
              && VCManager.move(new IResource[] {p.getFile("c.txt")}, lib) && VCManager.delete(p.getFile("d.txt")), "rename, copy, move, delete");
        check(p.getFile("b2.txt").exists() && p.getFile("a2.txt").exists() && lib.getFile("c.txt").exists(), "workspace after the file API");
        check(List.of("b.txt", "c.txt", "d.txt").stream().allMatch(n -> status(p, n) == SVNStatusType.STATUS_DELETED)
              && List.of("b2.txt", "a2.txt", "lib/c.txt").stream().allMatch(n -> status(p, n) == SVNStatusType.STATUS_ADDED), "working copy after the file API");
        // loose.txt is never added, so this checks that delete also removes a file outside version
        // control.
        write(p, "loose.txt", "");
        check(!VCManager.isUnderVersionControl(file(p.getFile("loose.txt"))) && VCManager.delete(p.getFile("loose.txt")) && !p.getFile("loose.txt").exists(),
              "unversioned file deleted");
        // Moving a.txt into its own project, and findFiles on a project that was never checked
        // out, must both be refused with IllegalArgumentException.
        expect(() -> VCManager.move(new IResource[] {p.getFile("a.txt")}, p));
        expect(() -> VCManager.findFiles(Driver.project("FileApiLoose")));
    }

    interface Call
    {
        void run() throws Exception;
    }

    /**
     * Returns normally only on IllegalArgumentException; any other exception passes through, and a
     * call that completes without throwing fails the job.
     */
    static void expect(Call call) throws Exception
    {
        try
        {
            call.run();
        }
        catch (IllegalArgumentException e)
        {
            return;
        }
        throw new AssertionError("no IllegalArgumentException");
    }

    /**
     * V17: an update from a password-protected svnserve (started here on 127.0.0.1, anonymous
     * access off) asks for the login: cancelled, the realm is not asked again until the view's
     * reconnect; a wrong password asks again; the right one updates.
     */
    static void login(Driver ui, String url) throws Exception
    {
        File repository = new File(System.getProperty("vc.dir"), "repo-V17");
        // Setting anon-access to none forces every access to log in, and the realm is the name the
        // cancelled-realm list records.
        Files.writeString(new File(repository, "conf/svnserve.conf").toPath(),
                          "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\nrealm = V17\n");
        Files.writeString(new File(repository, "conf/passwd").toPath(), "[users]\nalice = secret\n");
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed again so
        // svnserve can listen on that port.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // svnserve must be found on the PATH. --foreground keeps it as this child process, so
        // destroy() stops it, and inheritIO sends its output to the test's.
        Process svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1", "--listen-port", "" + port,
                                              "-r", repository.getPath()).inheritIO().start();
        IProject p = null;
        try
        {
            ui.waitFor(() -> reachable(port), "svnserve");
            VersionControlView view = ViewJobs.view(ui);
            SVNURL projectUrl = SVNURL.parseURIEncoded("svn://127.0.0.1:" + port + "/Login");
            p = Driver.project("Login", "a.txt", "a\n");
            File dir = file(p);
            // The test's own SVNKit client logs in as alice directly, so the import, checkouts and
            // server commit never open the program's prompts.
            SVNClientManager svn = SVNClientManager.newInstance(null, BasicAuthenticationManager.newInstance("alice", "secret".toCharArray()));
            svn.getCommitClient().doImport(dir, projectUrl, "import", null, true, true, SVNDepth.INFINITY);
            svn.getUpdateClient().doCheckout(projectUrl, dir, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
            p.refreshLocal(IResource.DEPTH_INFINITE, null);
            // As in Driver.versioned, the project folder becomes a working copy in place and the
            // program is told its team directory.
            VCManagerSVN.updateTeamDir(p);
            // A second working copy commits a change, so the update has a new a.txt to fetch.
            File wc = new File(System.getProperty("vc.dir"), "other-V17");
            svn.getUpdateClient().doCheckout(projectUrl, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
            Files.writeString(new File(wc, "a.txt").toPath(), "changed on the server\n");
            svn.getCommitClient().doCommit(new File[] {wc}, false, "server change", null, null, false, false, SVNDepth.INFINITY);

            CompletableFuture<Boolean> update = update(ui, dir);
            ui.press(ui.dialog(UsernamePasswordDialog.class), "Cancel");
            // A cancelled login makes the update return false and leaves exactly one cancelled
            // realm.
            check(!update.get(60, TimeUnit.SECONDS) && SVNUtils.getCancelledRealms().length == 1, "cancelled login");
            // No dialog is answered here: if the realm were asked again, the update would wait on
            // the prompt and get would time out after 60 seconds.
            check(!update(ui, dir).get(60, TimeUnit.SECONDS), "cancelled realm not asked again");
            ViewJobs.press(ui, view, "ServersRefreshAction");
            check(SVNUtils.getCancelledRealms().length == 0, "reconnect clears the cancelled realms");
            update = update(ui, dir);
            // The wrong password must lead to a second prompt, which the next enter waits for
            // before answering it.
            enter(ui, "alice", "wrong");
            enter(ui, "alice", "secret");
            check(update.get(60, TimeUnit.SECONDS) && read(p, "a.txt").equals("changed on the server\n"),
                  "updated after the login");
        }
        finally
        {
            // The server is stopped and the project deleted with its content even when a check
            // fails, so no project is left for later jobs.
            svnserve.destroy();
            if (p != null)
                p.delete(true, true, null);
        }
    }

    /**
     * Updates the folder on another thread. The workbench window is made active first, as a window
     * manager does when the user comes back to it: the prompts open only over an active shell.
     */
    static CompletableFuture<Boolean> update(Driver ui, File dir) throws Exception
    {
        ui.sync(() -> {
            page().getWorkbenchWindow().getShell().forceActive();
            return null;
        });
        // supplyAsync runs the update on the common pool, off the display thread, while the test
        // thread answers the prompt.
        return CompletableFuture.supplyAsync(() -> VCManager.updateFile(true, dir));
    }

    /** Fills the next login prompt and presses OK; the workbench window becomes active again. */
    static void enter(Driver ui, String user, String password) throws Exception
    {
        Shell shell = ui.dialog(UsernamePasswordDialog.class);
        ui.sync(() -> {
            ((Text) Driver.field(shell.getData(), "m_username")).setText(user);
            ((Text) Driver.field(shell.getData(), "m_password")).setText(password);
            // The OK button is matched by its exact text; unlike Driver.press, no mnemonic marker
            // is stripped.
            Driver.find(shell, Button.class, b -> b.getText().equals("OK")).notifyListeners(SWT.Selection, new Event());
            page().getWorkbenchWindow().getShell().forceActive();
            return null;
        });
    }

    /**
     * Returns true once a connection is accepted and false on any failure; the socket is closed
     * right away by try-with-resources.
     */
    static boolean reachable(int port)
    {
        try (Socket s = new Socket("127.0.0.1", port))
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
