/*
 * Registers the UI test jobs V1, V1E, V2, V3, V3E, V11 and V12 in the shared JobsStartup.JOBS map,
 * keyed by scenario code. Each job gets a driver and a repository root URL, drives the plug-in's
 * wizards and dialogs, and then checks the result against the repository through SVNKit. The jobs
 * reach private widgets and state by name with Driver.field, and do this inside ui.sync because
 * SWT widgets may only be touched on the UI thread. Wizards are started with ui.async so that a
 * modal dialog does not block the job, and a one-element done flag is set in a finally block so
 * the job can wait for the wizard to return. The helpers idle, pressEnabled and until make the job
 * wait for background validation, enabled buttons or a final state before it checks anything.
 */
package com.novell.core.versioncontrol.svn.impl;

import static com.novell.core.versioncontrol.svn.impl.Driver.check;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import com.novell.core.ui.MessageLinkDialog;
import com.novell.core.ui.widgets.HistoryTextField;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.impl.CompoundProgressDialog;
import com.novell.core.versioncontrol.impl.DeleteProjectCommentDialog;
import com.novell.core.versioncontrol.impl.RestoreCommentDialog;
import com.novell.core.versioncontrol.impl.UsernamePasswordDialog;
import com.novell.core.versioncontrol.svn.view.VersionControlView;
import com.novell.core.versioncontrol.svn.view.ViewMessages;

/**
 * V1 add a project to a repository, V2 repository browser, V3 import, V11 delete from the
 * repository, V12 project deleted on the server; and their error paths.
 */
