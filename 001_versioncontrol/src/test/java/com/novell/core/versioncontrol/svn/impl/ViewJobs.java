/*
 * Drives the version control view, its dialogs, the compare editor, the window's status icon and
 * the preference page through SWT events, and checks what they show against the Subversion working
 * copy and server. Each registered job first creates a versioned project and often commits a
 * competing change with serverChange, then opens the view with view, which also presses Refresh.
 * The jobs reach private widgets and fields through Driver.field and run all widget work inside
 * ui.sync or ui.async. Two jobs set the polling preferences SCHEDULE and INTERVAL and reset them
 * to their defaults before they return, so later jobs see the default schedule.
 */
package com.novell.core.versioncontrol.svn.impl;

import static com.novell.core.versioncontrol.svn.impl.Driver.VIEW;
import static com.novell.core.versioncontrol.svn.impl.Driver.check;
import static com.novell.core.versioncontrol.svn.impl.Driver.item;
import static com.novell.core.versioncontrol.svn.impl.Driver.page;
import static com.novell.core.versioncontrol.svn.impl.Driver.tree;
import static com.novell.core.versioncontrol.svn.impl.Driver.write;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

import com.novell.core.CoreImages;
import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.svn.compare.LightItemWrapper;
import com.novell.core.versioncontrol.svn.compare.SVNCompareNavigator;
import com.novell.core.versioncontrol.svn.compare.tree.SVNCompareTree;
import com.novell.core.versioncontrol.svn.view.ViewMessages;
import com.novell.core.versioncontrol.svn.view.VersionControlView;

/**
 * Jobs of the version control view, its dialogs, the compare editor, the status icon and the
 * preference page (V8, V10, V14-V16); the manager's API and login jobs are in ManagerJobs.
 */
class ViewJobs
{
    /**
     * Preference key for the polling interval in minutes; the view converts it to milliseconds, so
     * 1 becomes 60000 and 7 becomes 420000.
     */
    static final String INTERVAL = "com.novell.core.versioncontrol.pollingInterval";
    static final String SCHEDULE = "com.novell.core.versioncontrol.schedulepolling";

    /**
     * Adds the V8, V10 and V14 to V16 jobs to JobsStartup.JOBS, then registers ManagerJobs in the
     * same call.
     */
    static void register()
    {
        JobsStartup.JOBS.put("V8", ViewJobs::compare);
        JobsStartup.JOBS.put("V10", ViewJobs::properties);
        JobsStartup.JOBS.put("V14", ViewJobs::versionControlView);
        JobsStartup.JOBS.put("V15", ViewJobs::statusIcon);
        JobsStartup.JOBS.put("V16", ViewJobs::preferences);
        ManagerJobs.register();
    }

