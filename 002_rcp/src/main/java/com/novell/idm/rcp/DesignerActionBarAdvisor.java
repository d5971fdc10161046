/*
 * Builds the Designer window's menus and tool bar from workbench actions. makeActions creates each
 * action once for the window and registers it. fillMenuBar and fillCoolBar then fetch the
 * registered actions by id through getAction, so every id they fetch must be registered first. Two
 * actions are kept in fields and added directly instead of fetched by id. ActionBarAdvisor calls
 * makeActions before the fill methods, which this lookup depends on.
 */
package com.novell.idm.rcp;

import com.novell.idm.rcp.internal.DesignerRCPMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.ide.IDEActionFactory;

/**
 * Menus (File, Edit, Project, Window, Help) and the cool bar of the Designer window.
 */
public class DesignerActionBarAdvisor extends ActionBarAdvisor
{
    /**
     * Kept in a field because both the File menu and the tool bar add this drop-down directly.
     */
    private IWorkbenchAction m_newAction;
    /**
     * Never registered, so the File menu can reach it only through this field.
     */
    private Action m_restartAction;

    public DesignerActionBarAdvisor(IActionBarConfigurer configurer)
    {
        super(configurer);
    }

    @Override
    protected void makeActions(IWorkbenchWindow window)
    {
        m_newAction = ActionFactory.NEW_WIZARD_DROP_DOWN.create(window);
        // Replaces the factory's default label with the Designer text.
        m_newAction.setText(DesignerRCPMessages.NewAction);
        // Registering makes it known to the advisor, which also disposes it with the window.
        register(m_newAction);
        m_restartAction = new Action(DesignerRCPMessages.RestartAction)
        {
            @Override
            public void run()
            {
                // Closes the workbench so that createAndRunWorkbench returns RETURN_RESTART, which
                // DesignerApplication turns into EXIT_RESTART.
                PlatformUI.getWorkbench().restart();
            }
        };
        // Each factory whose id fillMenuBar or fillCoolBar passes to getAction must be listed
        // here, or the lookup finds no action.
        for (ActionFactory factory : new ActionFactory[] { ActionFactory.SAVE, ActionFactory.SAVE_ALL, ActionFactory.IMPORT,
                ActionFactory.QUIT, ActionFactory.UNDO, ActionFactory.REDO, ActionFactory.CUT, ActionFactory.COPY,
                ActionFactory.PASTE, ActionFactory.DELETE, ActionFactory.SELECT_ALL, ActionFactory.PREFERENCES,
                ActionFactory.RESET_PERSPECTIVE, ActionFactory.ABOUT,
                IDEActionFactory.OPEN_PROJECT, IDEActionFactory.CLOSE_PROJECT })
            register(factory.create(window));
    }

    @Override
    protected void fillMenuBar(IMenuManager menuBar)
    {
        // Needed only for the views shortlist of Window > Show View.
        IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
        MenuManager fileMenu = new MenuManager(DesignerRCPMessages.File, IWorkbenchActionConstants.M_FILE);
        fileMenu.add(m_newAction);
        fileMenu.add(new Separator());
        fileMenu.add(getAction(ActionFactory.SAVE.getId()));
        fileMenu.add(getAction(ActionFactory.SAVE_ALL.getId()));
        fileMenu.add(getAction(ActionFactory.IMPORT.getId()));
        // Additions markers give other plug-ins a fixed place for their contributions in this
        // menu.
        fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        fileMenu.add(new Separator());
        fileMenu.add(m_restartAction);
        fileMenu.add(getAction(ActionFactory.QUIT.getId()));

        MenuManager editMenu = new MenuManager(DesignerRCPMessages.Edit, IWorkbenchActionConstants.M_EDIT);
        for (ActionFactory factory : new ActionFactory[] { ActionFactory.UNDO, ActionFactory.REDO, ActionFactory.CUT,
                ActionFactory.COPY, ActionFactory.PASTE, ActionFactory.DELETE, ActionFactory.SELECT_ALL })
            editMenu.add(getAction(factory.getId()));
        editMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

        MenuManager projectMenu = new MenuManager(DesignerRCPMessages.Project, IWorkbenchActionConstants.M_PROJECT);
        projectMenu.add(getAction(IDEActionFactory.OPEN_PROJECT.getId()));
        projectMenu.add(getAction(IDEActionFactory.CLOSE_PROJECT.getId()));
        projectMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

        MenuManager windowMenu = new MenuManager(DesignerRCPMessages.Window, IWorkbenchActionConstants.M_WINDOW);
        // The "showView" id lets contributions target this submenu by path.
        MenuManager showView = new MenuManager(DesignerRCPMessages.ShowView, "showView");
        showView.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
        windowMenu.add(showView);
        windowMenu.add(getAction(ActionFactory.RESET_PERSPECTIVE.getId()));
        windowMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        windowMenu.add(new Separator());
        windowMenu.add(getAction(ActionFactory.PREFERENCES.getId()));

        MenuManager helpMenu = new MenuManager(DesignerRCPMessages.Help, IWorkbenchActionConstants.M_HELP);
        helpMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        helpMenu.add(new Separator());
        helpMenu.add(getAction(ActionFactory.ABOUT.getId()));

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(projectMenu);
        // Top-level menus contributed by other plug-ins land between Project and Window.
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(windowMenu);
        menuBar.add(helpMenu);
    }

    @Override
    protected void fillCoolBar(ICoolBarManager coolBar)
    {
        // Flat buttons, with any text placed to the right of the icon.
        IToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        toolbar.add(m_newAction);
        toolbar.add(getAction(ActionFactory.SAVE.getId()));
        // The cool bar holds this tool bar under the id "designer.file".
        coolBar.add(new ToolBarContributionItem(toolbar, "designer.file"));
        coolBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
    }
}
