/*
 * Drives working-copy operations through the view's popup menu and the window's Version Control
 * menu, then checks the result in the repository through SVNKit and in the project's files. The
 * V4, V5, V7 and V9 jobs commit competing changes with commitElsewhere from a temporary checkout,
 * so the repository is ahead of the project before the operation starts. Each job waits on the
 * AtomicBoolean that ui.popup or menu returns, answering the dialogs the operation opens along the
 * way: comment, prompt, conflict wizard and update dialogs. V13 locks the working copy through
 * SVNKit's internal classes and checks that Cleanup removes the lock.
 */
package com.novell.core.versioncontrol.svn.impl;

import static com.novell.core.versioncontrol.svn.impl.Driver.check;
import static com.novell.core.versioncontrol.svn.impl.Driver.read;
import static com.novell.core.versioncontrol.svn.impl.Driver.status;
import static com.novell.core.versioncontrol.svn.impl.Driver.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.PlatformUI;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.CheckInCommentDialog;
import com.novell.core.versioncontrol.impl.ProjectUpdateDialog;
import com.novell.core.versioncontrol.impl.RevertPromptDialog;
import com.novell.core.versioncontrol.impl.TagCommentDialog;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.view.ViewMessages;

/**
 * V4-V7, V9, V13: jobs on a working copy, run from the version control view's popup menu and the
 * update action, checked against the repository and the workspace.
 */