    /**
     * V8: the view's Compare opens the compare editor with the project's revisions and the changed
     * file (a sample light item), whose differences show; a revision picked from the history
     * becomes the left side.
     */
    static void compare(Driver ui, String url) throws Exception
    {
        // The arguments after the project name are file name and content pairs, so this creates
        // a.txt and b.txt, but only a.txt is changed on both sides below.
        IProject p = Driver.versioned(url, "Cmp", "a.txt", "one\n", "b.txt", "same\n");
        // Commits "changed on the server\n" to a.txt from a second working copy, so a.txt differs
        // both locally and on the server.
        serverChange(url + "/Cmp", "other-V8", "a.txt");
        write(p, "a.txt", "one\nlocal\n");
        view(ui);
        ui.popup("Compare", "Cmp");
        ui.waitFor(() -> page().getActiveEditor() instanceof SVNCompareNavigator, "compare editor");
        SVNCompareNavigator editor = ui.sync(() -> (SVNCompareNavigator) page().getActiveEditor());
        Table history = ui.sync(() -> ((TableViewer) Driver.field(editor, "m_table")).getTable());
        Tree changes = ui.sync(() -> ((SVNCompareTree) Driver.field(editor, "m_tree")).getTree());
        // Expects exactly two rows, the working copy first and then revision 2, the one
        // serverChange just committed.
        check(ui.sync(() -> history.getItemCount() == 2 && history.getItem(0).getText(0).equals("Working Copy")
                            && history.getItem(1).getText(0).equals("2")), "revisions of the project");
        // Only a.txt changed, so the tree holds the project with a single child, and that child's
        // item must be a FileSystemLightItem.
        check(ui.sync(() -> changes.getItemCount() == 1 && changes.getItem(0).getItemCount() == 1
                            && ((LightItemWrapper) item(changes, "Cmp", "a.txt").getData("VC_TREE_ITEM_ITEM")).getItem().getClass()
                                .getSimpleName().equals("FileSystemLightItem")), "changed files");
        // Selecting the file and then firing the toolbar item's Selection event has the same
        // effect as clicking Show Compare with a.txt highlighted.
        ui.sync(() -> {
            changes.setSelection(item(changes, "Cmp", "a.txt"));
            ((ToolItem) Driver.field(editor, "m_showCompareItem")).notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // The left side is the local file and the right side is the server's text, joined by sides
        // as "left|right".
        ui.waitFor(() -> sides(editor).equals("one\nlocal\n|changed on the server\n"), "differences of a.txt");
        // The Select as Left control reacts to MouseDown, not Selection, and must fire before a
        // history row is picked, so the picked revision goes to the left side.
        ui.sync(() -> {
            ((Widget) Driver.field(editor, "m_selectAsLeft")).notifyListeners(SWT.MouseDown, new Event());
            history.setSelection(1);
            history.notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // Both sides now hold revision 2, the server's text.
        ui.waitFor(() -> sides(editor).equals("changed on the server\n|changed on the server\n"), "revision 2 on the left");
        boolean[] done = new boolean[1];
        // Opens Check In Project... and cancels it while the compare editor is open; done is set
        // once the dialog has been handled.
        ProjectJobs.press(ui, ProjectJobs.openAdd(ui, done, "Cmp"), "Cancel");
        ui.waitFor(() -> done[0], "Check In Project... beside the compare editor");
        ui.sync(() -> page().closeEditor(editor, false));
        // Closing the editor must also dispose the revision popup shell it created.
        check(ui.sync(() -> ((Shell) Driver.field(editor, "m_historyShell")).isDisposed()), "the revision popup gone with the editor");
    }

    /** The left and right text of the compare editor's viewer, as "left|right". */
    static String sides(SVNCompareNavigator editor)
    {
        // Any failure, such as a null input or a side that is not a stream accessor before the
        // viewer is filled, is returned as text rather than thrown.
        try
        {
            DiffNode node = (DiffNode) ((Viewer) Driver.field(Driver.field(editor, "m_viewer"), "m_viewer")).getInput();
            return text(((IStreamContentAccessor) node.getLeft()).getContents()) + "|" + text(((IStreamContentAccessor) node.getRight()).getContents());
        }
        catch (Exception e)
        {
            // The exception text never equals the expected "left|right" value, so waitFor keeps
            // polling until the viewer is ready.
            return e.toString();
        }
    }

    /** V10: the view's Properties shows location, user, date and comment; VCManager.getProjectProperties gives them too. */
    static void properties(Driver ui, String url) throws Exception
    {
        // Reads the working copy's info straight from SVNKit so the dialog can be checked against
        // the real author and commit date.
        IProject p = Driver.versioned(url, "Props", "a.txt", "a");
        SVNInfo info = SVNClientManager.newInstance().getWCClient().doInfo(file(p), SVNRevision.WORKING);
        view(ui);
        ui.popup("Properties", "Props");
        Shell shell = ui.shell(s -> s.getText().equals("Properties"), "properties dialog");
        List<String> shown = ui.sync(() -> {
            List<String> texts = new ArrayList<String>();
            // ArrayList.add always returns true, so the predicate is always false; no Text
            // matches, and each Text visited adds its content to the list.
            Driver.find(shell, Text.class, t -> !texts.add(t.getText()));
            return texts;
        });
        // The dialog must show the commit date in the default locale's short date and short time
        // format for containsAll to match.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(info.getCommittedDate());
        check(shown.containsAll(List.of(url + "/Props", info.getAuthor(), date, "import")), "properties shown: " + shown);
        ui.press(shell, "OK");
        ui.waitFor(shell::isDisposed, "properties closed");
        Properties props = VCManager.getProjectProperties(p);
        // Unlike the dialog, the DATE property is compared with Date.toString() of the commit
        // date.
        check(props.getProperty(VCManager.USER).equals(info.getAuthor()) && props.getProperty(VCManager.REPOSITORY_LOCATION).equals(url + "/Props")
              && props.getProperty(VCManager.DATE).equals(info.getCommittedDate().toString()), "project properties " + props);
        // a project not checked in has no author
        IProject fresh = Driver.project("Fresh", "a.txt", "a");
        // A project that is not versioned must still yield a non-null Properties object.
        ui.waitFor(() -> VCManager.getProjectProperties(fresh) != null, "properties of a project not checked in");
    }

    /**
     * V14: after a refresh the view shows the status overlays (updates on the server, a file added
     * there, then a local change and an unversioned file); its toolbar collapses, expands and
     * filters; its state is saved and restored; it polls on the preference schedule.
     */
    static void versionControlView(Driver ui, String url) throws Exception
    {
        // Both a.txt and b.txt exist locally, but only b.txt changes on the server, and new.txt is
        // added there.
        IProject p = Driver.versioned(url, "Overlay", "a.txt", "a\n", "b.txt", "b\n");
        serverChange(url + "/Overlay", "other-V14", "b.txt", "new.txt");
        VersionControlView view = view(ui);
        Tree tree = tree(view);
        // The project row gets the "new resource" overlay because new.txt exists only on the
        // server; b.txt gets the "updates available" overlay.
        ui.waitFor(() -> overlay(tree, "updates_available_v2_12", "Overlay", "b.txt") && overlay(tree, "new_resource_updates_avail_12", "Overlay"),
                   "server overlays");
        write(p, "a.txt", "a\nlocal\n");
        ui.waitFor(() -> overlay(tree, "local_modification_12", "Overlay", "a.txt"), "modified overlay");
        // An empty file that was never added to Subversion, so the view must mark it as not
        // versioned.
        write(p, "loose.txt", "");
        ui.waitFor(() -> overlay(tree, "not_versioned_12", "Overlay", "loose.txt"), "unversioned overlay");

        // The collapse and expand actions work on the selection, so the project row is selected
        // first.
        ui.sync(() -> {
            tree.setSelection(item(tree, "Overlay"));
            return null;
        });
        press(ui, view, "ViewCollapseAction");
        check(ui.sync(() -> !item(tree, "Overlay").getExpanded()), "collapsed");
        press(ui, view, "ViewExpandAction");
        check(ui.sync(() -> item(tree, "Overlay").getExpanded()), "expanded");
        filter(ui, view, "Overlay");
        ui.waitFor(() -> item(tree, "Overlay") == null, "filtered out");
        filter(ui, view, null);
        ui.waitFor(() -> item(tree, "Overlay") != null, "shown again");

        // SCHEDULE true with INTERVAL 1 makes the reopened view poll every 60000 ms, as the check
        // on m_pollingInterval below confirms.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setValue(SCHEDULE, true);
        store.setValue(INTERVAL, 1);
        ui.sync(() -> {
            tree.setSelection(item(tree, "Overlay", "b.txt"));
            // Hiding the view writes VCViewState.xml, which the file read below depends on; b.txt
            // is selected first so the state includes a selection.
            page().hideView(view);
            return null;
        });
        String state = Files.readString(Activator.getDefault().getStateLocation().append("VCViewState.xml").toFile().toPath());
        // The saved text must name the selected file path and hold an entry for the Overlay
        // project.
        check(state.contains("Overlay,b.txt,;") && state.contains("^Overlay=true"), "state saved: " + state);
        VersionControlView reopened = view(ui);
        Tree tree2 = tree(reopened);
        // The reopened view must select the same b.txt item by itself, restored from the saved
        // state.
        ui.waitFor(() -> tree2.getSelection().length == 1 && tree2.getSelection()[0] == item(tree2, "Overlay", "b.txt"), "state restored");
        check((Long) Driver.field(reopened, "m_pollingInterval") == 60000L && (Boolean) Driver.field(reopened, "m_scheduleViewRefresh"), "polling preference");
        Object thread = Driver.field(reopened, "m_statusThread");
        // Waits 30 seconds before polling the count, so most of the one-minute interval has
        // already passed when waitFor starts.
        Thread.sleep(30000);
        ui.waitFor(() -> (Integer) Driver.field(thread, "m_count") >= 2, "second status poll a minute after the first");
        // Resets the schedule so later jobs do not run with one-minute polling.
        store.setToDefault(SCHEDULE);
        store.setToDefault(INTERVAL);
        ui.sync(() -> {
            page().hideView(reopened);
            return null;
        });
    }

    /**
     * V15: the window's status icon shows what the view found (the highest state of all projects),
     * offers a compare of the out-of-date project and shows the view on a double-click.
     */
    static void statusIcon(Driver ui, String url) throws Exception
    {
        // Creates revision 1, and serverChange adds revision 2, so the project is out of date.
        Driver.versioned(url, "Trim", "a.txt", "a\n");
        serverChange(url + "/Trim", "other-V15", "a.txt");
        VersionControlView view = view(ui);
        // The status icon is the manager's window contribution; the job fails if there is none.
        Object contrib = VCManagerSVN.getManager().getVersionControlWindowContribution();
        check(contrib != null, "status icon in the window");
        Label label = (Label) Driver.field(contrib, "m_label");
        // Both the tooltip and an image other than the up-to-date icon must show the out-of-date
        // state.
        ui.waitFor(() -> label.isVisible() && label.getToolTipText().contains("Trim has updates on the server.")
                   && label.getImage() != CoreImages.getImage("icons/version_control/status_up_to_date_16.png"), "out-of-date status icon");
        ui.sync(() -> {
            // Firing Show first lets the menu's show listeners build its items before "Compare
            // Trim" is looked up.
            label.getMenu().notifyListeners(SWT.Show, new Event());
            MenuItem compare = Arrays.stream(label.getMenu().getItems()).filter(m -> m.getText().equals("Compare Trim")).findFirst().orElseThrow();
            compare.notifyListeners(SWT.Selection, new Event());
            return null;
        });
        ui.waitFor(() -> page().getActiveEditor() instanceof SVNCompareNavigator && page().getActiveEditor().getTitle().contains("Trim"),
                   "compare editor from the status icon");
        ui.sync(() -> {
            // The view is hidden first so the double-click is what must bring it back.
            page().closeAllEditors(false);
            page().hideView(view);
            label.notifyListeners(SWT.MouseDoubleClick, new Event());
            return null;
        });
        ui.waitFor(() -> page().findView(VIEW) != null, "view shown by a double-click");
    }

    /**
     * V16: the preference page shows the defaults, refuses 0 minutes and stores a changed schedule
     * and interval, which the open view takes at once.
     */
    static void preferences(Driver ui, String url) throws Exception
    {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // Starts from the defaults so the page shows 5 minutes with the schedule off.
        store.setToDefault(SCHEDULE);
        store.setToDefault(INTERVAL);
        // Checks the store's defaults: 5 minutes, schedule off and project update on.
        check(store.getDefaultInt(INTERVAL) == 5 && !store.getDefaultBoolean(SCHEDULE)
              && store.getDefaultBoolean("com.novell.core.versioncontrol.projectUpdate"), "defaults");
        VersionControlView view = ui.view();
        // Kept so the check at the end can show that applying the page replaced the view's status
        // thread.
        Object thread = Driver.field(view, "m_statusThread");
        // Opened asynchronously because open() blocks until the dialog closes, which would stall
        // this job on the UI thread.
        ui.async(() -> PreferencesUtil.createPreferenceDialogOn(null, "com.novell.core.versioncontrol.preferences", null, null).open());
        Shell shell = ui.dialog(PreferenceDialog.class);
        PreferencePage page = ui.sync(() -> (PreferencePage) ((PreferenceDialog) shell.getData()).getSelectedPage());
        Button schedule = ui.sync(() -> Driver.find(shell, Button.class, b -> b.getText().equals("Check the repository status regularly")));
        // The interval field editor's textField is read by reflection because the page does not
        // expose it.
        Text interval = ui.sync(() -> (Text) Driver.field(Driver.field(page, "m_pollingInterval"), "textField"));
        // With the schedule off, the interval box is disabled and shows the default 5.
        check(ui.sync(() -> !schedule.getSelection() && interval.getText().equals("5") && !interval.isEnabled()), "defaults shown");
        ui.sync(() -> {
            schedule.setSelection(true);
            schedule.notifyListeners(SWT.Selection, new Event());
            // type returns true only so this lambda has a value to return.
            return type(interval, "0");
        });
        // 0 minutes leaves the page invalid, so it cannot be applied.
        check(ui.sync(() -> interval.isEnabled() && !page.isValid()), "0 minutes refused");
        check(ui.sync(() -> type(interval, "7") && page.isValid()), "7 minutes accepted");
        Button update = ui.sync(() -> Driver.find(shell, Button.class, b -> b.getText().equals(ViewMessages.project_update)));
        ui.sync(() -> {
            update.setSelection(false);
            update.notifyListeners(SWT.Selection, new Event());
            return null;
        });
        ui.press(shell, "Apply");
        // After Apply, the project update checkbox that was just cleared must still be enabled.
        check(ui.sync(update::isEnabled), "project update can be checked again");
        ui.press(shell, "Apply and Close");
        ui.waitFor(shell::isDisposed, "preferences closed");
        // The value must be the same in the JFace store and in the plug-in's Preferences object.
        check(store.getInt(INTERVAL) == 7 && store.getBoolean(SCHEDULE) && Activator.getDefault().getPluginPreferences().getInt(INTERVAL) == 7,
              "stored in the plug-in's preference store");
        // 7 minutes times 60000 ms gives 420000, and the view must have started a new status
        // thread.
        check((Long) Driver.field(view, "m_pollingInterval") == 420000L && Driver.field(view, "m_statusThread") != thread, "the open view rescheduled");
        store.setToDefault(SCHEDULE);
        store.setToDefault(INTERVAL);
        // Resets all three keys so later jobs start from the defaults.
        store.setToDefault("com.novell.core.versioncontrol.projectUpdate");
    }

    /**
     * setText alone sends no key event, so KeyUp stands in for the user's typing and lets key
     * listeners check the value.
     */
    static boolean type(Text t, String s)
    {
        t.setText(s);
        t.notifyListeners(SWT.KeyUp, new Event());
        return true;
    }

    /** Someone else commits a change to the first file and adds the others, in a second working copy. */
    static void serverChange(String projectUrl, String dir, String changed, String... added) throws Exception
    {
        SVNClientManager svn = SVNClientManager.newInstance();
        // Each call needs a fresh directory under the vc.dir system property, so callers pass a
        // unique name such as "other-V8".
        File wc = new File(System.getProperty("vc.dir"), dir);
        // Checks out HEAD with full depth into the second working copy.
        svn.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(projectUrl), wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        Files.writeString(new File(wc, changed).toPath(), "changed on the server\n");
        for (String name : added)
        {
            Files.writeString(new File(wc, name).toPath(), "added on the server\n");
            // Each file is added with depth EMPTY because it is a single file.
            svn.getWCClient().doAdd(new File(wc, name), false, false, false, SVNDepth.EMPTY, false, false);
        }
        // All changes and additions go in as one commit, so each call adds exactly one revision.
        svn.getCommitClient().doCommit(new File[] {wc}, false, "server change", null, null, false, false, SVNDepth.INFINITY);
    }

    /** Checks the named item in the view's filter dialog (null: Select None) and presses OK. */
    static void filter(Driver ui, VersionControlView view, String name) throws Exception
    {
        // Run asynchronously because the action opens the modal Filter dialog and would block this
        // job until it closes.
        ui.async(() -> action(view, "ViewFilterAction").run());
        Shell shell = ui.shell(s -> s.getText().equals("Filter"), "filter dialog");
        if (name == null)
            ui.press(shell, "Select None");
        else
            ui.sync(() -> {
                // Uses the first Tree in the dialog; checking the project's box is what filters it
                // out of the view.
                item(Driver.find(shell, Tree.class, t -> true), name).setChecked(true);
                return null;
            });
        ui.press(shell, "OK");
        ui.waitFor(shell::isDisposed, "filter dialog closed");
    }

    /** Presses the view's toolbar button of that action class. */
    static void press(Driver ui, VersionControlView view, String action) throws Exception
    {
        ui.sync(() -> {
            action(view, action).run();
            return null;
        });
    }

    /**
     * Matches the toolbar action by its class's simple name and fails the job when there is no
     * such action.
     */
    static IAction action(VersionControlView view, String type)
    {
        for (IContributionItem c : view.getViewSite().getActionBars().getToolBarManager().getItems())
            if (c instanceof ActionContributionItem a && a.getAction().getClass().getSimpleName().equals(type))
                return a.getAction();
        throw new AssertionError("no toolbar action " + type);
    }

    static boolean overlay(Tree tree, String icon, String... path)
    {
        TreeItem i = item(tree, path);
        // The image in column 1 is compared by reference, so the check passes only when the tree
        // holds the very object CoreImages.getImage returns for that path.
        return i != null && i.getImage(1) == CoreImages.getImage("icons/version_control/" + icon + ".png");
    }

    /**
     * Shows the version control view as the plug-in does and presses its Refresh, as a user does
     * after projects were versioned outside the program.
     */
    static VersionControlView view(Driver ui) throws Exception
    {
        VersionControlView view = ui.view();
        // Refresh makes the view pick up projects that were versioned directly through SVNKit.
        press(ui, view, "ViewRefreshAction");
        return view;
    }

    static File file(IResource r)
    {
        return r.getLocation().toFile();
    }

    static String text(InputStream in) throws Exception
    {
        // The try-with-resources closes the stream even when reading fails.
        try (InputStream s = in)
        {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
