/*
 * Checks the product's workbench as this plug-in sees it, and these jobs add nothing to it. R8
 * checks the window's perspective and the exact list of menu bar titles. R9 clicks the intro's
 * Readme link and Help > What's New, catches the "Opening ..." messages they write to the platform
 * log, and then leaves the intro through its Workbench link. The log listener is removed in a
 * finally block, so a failed check still leaves no listener behind.
 */
package com.novell.core.versioncontrol.svn.impl;

import static com.novell.core.versioncontrol.svn.impl.Driver.check;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The program's own GUI, which this plug-in runs in: R8 the workbench window with the product's
 * advisors, R9 the intro, readme and what's-new actions. The exit prompt is answered by JobsStartup.
 */
class WorkbenchJobs
{
    /**
     * The perspective both jobs expect as the active page's perspective.
     */
    static final String PERSPECTIVE = "com.novell.idm.perspective.IDMPerspective";

    static void register()
    {
        JobsStartup.JOBS.put("R8", (ui, url) -> {
            String perspective = ui.sync(() -> window().getActivePage().getPerspective().getId());
            check(PERSPECTIVE.equals(perspective), "perspective " + perspective);
            List<String> menus = ui.sync(() -> {
                List<String> texts = new ArrayList<String>();
                // Strips the & mnemonic markers so titles compare as plain words.
                for (MenuItem item : window().getShell().getMenuBar().getItems())
                    texts.add(item.getText().replace("&", ""));
                return texts;
            });
            // The order matters, since R9 reaches Help by its index 5 in this list.
            check(menus.equals(List.of("File", "Edit", "Project", "Version Control", "Window", "Help")), "menus " + menus);
        });
        JobsStartup.JOBS.put("R9", (ui, url) -> {
            List<String> opened = new ArrayList<String>();
            // The log listener sees every logged status, so only messages that begin with "Opening
            // " are collected.
            ILogListener listener = (status, plugin) -> {
                if (status.getMessage().startsWith("Opening "))
                    opened.add(status.getMessage());
            };
            Platform.addLogListener(listener);
            try
            {
                clickIntroLink(ui, "Readme");
                ui.waitFor(() -> opened.size() == 1, "the readme");
                check(opened.get(0).endsWith("/designer_releasenotes.html"), opened.get(0));
                ui.sync(() -> {
                    // Help is the sixth entry of the menu bar checked in R8.
                    Menu help = window().getShell().getMenuBar().getItems()[5].getMenu();
                    // Fires Show so the menu's show listeners can fill in its items before they
                    // are searched.
                    help.notifyListeners(SWT.Show, new Event());
                    for (MenuItem item : help.getItems())
                        if (item.getText().replace("&", "").equals("What's New"))
                            item.notifyListeners(SWT.Selection, new Event());
                    return null;
                });
                ui.waitFor(() -> opened.size() == 2, "what's new");
                check(opened.get(1).endsWith("/whatsnew.html"), opened.get(1));
                clickIntroLink(ui, "Workbench");
                // Choosing Workbench closes the intro, and the page must still use the product
                // perspective afterwards.
                ui.waitFor(() -> PlatformUI.getWorkbench().getIntroManager().getIntro() == null, "the intro closed");
                check(PERSPECTIVE.equals(ui.sync(() -> window().getActivePage().getPerspective().getId())), "perspective");
            }
            finally
            {
                Platform.removeLogListener(listener);
            }
        });
    }

    private static IWorkbenchWindow window()
    {
        // Always uses the first window, which is the only one these jobs expect.
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }

    /** Presses Enter on the intro page's link, as a user clicking it. */
    private static void clickIntroLink(Driver ui, String label) throws Exception
    {
        ui.sync(() -> {
            Shell shell = window().getShell();
            // The link is found by its tooltip, which must equal the label.
            ImageHyperlink link = Driver.find(shell, ImageHyperlink.class, l -> label.equals(l.getToolTipText()));
            check(link != null, "intro link " + label);
            Event enter = new Event();
            // A carriage return in a KeyDown event activates the hyperlink just as a click does.
            enter.character = '\r';
            ((Control) link).notifyListeners(SWT.KeyDown, enter);
            return null;
        });
    }
}