class WorkingCopyJobs
{
    static void register()
    {
        JobsStartup.JOBS.put("V4", (ui, url) -> {
            IProject p = Driver.versioned(url, "CheckIn", "a.txt", "one\n");
            write(p, "a.txt", "two\n");
            write(p, "b.txt", "new\n");
            // The returned flag is set when the popup command's run finishes, and the job waits on
            // it after answering the comment dialog.
            AtomicBoolean done = ui.popup(ViewMessages.checkin, "CheckIn");
            ui.comment(CheckInCommentDialog.class, "V4 change");
            ui.waitFor(done::get, "the check-in");
            SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
            // Revision 1 is the project's import, so the check-in must be revision 2, with the
            // typed comment as its log message.
            check(repo.getLatestRevision() == 2 && "V4 change".equals(repo.getRevisionPropertyValue(2, "svn:log").getString()), "revision 2 with the comment");
            check("two\n".equals(content(repo, "CheckIn/a.txt", null)), "a.txt in the repository");
            SVNProperties props = new SVNProperties();
            check("new\n".equals(content(repo, "CheckIn/b.txt", props)), "b.txt in the repository");
            // The check-in must have given the new b.txt these two properties; content fills props
            // from the server.
            check("native".equals(props.getStringValue("svn:eol-style")) && "text/xml".equals(props.getStringValue("svn:mime-type")), "b.txt's properties " + props);
        });
        // someone else checked in first: the check-in warns and takes back the files it added
        JobsStartup.JOBS.put("V4-outofdate", (ui, url) -> {
            IProject p = Driver.versioned(url, "Late", "a.txt", "one\n");
            commitElsewhere(url, "Late", "a.txt", "theirs\n");
            write(p, "a.txt", "mine\n");
            write(p, "c.txt", "added\n");
            AtomicBoolean done = ui.popup(ViewMessages.checkin, "Late");
            ui.comment(CheckInCommentDialog.class, "too late");
            // The commit fails because of revision 2 from commitElsewhere, and the warning must be
            // dismissed before the operation ends.
            ui.press(ui.shell(s -> "Out of Date".equals(s.getText()), "the out of date warning"), "OK");
            ui.waitFor(done::get, "the check-in");
            // Revision 2 is the competing commit, so the failed check-in added nothing.
            check(SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url)).getLatestRevision() == 2, "no new revision");
            // The failed check-in must also undo its add of c.txt, leaving the file unversioned.
            check(status(p, "c.txt") == SVNStatusType.STATUS_UNVERSIONED, "c.txt no longer added");
        });
        JobsStartup.JOBS.put("V5", (ui, url) -> {
            IProject p = Driver.versioned(url, "Update", "a.txt", "one\n");
            Driver.versioned(url, "Update2", "b.txt", "b\n"); // with two versioned projects the action asks which one
            commitElsewhere(url, "Update", "a.txt", "two\n");
            AtomicBoolean done = menu(ui, "Version Control", "Update Project...");
            Shell s = ui.dialog(ProjectUpdateDialog.class);
            ui.sync(() -> {
                Combo c = ((ComboViewer) Driver.field(s.getData(), "m_projectCombo")).getCombo();
                // Picks the project by its text among the combo's entries.
                c.select(c.indexOf("Update"));
                return null;
            });
            ui.press(s, "OK");
            // Update Project opens the update dialog, which must finish and be closed before done
            // is set.
            updateDialog(ui);
            ui.waitFor(done::get, "the update");
            check("two\n".equals(read(p, "a.txt")), "a.txt updated by the update action");
            commitElsewhere(url, "Update", "a.txt", "three\n");
            // The same update, started from the file's row in the view.
            done = ui.popup(ViewMessages.update, "Update", "a.txt");
            updateDialog(ui);
            ui.waitFor(done::get, "the update");
            check("three\n".equals(read(p, "a.txt")), "a.txt updated from the view");
            // a recursive update keeps only the topmost paths, siblings sharing a name prefix too
            File[] kept = VCUtils.removeDupsForRecursion(new File[] { new File("/a/bc/d"), new File("/a/b/c"), new File("/a/b.x"), new File("/a/bc"), new File("/a/b") });
            // /a/bc/d falls under /a/bc and /a/b/c under /a/b, while /a/b.x is kept although it
            // starts with /a/b; the three survivors must come in exactly this order.
            check(Arrays.asList(kept).equals(List.of(new File("/a/b.x"), new File("/a/b"), new File("/a/bc"))), "topmost paths " + Arrays.toString(kept));
        });
        JobsStartup.JOBS.put("V6", (ui, url) -> {
            IProject p = Driver.versioned(url, "Undo", "a.txt", "one\n");
            write(p, "a.txt", "changed\n");
            AtomicBoolean done = ui.popup(ViewMessages.revert, "Undo");
            // Reverting asks for confirmation first.
            ui.press(ui.dialog(RevertPromptDialog.class), "OK");
            ui.waitFor(done::get, "the revert");
            check("one\n".equals(read(p, "a.txt")), "a.txt reverted");
            // nothing left to revert
            done = ui.popup(ViewMessages.revert, "Undo");
            // With no local change, a message titled "Revert Undo" is shown in place of the
            // prompt.
            ui.press(ui.shell(s -> "Revert Undo".equals(s.getText()), "the nothing to revert message"), "OK");
            ui.waitFor(done::get, "the revert");
        });
        JobsStartup.JOBS.put("V7", (ui, url) -> {
            // with the product's project files, which the project item lists
            IProject p = Driver.versioned(url, "History", "a.txt", "one\n", "History.proj", "", "History.cproj", "");
            commitElsewhere(url, "History", "a.txt", "two\n");
            commitElsewhere(url, "History", "a.txt", "three\n");
            // the project's history: tag revision 2, the tag is checked in on closing
            AtomicBoolean done = ui.popup(ViewMessages.history, "History");
            Shell opened = ui.shell(x -> ViewMessages.history_title.equals(x.getText()), "the history dialog");
            // Calls the Show listener directly with a null event while no row is selected, and the
            // job fails if the listener throws.
            ui.sync(() -> { // the menu opens before any row is selected
                Menu menu = Driver.find(opened, Table.class, t -> true).getMenu();
                ((MenuListener) ((TypedListener) menu.getListeners(SWT.Show)[0]).getEventListener()).menuShown(null);
                return null;
            });
            Shell history = history(ui, "2");
            ui.async(() -> {
                Menu menu = Driver.find(history, Table.class, t -> true).getMenu();
                menu.notifyListeners(SWT.Show, new Event());
                // The first item of the row's menu must open the tag dialog for the selected
                // revision.
                menu.getItem(0).notifyListeners(SWT.Selection, new Event());
            });
            Shell tag = ui.shell(s -> s.getData() != null && s.getData().getClass().getSimpleName().equals("TagEditDialog"), "the tag dialog");
            ui.sync(() -> {
                ((Text) Driver.field(tag.getData(), "m_tagName")).setText("rel1");
                return null;
            });
            ui.press(tag, "OK");
            // The tag comment dialog appears on closing, and it is answered by the next line.
            ui.pressLater(history, ViewMessages.close);
            ui.comment(TagCommentDialog.class, "tagged");
            ui.waitFor(done::get, "the history");
            SVNProperties props = new SVNProperties();
            content(SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url)), "History/.project", props);
            // The tag is stored as a property of the project's .project file in the form this
            // check expects for revision 2 and the name rel1.
            check("~2|rel1|".equals(props.getStringValue("Novell_Designer_Tag_Information")), "the tag " + props);
            // a file's history: its project goes back to revision 2
            done = ui.popup(ViewMessages.history, "History", "a.txt");
            // Getting an older revision asks whether to update, and then runs an update.
            ui.pressLater(history(ui, "2"), ViewMessages.get_rev);
            ui.press(ui.shell(s -> ViewMessages.update_prompt_title.equals(s.getText()), "the update prompt"), "Yes");
            updateDialog(ui);
            ui.waitFor(done::get, "the history");
            check("two\n".equals(read(p, "a.txt")), "a.txt at revision 2");
            SVNPropertyData mark = SVNClientManager.newInstance().getWCClient().doGetProperty(p.getFile("a.txt").getLocation().toFile(),
                    "Novell_Designer_History_Information", SVNRevision.WORKING, SVNRevision.WORKING);
            // After going back in history, a.txt must carry the
            // Novell_Designer_History_Information property with the value "true".
            check(mark != null && "true".equals(new String(mark.getValue().getBytes())), "the history mark");
        });
        JobsStartup.JOBS.put("V9", (ui, url) -> {
            IProject p = Driver.versioned(url, "Conflict", "a.txt", "one\ntwo\n", "b.txt", "one\ntwo\n");
            // Both files change on their first line on the server and locally, so the update
            // conflicts on each.
            commitElsewhere(url, "Conflict", "a.txt", "server\ntwo\n", "b.txt", "server\ntwo\n");
            write(p, "a.txt", "local\ntwo\n");
            write(p, "b.txt", "local\ntwo\n");
            AtomicBoolean done = ui.popup(ViewMessages.update, "Conflict");
            // One conflicts wizard opens per file, so the loop answers exactly two, in whatever
            // order they come.
            for (int i = 0; i < 2; i++)
            {
                // a.txt keeps the server's version, b.txt the local one
                Shell s = ui.shell(x -> x.getData() instanceof ConflictWizardDialog && !x.isDisposed(), "the conflicts wizard");
                ui.sync(() -> {
                    ConflictsPage page = (ConflictsPage) ((WizardDialog) s.getData()).getCurrentPage();
                    boolean server = ((IVersionControlItem) Driver.field(page, "m_item")).getDisplayName().equals("a.txt");
                    ((Button) Driver.field(page, "m_chooseServer")).setSelection(server);
                    ((Button) Driver.field(page, "m_chooseLocal")).setSelection(!server);
                    return null;
                });
                ui.press(s, "OK");
                ui.waitFor(() -> s.isDisposed(), "the conflicts wizard to close");
            }
            updateDialog(ui);
            ui.waitFor(done::get, "the update");
            check("server\ntwo\n".equals(read(p, "a.txt")) && "local\ntwo\n".equals(read(p, "b.txt")), "the chosen versions");
            // a.txt took the server's text and so is normal, while b.txt kept the local edit and
            // so is modified.
            check(status(p, "a.txt") == SVNStatusType.STATUS_NORMAL && status(p, "b.txt") == SVNStatusType.STATUS_MODIFIED, "resolved");
            // a conflict left by an update outside the program shows in the view's status
            IProject left = Driver.versioned(url, "Left", "a.txt", "one\n");
            commitElsewhere(url, "Left", "a.txt", "server\n");
            write(left, "a.txt", "local\n");
            // Updating through SVNKit directly leaves a.txt in conflict without any wizard from
            // the program.
            SVNClientManager.newInstance().getUpdateClient().doUpdate(left.getLocation().toFile(), SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
            Map<?, ?> data = (Map<?, ?>) Driver.field(Driver.field(ViewJobs.view(ui), "m_statusThread"), "m_data");
            // Waits until the view's status thread has data for a.txt with bit 0x100 set in its
            // m_status.
            ui.waitFor(() -> data.get(left.getFile("a.txt")) != null && ((Integer) Driver.field(data.get(left.getFile("a.txt")), "m_status") & 0x100) != 0, "a.txt in conflict in the view");
        });
        JobsStartup.JOBS.put("V13", (ui, url) -> {
            IProject p = Driver.versioned(url, "Cleanup", "a.txt", "one\n");
            File dir = p.getLocation().toFile();
            // The lock is made first and confirmed by locked before Cleanup runs.
            lock(dir);
            check(locked(dir), "the lock");
            AtomicBoolean done = ui.popup(ViewMessages.cleanup, "Cleanup");
            ui.waitFor(done::get, "the cleanup");
            check(!locked(dir), "the working copy unlocked");
        });
    }

    /** Leaves the working copy locked, as an operation that died half way does. */
    static void lock(File dir) throws Exception
    {
        // The wc17 SVNWCContext class is loaded by reflection through SVNKit's own class loader.
        Class<?> context = Class.forName("org.tmatesoft.svn.core.internal.wc17.SVNWCContext", true, SVNClientManager.class.getClassLoader());
        Object c = context.getConstructor(ISVNOptions.class, ISVNEventHandler.class).newInstance(SVNWCUtil.createDefaultOptions(true), null);
        Object db = context.getMethod("getDb").invoke(c);
        db.getClass().getMethod("obtainWCLock", File.class, int.class, boolean.class).invoke(db, dir, -1, false);
        // The context is closed without releasing the lock it obtained, so the lock stays on the
        // working copy.
        context.getMethod("close").invoke(c);
    }

    /** Whether setting a property fails as the working copy is locked. */
    static boolean locked(File dir)
    {
        try
        {
            // When the working copy is not locked, this call really sets the "cleaned" property on
            // the directory.
            SVNClientManager.newInstance().getWCClient().doSetProperty(dir, "cleaned", SVNPropertyValue.create("yes"), false, SVNDepth.EMPTY, null, null);
            return false;
        }
        catch (SVNException e)
        {
            // Any other SVN error counts as not locked.
            return e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_LOCKED;
        }
    }

    static String content(SVNRepository repo, String path, SVNProperties props) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Revision -1 asks SVNKit for the latest revision; when props is not null, it is filled
        // with the file's properties.
        repo.getFile(path, -1, props, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Commits new contents of files (name, content, ...) from a second working copy of the project. */
    static void commitElsewhere(String url, String project, String... files) throws Exception
    {
        // A fresh temporary directory for each call, so repeated calls never share a checkout.
        File wc = Files.createTempDirectory("wc").toFile();
        SVNClientManager svn = SVNClientManager.newInstance();
        // Unlike serverChange, this checkout passes true for allowing unversioned obstructions.
        svn.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(url + "/" + project), wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
        // Arguments come in name and content pairs; an odd count makes files[i + 1] throw.
        for (int i = 0; i < files.length; i += 2)
            Files.writeString(new File(wc, files[i]).toPath(), files[i + 1]);
        // The files must already be versioned, because nothing is added before this commit.
        svn.getCommitClient().doCommit(new File[] { wc }, false, "elsewhere", null, null, false, false, SVNDepth.INFINITY);
    }

    /** Starts the entry of the window's menu bar as the user's click does. */
    static AtomicBoolean menu(Driver ui, String menu, String entry) throws Exception
    {
        MenuItem item = ui.sync(() -> {
            // Both menu titles and entries are compared with the & mnemonic markers removed.
            Menu m = Driver.find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar(), i -> i.getText().replace("&", "").equals(menu)).getMenu();
            // Show lets listeners fill the menu before its entry is looked up.
            m.notifyListeners(SWT.Show, new Event());
            return Driver.find(m, i -> i.getText().replace("&", "").equals(entry));
        });
        // Selection is fired through ui.run, whose returned flag callers wait on until the command
        // has finished.
        return ui.run(() -> item.notifyListeners(SWT.Selection, new Event()));
    }

    /** Waits for the history dialog and selects the revision in its table. */
    static Shell history(Driver ui, String revision) throws Exception
    {
        Shell s = ui.shell(x -> ViewMessages.history_title.equals(x.getText()), "the history dialog");
        ui.waitFor(() -> {
            Table t = Driver.find(s, Table.class, x -> true);
            // The table may not exist yet, so a null table or a missing row lets waitFor try
            // again.
            for (int i = 0; t != null && i < t.getItemCount(); i++)
                if (t.getItem(i).getText(0).equals(revision))
                {
                    t.setSelection(i);
                    // setSelection sends no event, so Selection is fired for the dialog to react
                    // to the chosen row.
                    t.notifyListeners(SWT.Selection, new Event());
                    return true;
                }
            return false;
        }, "revision " + revision + " in the history");
        return s;
    }

    /** Waits for the update dialog to finish and closes it. */
    static void updateDialog(Driver ui) throws Exception
    {
        Shell s = ui.dialog(UpdateDialog.class);
        // The OK button becomes enabled only when the update finishes.
        ui.waitFor(() -> Driver.find(s, Button.class, b -> "OK".equals(b.getText()) && b.isEnabled()) != null, "the update to finish");
        ui.press(s, "OK");
    }
}
