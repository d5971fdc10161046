/*
 * Sets up each Designer workbench window. Before the window is built, preWindowOpen chooses which
 * bars are shown, and createActionBarAdvisor supplies the window's menu and toolbar contributions.
 * After it opens, postWindowOpen removes selected toolbar buttons, Help menu entries and
 * preference pages. Other plug-ins have already contributed these by then, and the preference tree
 * belongs to the workbench rather than this window. When a window's shell closes,
 * preWindowShellClose saves the workspace and may ask for confirmation before the last window
 * closes.
 */
package com.novell.idm.rcp;

import com.novell.core.util.NLS;

import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * Workbench Window Advisor for Designer, it removes unnecessary preferences, prompt on exit 
 * and other features
 * 
 */
public class DesignerWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{

    public DesignerWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) 
    {
        super(configurer);
    }

    /**
     * Each window gets its own DesignerActionBarAdvisor, built from that window's action bar
     * configurer.
     */
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
    {
        return new DesignerActionBarAdvisor(configurer);
    }
    
    /**
     * Runs before the window's controls are created, so these flags take effect when the window is
     * built.
     */
    public void preWindowOpen() 
    {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        
        // Show the menu bar.
        configurer.setShowMenuBar(true);        
        
        configurer.setShowMenuBar(true);

        configurer.setShowCoolBar(true);
        // The status line is hidden, while the progress indicator and perspective bar are still
        // requested separately.
        configurer.setShowStatusLine(false);        
        configurer.setShowProgressIndicator(true);
        configurer.setShowPerspectiveBar(true);
    }    
    
    /**
     * Saves the workspace and, when the last window is closed, prompts on exit
     * according to the user preference.
     */
    public boolean preWindowShellClose()
    {
        try
        {
            // The workspace is saved, with full set to true, on every window close, before the
            // window count is checked, so non-last windows are saved too.
            ResourcesPlugin.getWorkspace().save(true, null);
            
            // With other windows still open, closing this one does not end the session, so no
            // prompt is shown and the close goes ahead.
            if (getWorkbench().getWorkbenchWindowCount() > 1)
                return true;
            
            IPreferenceStore store = IDEWorkbenchPlugin.getDefault().getPreferenceStore();
            
            // A false value means the user has turned the prompt off, so the window closes without
            // a dialog.
            boolean promptOnExit = store.getBoolean("EXIT_PROMPT_ON_CLOSE_LAST_WINDOW");
            
            if (!promptOnExit) 
                return true;
     
            String productName = null;
            IProduct product = Platform.getProduct();
            
            // With no product, or a product without a name, the generic message without a name is
            // used.
            if (product != null)
                productName = product.getName();
            
            String message;
            if (productName == null) 
                message = IDEWorkbenchMessages.PromptOnExitDialog_message0;                 
            else
                message = NLS.bind(IDEWorkbenchMessages.PromptOnExitDialog_message1, productName);
            
            // The toggle starts unchecked, and the preference store and key are null, so the
            // dialog does not store the toggle itself; the code below does.
            MessageDialogWithToggle dlg = MessageDialogWithToggle.openOkCancelConfirm(getWindowConfigurer().getWindow().getShell(),
                            IDEWorkbenchMessages.PromptOnExitDialog_shellTitle, message, 
                            IDEWorkbenchMessages.PromptOnExitDialog_choice, false, null, null);
            
            // Cancel, or dismissing the dialog, returns false, which vetoes the shell close and
            // keeps the last window open.
            if (dlg.getReturnCode() == IDialogConstants.OK_ID) 
            {
                // A checked toggle means "do not ask again": the preference is turned off and
                // saved straight away, so it lasts past this session.
                if (dlg.getToggleState()) 
                {              
                    store.setValue("EXIT_PROMPT_ON_CLOSE_LAST_WINDOW", false);
                    IDEWorkbenchPlugin.getDefault().savePluginPreferences();
                }
                return true;
            }
            return false;
        }
        catch (CoreException e)
        {
            e.printStackTrace();
        }
        
        // Reached only after a CoreException from the save; the failure is printed and the close
        // still goes ahead.
        return true;
    }    
    
    private IWorkbench getWorkbench()
    {
        return getWindowConfigurer().getWorkbenchConfigurer().getWorkbench();
    }
    
    @Override
    public void postWindowOpen()
    {        
        // The base class runs first, so the window and its action bars are fully set up before the
        // removals below.
        super.postWindowOpen();        
        
        IActionBarConfigurer configurer = getWindowConfigurer().getActionBarConfigurer();
        
        //
        // Remove all Cool Bar Toolbar actions which may come from Eclipse
        // and are therefore false contributions to the Designer UI.
        //
        
        IContributionItem[] coolItems = configurer.getCoolBarManager().getItems();
        
        for (int j = 0; j < coolItems.length; j++)
        {
            // Only toolbar items are checked. A matching toolbar is emptied, not removed, so its
            // cool bar entry stays but has no buttons.
            if (coolItems[j] instanceof ToolBarContributionItem)
            {
                ToolBarContributionItem tbci = (ToolBarContributionItem)coolItems[j];
                
                if (tbci.getId().equals("com.novell.prov.prd.ui.actionSet1") ||
                    tbci.getId().equals("com.novell.idm.modeler.designerActionSet") ||
                    tbci.getId().equals("com.novell.idm.filter.FilterEditor") ||
                    tbci.getId().equals("com.novell.idm.policybuilder.PolicyBuilderEditor") ||
                    tbci.getId().equals("org.eclipse.ui.WorkingSetActionSet") || 
                    tbci.getId().equals("org.eclipse.ui.workbench.file") ||
                    tbci.getId().equals("org.eclipse.ui.workbench.help") ||
                    tbci.getId().equals("org.eclipse.ui.workbench.navigate") ||
                    tbci.getId().equals("org.eclipse.wst.xml.ui.design.DesignToolBar"))
                {
                    tbci.getToolBarManager().removeAll();
                }
            }
        }
        
        //
        // Remove unwanted Eclipse contributions from the Help menu.
        //
        
        IContributionItem[] menuItems = configurer.getMenuManager().getItems();
        
        for (int i=0; i < menuItems.length; i++)
        {
            IContributionItem menuItem = menuItems[i];
            
            // The Help menu is found by its id "help", and the cast assumes this item is a menu
            // manager.
            if (menuItem.getId() != null && menuItem.getId().equals("help"))
            {           
                IContributionItem[] items = ((IMenuManager)menuItem).getItems();
                
                for (IContributionItem item : items)
                {
                    // Registry and Equinox items are matched by id prefix. The update and cheat
                    // sheet items below are matched by full id, ignoring case.
                    if (item.getId() != null && item.getId().startsWith("org.eclipse.core.internal.registry"))
                    {
                        ((IMenuManager)menuItem).remove(item);
                    }    

                    if (item.getId() != null && item.getId().startsWith("org.eclipse.equinox"))
                    {
                        ((IMenuManager)menuItem).remove(item);
                    }  		    
                    
                    if (item.getId() != null && item.getId().equalsIgnoreCase("org.eclipse.update.ui.updateMenu"))
                    {
                        ((IMenuManager)menuItem).remove(item);
                    }
                    
                    if (item.getId() != null && item.getId().equalsIgnoreCase("org.eclipse.ui.cheatsheets.actions.CheatSheetHelpMenuAction"))
                    {
                        ((IMenuManager)menuItem).remove(item);
                    }
                }
            }
        }
        
        // Forces the cool bar to redraw, so the emptied toolbars drop their buttons from view.
        configurer.getCoolBarManager().update(true);
        
        // This preference tree belongs to the workbench, so the removals below show up in the
        // Preferences dialog of every window.
        PreferenceManager pm = getWindowConfigurer().getWindow().getWorkbench().getPreferenceManager();  

        // Pre-order traversal of the whole page tree, so nested pages are visited as
        // well as top-level ones.
        List<IPreferenceNode> items = pm.getElements(PreferenceManager.PRE_ORDER);
        
        IPreferenceNode generalNode = null;
        
        for (IPreferenceNode object : items)
        {            
            // Pages from these plug-in id prefixes are removed by id. A page can match only one
            // prefix, so each is removed at most once.
            if (object.getId().startsWith("org.eclipse.ant") ||
                object.getId().startsWith("org.eclipse.jdt") ||
                object.getId().startsWith("org.eclipse.pde") ||
                object.getId().startsWith("org.eclipse.team") ||                                
                object.getId().startsWith("org.eclipse.debug") ||
                object.getId().startsWith("org.eclipse.update")) 
            {
                pm.remove(object.getId());
            }  
            
            // If several pages share this prefix, the last one in pre-order is kept. Later code
            // relies on one having been found.
            if (object.getId().startsWith("org.eclipse.ui.preferencePages.Workbench"))
            {
                generalNode = object;
            }
        }    

        // Only the direct children of that page are searched for the Editors page; deeper pages
        // are not looked at.
        IPreferenceNode[] moreItems = generalNode.getSubNodes();    
        
        IPreferenceNode generalEditorNode = null;
        
        for (IPreferenceNode object : moreItems)
        {                        
            // As above, the last child whose id matches the prefix is kept.
            if (object.getId().startsWith("org.eclipse.ui.preferencePages.Editors"))
            {
                generalEditorNode = object;
            }
        }      
        
        // The Editors page and its structured text editor page are optional.
        if (generalEditorNode != null)
        {
            IPreferenceNode[] moreeditorItems = generalEditorNode.getSubNodes();
            
            IPreferenceNode structuredTextEditorNode = null;
            
            for (IPreferenceNode object : moreeditorItems)
            {                        
                // The search is limited to the Editors page's direct children; the last match is
                // kept.
                if (object.getId().startsWith("org.eclipse.wst.sse.ui.preferences.editor"))
                {
                    structuredTextEditorNode = object;
                }
            }
            
            // Remove Tasks page
            if (structuredTextEditorNode != null)
                structuredTextEditorNode.remove("org.eclipse.wst.sse.ui.preferences.tasktags");
        }
        
        // Remove Security
        generalNode.remove("org.eclipse.equinox.security.ui.category");
    }    
}