class ProjectJobs
{
    /**
     * Only fills the map; each lambda runs later, when its key is chosen, with the driver and the
     * repository URL.
     */
    static void register()
    {
        JobsStartup.JOBS.put("V1", (ui, url) -> {
            // as in a new workspace: Check In Project... is enabled once a project is created
            for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
                p.delete(false, true, null);
            // The action is found by walking the workbench menus, which must happen on the UI
            // thread.
            IAction checkIn = ui.sync(ProjectJobs::checkInAction);
            ui.waitFor(() -> !checkIn.isEnabled(), "Check In disabled with no project");
            // Creating the project is what should enable Check In, which openAdd waits for.
            IProject project = Driver.project("Added", "a.txt", "a");
            // A one-element array lets the lambda started in openAdd report, from its finally
            // block, that the action's run returned.
            boolean[] done = new boolean[1];
            ProjectAddDialog page = openAdd(ui, done, "Added");
            location(ui, page, url, "projects/Added");
            check(page.isPageComplete(), "page complete");
            // This text must come back as the svn:log of the latest revision, which is checked
            // below.
            ui.sync(() -> { ((Text) Driver.field(page, "m_comment")).setText("first version"); return null; });
            press(ui, page, "OK");
            // The progress dialog's OK is pressed only once enabled, so the commit has finished
            // before the repository is read.
            pressEnabled(ui, ui.dialog(CompoundProgressDialog.class), "OK");
            ui.waitFor(() -> done[0], "the snapshot");
            SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url + "/projects/Added"));
            // A revision of -1 asks checkPath about HEAD.
            check(SVNNodeKind.FILE.equals(repo.checkPath("a.txt", -1)), "a.txt in the repository");
            check("first version".equals(repo.getRevisionPropertyValue(repo.getLatestRevision(), SVNRevisionProperty.LOG).getString()), "the comment");
            check(VCManagerSVN.isUnderVersionControl(project.getLocation().toFile()), "versioned");
        });
        JobsStartup.JOBS.put("V1E", (ui, url) -> {
            // An already versioned project at url/Taken gives the clash cases below something to
            // collide with.
            Driver.versioned(url, "Taken", "a.txt", "a");
            Driver.project("Refused");
            boolean[] done = new boolean[1];
            ProjectAddDialog page = openAdd(ui, done, "Refused");
            // A path under the vc.dir folder that does not exist gives the dir_not_exist error.
            String missing = System.getProperty("vc.dir") + "/missing";
            location(ui, page, "file://" + missing, "Refused");
            check(NLS.bind(SVNMessages.dir_not_exist, missing).equals(page.getErrorMessage()), "error " + page.getErrorMessage());
            // The vc.dir folder exists but is not a repository, which gives dir_no_repo instead.
            location(ui, page, "file://" + System.getProperty("vc.dir"), "Refused");
            check(NLS.bind(SVNMessages.dir_no_repo, System.getProperty("vc.dir")).equals(page.getErrorMessage()), "error " + page.getErrorMessage());
            location(ui, page, url, "Taken");
            check(SVNMessages.project_exists_error.equals(page.getErrorMessage()), "error " + page.getErrorMessage());
            // A path below an existing project is refused with its own message, separate from an
            // exact match with Taken.
            location(ui, page, url, "Taken/Refused");
            check(SVNMessages.project_exists_parent_error.equals(page.getErrorMessage()), "error " + page.getErrorMessage());
            check(!page.isPageComplete(), "page incomplete");
            // Switching to the versioned project and back must leave the page incomplete, so the
            // earlier validation state survives a change of project.
            choose(ui, page, "Taken");
            choose(ui, page, "Refused");
            idle(ui, page);
            check(!page.isPageComplete(), "page incomplete after a versioned project");
            press(ui, page, "Cancel");
            // Cancel still lets run return, so done becomes true through the finally block in
            // openAdd.
            ui.waitFor(() -> done[0], "the cancelled snapshot");
        });
        JobsStartup.JOBS.put("V2", (ui, url) -> {
            // With makeParents true, a and a/b are created in one commit.
            SVNClientManager.newInstance().getCommitClient().doMkDir(new SVNURL[] { SVNURL.parseURIEncoded(url + "/a/b") }, "folders", null, true);
            Driver.project("Browsed");
            boolean[] done = new boolean[1];
            ProjectAddDialog page = openAdd(ui, done, "Browsed");
            location(ui, page, url, "");
            Button browse = (Button) Driver.field(page, "m_browse");
            // The browse button becomes enabled only after the location has been validated.
            ui.waitFor(browse::isEnabled, "the browse button");
            // The button opens a modal browser, so it is pressed asynchronously and the job goes
            // on to find the dialog.
            ui.async(() -> browse.notifyListeners(SWT.Selection, new Event()));
            RepositoryBrowser browser = page(ui, RepositoryBrowser.class);
            // A missing URL must give an error and the root URL none; the check pairs the null
            // error with the URL equality, so both cases use one line.
            for (String listed : new String[] { url + "/nope", url })
            {
                ui.sync(() -> {
                    Combo combo = ((HistoryTextField) Driver.field(browser, "m_urlText")).getComboControl();
                    combo.setText(listed);
                    combo.notifyListeners(SWT.DefaultSelection, new Event());
                    return null;
                });
                check((browser.getErrorMessage() == null) == listed.equals(url), "error " + browser.getErrorMessage());
            }
            ui.sync(() -> {
                TreeViewer tree = (TreeViewer) Driver.field(browser, "m_tree");
                TreeItem a = tree.getTree().getItem(0);
                check("a".equals(a.getText()), "folder a");
                // Expanding one level creates the child item for b, which is then selected.
                tree.expandToLevel(a.getData(), 1);
                tree.setSelection(new StructuredSelection(a.getItem(0).getData()));
                return null;
            });
            press(ui, browser, "OK");
            Text path = (Text) Driver.field(page, "m_path");
            // The path becomes the chosen folder followed by the project name, here a/b/Browsed.
            ui.waitFor(() -> "a/b/Browsed".equals(path.getText()), "the chosen folder");
            idle(ui, page);
            check(page.isPageComplete(), "page complete");
            press(ui, page, "Cancel");
            ui.waitFor(() -> done[0], "the cancelled snapshot");
        });
        JobsStartup.JOBS.put("V3", (ui, url) -> {
            // share leaves Imported in the repository at group/Imported and removes it from the
            // workspace, so the import has something to bring back.
            share(url + "/group", "Imported");
            boolean[] done = new boolean[1];
            ProjectImportPage page = openImport(ui, done, url);
            TreeViewer tree = (TreeViewer) Driver.field(page, "m_projectsList");
            Text location = (Text) Driver.field(page, "m_location");
            ui.sync(() -> {
                String chosen = location.getText();
                // Setting another value and then the original one fires two Modify events, so the
                // page validates its own location again while the text ends unchanged.
                location.setText(System.getProperty("vc.dir"));
                location.setText(chosen);
                return null;
            });
            check(!page.isPageComplete(), "page incomplete with no project chosen");
            ui.sync(() -> {
                TreeItem group = tree.getTree().getItem(0);
                // The project item sits two levels below the first top item, so the tree is
                // expanded to depth 2 before the grandchild exists.
                tree.expandToLevel(group.getData(), 2);
                TreeItem leaf = group.getItem(0).getItem(0);
                check("Imported".equals(leaf.getText()), "project Imported");
                tree.setSelection(new StructuredSelection(leaf.getData()));
                return null;
            });
            // Finish opens a modal update dialog, so the press is deferred and the OK of that
            // dialog is then pressed once it is enabled.
            ui.pressLater(ui.sync(page::getShell), "Finish");
            pressEnabled(ui, ui.dialog(UpdateDialog.class), "OK");
            ui.waitFor(() -> done[0], "the import");
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Imported");
            // The imported project opens in the background, so its file is waited for rather than
            // checked at once.
            ui.waitFor(() -> project.getFile("a.txt").exists(), "the imported project open");
            check(VCManagerSVN.isUnderVersionControl(project.getLocation().toFile()), "versioned");
            Tree view = Driver.tree(ui.view());
            ui.waitFor(() -> Driver.item(view, true, "Imported", "a.txt") != null, "the imported project in the view");
            // The view must show the project's files but not its .svn administrative folder.
            check(ui.sync(() -> Driver.item(view, "Imported", ".svn") == null), "no .svn in the view");
            // into a folder below the workspace: the project is where it was checked out
            File sub = new File(project.getWorkspace().getRoot().getLocation().toFile(), "sub");
            // mkdir returns false if the folder already exists, which fails the check.
            check(sub.mkdir(), "folder sub");
            share(url + "/nest", "Nested");
            boolean[] nestedDone = new boolean[1];
            ProjectImportPage nested = openImport(ui, nestedDone, url + "/nest");
            // Selects the Nested project and types sub as the destination, so the checkout goes
            // below the workspace root.
            select(ui, nested, "Nested", sub.getPath());
            ui.pressLater(ui.sync(nested::getShell), "Finish");
            pressEnabled(ui, ui.dialog(UpdateDialog.class), "OK");
            ui.waitFor(() -> nestedDone[0], "the import into sub");
            IProject moved = project.getWorkspace().getRoot().getProject("Nested");
            check(new File(sub, "Nested").equals(moved.getLocation().toFile()) && moved.getFile("a.txt").exists(), "Nested in sub: " + moved.getLocation());
        });
        JobsStartup.JOBS.put("V3E", (ui, url) -> {
            Driver.versioned(url, "Clash", "a.txt", "a");
            SVNClientManager.newInstance().getCommitClient().doMkDir(new SVNURL[] { SVNURL.parseURIEncoded(url + "/empty") }, "folder", null, true);
            boolean[] done = new boolean[1];
            // A URL that does not exist gives a warning message, not an error, and lists nothing.
            ProjectImportPage page = openImport(ui, done, url + "/missing");
            TreeViewer tree = (TreeViewer) Driver.field(page, "m_projectsList");
            check(SVNMessages.not_found_warning.equals(page.getMessage()), "warning " + page.getMessage());
            // An existing but empty folder lists no projects, so the page stays incomplete.
            serverURL(ui, page, url + "/empty");
            check(ui.sync(tree.getTree()::getItemCount) == 0, "no projects");
            check(!page.isPageComplete(), "page incomplete");
            // Gone is shared at the root, so listing the root again shows both Clash and Gone.
            share(url, "Gone");
            serverURL(ui, page, url);
            ui.sync(() -> {
                TreeItem clash = tree.getTree().getItem(0);
                tree.expandToLevel(clash.getData(), 1);
                tree.setSelection(new StructuredSelection(clash.getItem(0).getData()));
                return null;
            });
            // Clash is still a workspace project, so Finish is refused with a message naming the
            // project and the destination location read next.
            ui.pressLater(ui.sync(page::getShell), "Finish");
            String location = ui.sync(((Text) Driver.field(page, "m_location"))::getText);
            ui.waitFor(() -> NLS.bind(SVNMessages.local_already_exists, "Clash", location).equals(page.getMessage()), "local project exists");
            // a project gone from the server since it was listed: the failed checkout is reported
            select(ui, page, "Gone", location);
            // The project is deleted on the server after it was listed, so the checkout started by
            // Finish fails.
            SVNClientManager.newInstance().getCommitClient().doDelete(new SVNURL[] { SVNURL.parseURIEncoded(url + "/Gone") }, "gone");
            ui.pressLater(ui.sync(page::getShell), "Finish");
            Shell update = ui.dialog(UpdateDialog.class);
            Thread.sleep(2000); // the checkout fails at once; Cancel would otherwise cancel it
            ui.pressLater(update, "Cancel");
            // The failure is reported in a MessageDialog titled Error, which must be closed before
            // the wizard returns.
            Shell error = ui.shell(s -> s.getData() instanceof MessageDialog && "Error".equals(s.getText()), "the import error");
            ui.press(error, "OK");
            ui.waitFor(() -> done[0], "the failed import");
        });
        JobsStartup.JOBS.put("V11", (ui, url) -> {
            IProject project = Driver.versioned(url, "Deleted", "a.txt", "a");
            // Runs the view's delete action on the project, then confirms and enters the log
            // comment.
            ui.popup(ViewMessages.delete, "Deleted");
            ui.press(ui.dialog(MessageLinkDialog.class), "Yes");
            ui.comment(DeleteProjectCommentDialog.class, "no longer needed");
            // until also fails if a login prompt appears while it waits.
            until(ui, () -> !project.exists(), "the project deleted");
            Tree view = Driver.tree(ui.view());
            ui.waitFor(() -> Driver.item(view, "Deleted") == null, "the project gone from the view");
            SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
            // A revision of -1 is HEAD; NONE means the project folder was removed from the
            // repository.
            check(SVNNodeKind.NONE.equals(repo.checkPath("Deleted", -1)), "Deleted gone from the repository");
            check("no longer needed".equals(repo.getRevisionPropertyValue(repo.getLatestRevision(), SVNRevisionProperty.LOG).getString()), "the comment");
        });
        JobsStartup.JOBS.put("V12", (ui, url) -> {
            String[] names = { "Restored", "Kept", "Dropped" };
            // radios[i] is the answer chosen for names[i] in the deleted project prompt.
            String[] radios = { "m_restore", "m_keepLocal", "m_deleteLocal" };
            SVNURL[] urls = new SVNURL[3];
            for (int i = 0; i < 3; i++)
            {
                Driver.versioned(url, names[i], "a.txt", "a");
                urls[i] = SVNURL.parseURIEncoded(url + "/" + names[i]);
            }
            VersionControlView view = ui.view();
            ui.waitFor(() -> Arrays.stream(names).allMatch(n -> Driver.item(Driver.tree(view), n) != null), "the projects in the view");
            // One commit removes all three projects on the server while they are still in the
            // workspace.
            SVNClientManager.newInstance().getCommitClient().doDelete(urls, "removed on the server");
            IAction refresh = (IAction) Driver.field(view, "m_viewRefreshAction");
            // Refreshing opens one modal prompt per deleted project, so it runs asynchronously.
            ui.async(refresh::run);
            for (int i = 0; i < 3; i++)
            {
                // The prompts may come in any order, so each answer is looked up from the project
                // name that the prompt holds.
                Shell prompt = ui.shell(x -> x.getData() != null && x.getData().getClass().getSimpleName().equals("DeletedProjectPromptDialog"), "the deleted project prompt");
                Object dialog = ui.sync(prompt::getData);
                String choice = radios[Arrays.asList(names).indexOf(Driver.field(dialog, "m_projectName"))];
                ui.sync(() -> {
                    for (String radio : radios)
                        ((Button) Driver.field(dialog, radio)).setSelection(radio.equals(choice));
                    return null;
                });
                ui.press(prompt, "OK");
                // Only the restore answer asks for a commit comment and ends with an Information
                // dialog.
                if (choice.equals("m_restore"))
                {
                    ui.comment(RestoreCommentDialog.class, "wanted after all");
                    pressEnabled(ui, ui.shell(x -> x.getData() instanceof MessageDialog && x.getText().equals("Information"), "restore done"), "OK");
                }
            }
            IProject kept = ResourcesPlugin.getWorkspace().getRoot().getProject("Kept");
            // Kept must lose its .svn folder but stay in the workspace, and Dropped must be
            // removed.
            until(ui, () -> !new File(kept.getLocation().toFile(), ".svn").exists() && !ResourcesPlugin.getWorkspace().getRoot().getProject("Dropped").exists(), "kept unversioned, dropped deleted");
            check(kept.isOpen(), "Kept open");
            SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
            // Restored is committed again, with the restore comment as the latest log.
            check(SVNNodeKind.FILE.equals(repo.checkPath("Restored/a.txt", -1)), "Restored in the repository");
            check("wanted after all".equals(repo.getRevisionPropertyValue(repo.getLatestRevision(), SVNRevisionProperty.LOG).getString()), "the comment");
        });
    }

    /** Opens the import wizard and lists the repository at the URL. */
    static ProjectImportPage openImport(Driver ui, boolean[] done, String url) throws Exception
    {
        // The wizard is modal, so it is opened asynchronously, and done is set however it ends,
        // whether it returns normally or throws.
        ui.async(() -> {
            try
            {
                VCManager.openImportWizard(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
            }
            finally
            {
                done[0] = true;
            }
        });
        ProjectImportPage page = page(ui, ProjectImportPage.class);
        // Typing the URL and sending DefaultSelection makes the page list that repository before
        // the page is returned.
        serverURL(ui, page, url);
        return page;
    }

    /** Selects the project below the top folder of that name and types the destination. */
    static void select(Driver ui, ProjectImportPage page, String folder, String location) throws Exception
    {
        ui.sync(() -> {
            TreeViewer tree = (TreeViewer) Driver.field(page, "m_projectsList");
            // get() throws NoSuchElementException when no top item has that text.
            TreeItem top = Arrays.stream(tree.getTree().getItems()).filter(t -> folder.equals(t.getText())).findFirst().get();
            // Expanding one level creates the child items, and the first child is selected as the
            // project.
            tree.expandToLevel(top.getData(), 1);
            tree.setSelection(new StructuredSelection(top.getItem(0).getData()));
            ((Text) Driver.field(page, "m_location")).setText(location);
            return null;
        });
    }

    static void serverURL(Driver ui, ProjectImportPage page, String url) throws Exception
    {
        ui.sync(() -> {
            // The URL combo sits inside a HistoryTextField, and the job types into it and sends
            // DefaultSelection as pressing Return would.
            Combo combo = ((HistoryTextField) Driver.field(page, "m_serverURL")).getComboControl();
            combo.setText(url);
            combo.notifyListeners(SWT.DefaultSelection, new Event());
            return null;
        });
    }

    /** A project in the repository at parent/name that is not in the workspace. */
    static File share(String parent, String name) throws Exception
    {
        IProject project = Driver.project(name, "a.txt", "a");
        File dir = project.getLocation().toFile();
        // The project's directory is imported with infinite depth to parent/name, with "import" as
        // the log message.
        SVNClientManager.newInstance().getCommitClient().doImport(dir, SVNURL.parseURIEncoded(parent + "/" + name), "import", null, true, true, SVNDepth.INFINITY);
        // Deleting with deleteContent true removes the files too, so the returned directory no
        // longer holds the project.
        project.delete(true, true, null);
        return dir;
    }

    /** The action of "Check In Project..." in the Version Control menu. */
    static IAction checkInAction() throws Exception
    {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // getActionBars is called by reflection because IWorkbenchWindow does not declare it, so
        // the concrete window class must have it.
        IActionBars bars = (IActionBars) window.getClass().getMethod("getActionBars").invoke(window);
        IContributionItem menu = bars.getMenuManager().find("com.novell.core.versioncontrol.menu");
        // The top menu and its items come wrapped in SubContributionItem, so each wrapper is
        // opened to reach the menu manager or the action.
        IContributionItem item = ((IMenuManager) ((SubContributionItem) menu).getInnerItem()).find("com.novell.core.versioncontrol.snapshot");
        while (item instanceof SubContributionItem)
            item = ((SubContributionItem) item).getInnerItem();
        return ((ActionContributionItem) item).getAction();
    }

    /** Starts "Check In Project..." from the Version Control menu once enabled and picks the project in its dialog. */
    static ProjectAddDialog openAdd(Driver ui, boolean[] done, String project) throws Exception
    {
        IAction checkIn = ui.sync(ProjectJobs::checkInAction);
        // Waits for the action to be enabled before running it, because a disabled action would
        // not open the dialog.
        ui.waitFor(checkIn::isEnabled, "Check In Project... enabled");
        ui.async(() -> {
            try
            {
                // run opens a modal dialog and returns only when that dialog closes.
                checkIn.run();
            }
            finally
            {
                done[0] = true;
            }
        });
        ProjectAddDialog page = page(ui, ProjectAddDialog.class);
        choose(ui, page, project);
        return page;
    }

    /** Picks the project in the add dialog. */
    static void choose(Driver ui, ProjectAddDialog page, String project) throws Exception
    {
        ui.sync(() -> {
            ComboViewer combo = (ComboViewer) Driver.field(page, "m_projectCombo");
            // Compares each element's toString with the name; with no match the selection stays as
            // it was, and with several the last match wins.
            for (int i = 0; i < combo.getCombo().getItemCount(); i++)
                if (combo.getElementAt(i).toString().equals(project))
                    combo.setSelection(new StructuredSelection(combo.getElementAt(i)));
            return null;
        });
    }

    /** Types the repository location and the project's path in the add dialog and presses Return. */
    static void location(Driver ui, ProjectAddDialog page, String location, String path) throws Exception
    {
        ui.sync(() -> {
            Text text = (Text) Driver.field(page, "m_path");
            // The path is set before the location, and then Return is sent on the path field, so
            // validation sees both values together.
            text.setText(path);
            ((HistoryTextField) Driver.field(page, "m_location")).setText(location);
            text.notifyListeners(SWT.DefaultSelection, new Event());
            return null;
        });
        // Waits for that validation, so callers can read the page's error and completeness at
        // once.
        idle(ui, page);
    }

    /**
     * Waits until what the page posted to the UI thread so far has started and its wizard runs no
     * operation (the page's checks fork and spin the event loop).
     */
    static void idle(Driver ui, DialogPage page) throws Exception
    {
        // The shell's data is the wizard dialog, whose private activeRunningOperations counter is
        // then read.
        Object dialog = ui.sync(() -> page.getShell().getData());
        boolean[] reached = new boolean[1];
        ui.async(() -> reached[0] = true);
        // Both conditions are needed: the counter is still zero before a queued check has started,
        // and the queued marker only shows that earlier runnables have begun.
        ui.waitFor(() -> reached[0] && (Long) Driver.field(dialog, "activeRunningOperations") == 0, "the wizard's check");
    }

    /** Waits for the wizard dialog showing a page of that class. */
    static <T> T page(Driver ui, Class<T> type) throws Exception
    {
        // Matches a shell only if its wizard is already showing a page of the requested type.
        Shell s = ui.shell(x -> x.getData() instanceof WizardDialog && type.isInstance(((WizardDialog) x.getData()).getCurrentPage()), type.getSimpleName());
        return type.cast(ui.sync(() -> ((WizardDialog) s.getData()).getCurrentPage()));
    }

    static void press(Driver ui, DialogPage page, String label) throws Exception
    {
        // The label names the button on the page's shell that is to be pressed.
        ui.press(ui.sync(page::getShell), label);
    }

    /** Waits for the button to be enabled, then presses it. */
    static void pressEnabled(Driver ui, Shell shell, String label) throws Exception
    {
        // Buttons such as OK in progress dialogs are enabled only when the work is done, so
        // pressing earlier could miss the click.
        until(ui, () -> Driver.find(shell, Button.class, b -> b.getText().equals(label) && b.isEnabled()) != null, label + " enabled");
        ui.press(shell, label);
    }

    /** Waits for the condition; a file:// repository asks for no login meanwhile. */
    static void until(Driver ui, BooleanSupplier condition, String what) throws Exception
    {
        // The flag is combined with |=, so once a visible login dialog has been seen it stays set,
        // the wait ends, and the check below fails.
        boolean[] login = new boolean[1];
        ui.waitFor(() -> {
            for (Shell s : ui.m_display.getShells())
                login[0] |= s.isVisible() && s.getData() instanceof UsernamePasswordDialog;
            return login[0] || condition.getAsBoolean();
        }, what);
        check(!login[0], "no login prompt for a file:// repository");
    }
}
