/*
 * Shows the Subversion log of a version-control item in a table, newest first, and on Finish
 * updates the item, or its parent project, to the chosen revision. createControl calls buildGUI,
 * which runs updateHistory through the wizard container's progress runner before building any
 * widget. updateHistory uses getLogMessages to merge the logs of every file, drop repeated
 * revisions and sort them. The results go into m_logs, m_itemRev and m_tags, which the content
 * provider, the label provider and the popup menu then read. For projects, tags edited through the
 * popup are written with SVNUtils.setTag and checked in by onClose, which also saves the column
 * widths. The page must be hosted by a wizard container, as show arranges, because buildGUI calls
 * getContainer.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CoreImages;
import com.novell.core.CorePlugin;
import com.novell.core.ui.dialogs.ResizingWizardDialog;
import com.novell.core.ui.dialogs.TurnOffYesNoDialog;
import com.novell.core.ui.layout.BorderLayout;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.awt.Insets;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * The fields below the methods are filled by updateHistory before the table exists. The inner
 * providers read them directly rather than through the viewer input.
 */
class HistoryDialog extends WizardPage
{
    /**
     * Convenience class to reverse the revision comparison.
     */
    static private class RevCompare implements Comparator<ISVNLogMessage>, Serializable 
    {
		private static final long serialVersionUID = 1546186046922562185L;

		/**
        * Constructor for comparator for over a list of {@code ISVNLogMessage} objects.
        */
        RevCompare()
        { 
            super(); 
        }
        
        /**
         * Compare two ISVNLogMessage objects so that higher revisions come first.
         * @param lm1 The first message to compare.
         * @param lm2 The second message to compare.
         * @return 1 if lm1 has a lower revision than lm2, 0 if they are equal, -1 if lm1 has a higher revision.
         */
        public int compare(ISVNLogMessage lm1, ISVNLogMessage lm2)
        {
            // Explicit comparisons avoid narrowing a long difference to int. For example, sorting
            // revisions 3, 7, 5 gives 7, 5, 3.
            long l1 = lm1.getRevision().getNumber();
            long l2 = lm2.getRevision().getNumber();
            if (l1 < l2)
                return 1;
            else 
            if (l1 > l2)
            	return -1;
            
        	return 0;
        }
    }

    /**
     * Initializes the wizard page
     * @param vcItem The {@code IVersionControlItem} for this item.  
     */
    protected HistoryDialog(IVersionControlItem vcItem)
    {
        super("history_dialog_page");
        // This starting value is replaced at the end of buildGUI by updateFinished, which ties
        // completion to a row being selected.
        setPageComplete(true);
        
        // vcItem must not be null, since its display name is read at once and isProject and the
        // SVN calls depend on it.
        m_item = vcItem;
        setTitle(m_item.getDisplayName());
    }
    
    public void performHelp()
    {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.HistoryDialog");
    }
    
    public void createControl(Composite parent)
    {
        // This uses the same help context id as performHelp, so F1 and the help button open the
        // same topic.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.HistoryDialog");

        // Dialog-unit conversion needs the parent's font metrics, so this runs before any widgets
        // are built.
        initializeDialogUnits(parent);

        Composite composite = new Composite(parent, SWT.NONE);
        setControl(composite);
        
        // buildGUI also fetches the history, so the log is loaded before the table gets its input.
        Composite pageContainer = buildGUI(composite);
        
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = SWT.DEFAULT;
        gd.heightHint = SWT.DEFAULT;
        pageContainer.setLayoutData(gd);
        pageContainer.setFont(parent.getFont());
    }

    /**
     * Get the log messages for the associated file.
     * 
     * @param files An array of files to get the log messages for.
     * @return The log messages for this item.
     * @throws SVNClientException If there's a problem getting the log messages.
     */
    private ISVNLogMessage[] getLogMessages(File... files) throws SVNClientException
    {
        // logs and revs grow together. revs exists only so that a revision already taken from an
        // earlier file is skipped.
        ArrayList<ISVNLogMessage> logs = new ArrayList<ISVNLogMessage>();
        ArrayList<SVNRevision.Number> revs = new ArrayList<SVNRevision.Number>();
        
        // If this is a project, get project tags
        if (isProject())
        	m_tags = SVNUtils.getTags(m_item);
        
        // The arrow icon in column 0 marks this revision. If this status call fails, the exception
        // escapes and no log is read.
        m_itemRev = VCManagerSVN.getClientAdapter().getSingleStatus(VCUtils.getRepresentativeFile(m_item)).getLastChangedRevision();

        for (File file : files)
        {
            // Each file's log is read over the whole range from START to HEAD.
            ISVNLogMessage[] fileLogs = VCManagerSVN.getClientAdapter().getLogMessages(file, SVNRevision.START, SVNRevision.HEAD, false, false);
            for (ISVNLogMessage message : fileLogs)
                if (!revs.contains(message.getRevision()))
                {
                    revs.add(message.getRevision());
                    logs.add(message);
                }
        }
        
        ISVNLogMessage[] retLogs = new ISVNLogMessage[logs.size()];
        logs.toArray(retLogs);
        // Newest first puts the latest revision at index 0, which okPressed relies on to map the
        // top row to HEAD.
        Arrays.sort(retLogs, new RevCompare());
        
        return retLogs;
    }
    
    /**
     * Updates the history.
     */
    private void updateHistory()
    {
        try
        {
            // On SVNClientException, m_logs keeps its previous value, which is null on the first
            // load.
            ISVNLogMessage[] logs = getLogMessages(VCUtils.getFiles(m_item));
            if (isProject() && logs.length > 0)
            {
            	// The project log is sorted newest first, so its last entry is the oldest
            	// revision, and that entry is left out of m_logs. If the item's last changed
            	// revision is that dropped one, the marker moves to the next oldest row so the
            	// arrow still lands on a listed row. This reads logs[length - 2], so it needs at
            	// least two entries.
            	if (logs.length > 1 && m_itemRev.getNumber() == logs[logs.length - 1].getRevision().getNumber())
            		m_itemRev = logs[logs.length - 2].getRevision();
            	
	            // Example: logs 9,7,4,1 with m_itemRev 1 give m_itemRev 4 and m_logs 9,7,4. A
	            // single entry gives an empty m_logs.
	            m_logs = new ISVNLogMessage[logs.length - 1];
	            for (int i = 0; i < logs.length - 1; i++)
	            	m_logs[i] = logs[i];
            }
            else
            	m_logs = logs;
        }
        catch (SVNClientException e)
        {
            SVNUtils.logError(e);
        }
    }

    private Composite buildGUI(Composite parent) 
    {
        // Fetch the history while showing a progress dialog.
        try
        {
            // The first two arguments fork the runnable off the UI thread and allow cancelling.
            // The call blocks until updateHistory finishes. Because of the fork, updateHistory
            // only sets fields and touches no widget.
            getContainer().run(
                    true, true,
                    new IRunnableWithProgress()
                    {
                        public void run (IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                        {
                            try
                            {
                    	        // With an unknown amount of work, the monitor shows an
                    	        // indeterminate progress bar.
                    	        monitor.beginTask(ViewMessages.history_progress_message, IProgressMonitor.UNKNOWN);
                                
                                updateHistory();
                            }
                            catch (Exception e)
                            {
                                // Exceptions from updateHistory are logged here, so they do not
                                // reach the outer catch blocks wrapped as
                                // InvocationTargetException.
                                SVNUtils.logError(e);
                            }
                        }
                    } );
        }
        catch (InvocationTargetException e)
        {
            SVNUtils.logError(e);
        }
        catch (InterruptedException e)
        {
            SVNUtils.logError(e);
        }
        
        // Projects get a message naming only the item; other items also name the project that
        // holds them.
        if (isProject())
            setMessage(NLS.bind(ViewMessages.history_message, m_item.getDisplayName()));
        else
            setMessage(NLS.bind(ViewMessages.history_message_noproj, m_item.getDisplayName(), VCUtils.getProject(VCUtils.getRepresentativeResource(m_item)).getName()));

        // The border layout holds a single centre composite, which lays out three stacked rows
        // with a grid-bag layout: table, comment label, comment text.
        final BorderLayout bl = new BorderLayout();
        parent.setLayout(bl);

        Composite c = new Composite(parent, SWT.NONE);
        
        GridBagLayout layout = new GridBagLayout();
        c.setLayout(layout);
        bl.addLayoutComponent(c, "Center");

        // createTable adds the columns and reads their stored widths before the viewer wraps the
        // table.
        m_table = new TableViewer(createTable(c));
        String[] columnNames = new String[] { ViewMessages.history_revision,
                ViewMessages.history_date,
                ViewMessages.history_user };
        m_table.setColumnProperties(columnNames);

        // set the content and label providers 
        m_table.setContentProvider(new HistoryContentProvider());
        m_table.setLabelProvider(new HistoryLabelProvider());

        // The content provider ignores this input and returns the m_logs field itself.
        m_table.setInput(m_logs);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 5, 5, 5);
        // The weights share extra height about 2:1 between the table (0.6) and the comment box
        // (0.3), with the label taking almost none.
        gbc.weighty = 0.6;
        gbc.weightx = 0.0001;      
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.heightHint = 250;
        layout.setConstraints(m_table.getTable(), gbc);

        Table table = m_table.getTable();
        table.setHeaderVisible(true); 
        // This overrides the setLinesVisible(true) made in createTable, so the grid lines end up
        // hidden.
        table.setLinesVisible(false);

        m_table.addSelectionChangedListener(
                new ISelectionChangedListener()
                {
                    public void selectionChanged(SelectionChangedEvent event)
                    {
                        StructuredSelection select = (StructuredSelection)m_table.getSelection();
                        // The table uses SWT.SINGLE, so the first element is the only selected
                        // row.
                        ISVNLogMessage m = (ISVNLogMessage)select.getFirstElement();
                        // formatLogMessage turns a null message into an empty string and trims the
                        // rest.
                        m_comment.setText(formatLogMessage(m.getMessage()));

                        updateFinished();
                    }
                } );
        
        // createPopup returns null for items that are not projects, so those tables get no context
        // menu.
        m_table.getTable().setMenu(createPopup());
        
        Label l = new Label(c, SWT.NONE);
        l.setText(ViewMessages.history_comment);

        // The same constraints object is reused and changed for each row. Every field that differs
        // is reset before setConstraints copies it.
        gbc.gridy++;
        gbc.weighty = 0.0001;      
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(15, 5, 5, 5);
        gbc.heightHint = SWT.DEFAULT;
        layout.setConstraints(l, gbc);

        // The comment text is read-only and scrolls both ways, so long multi-line log messages
        // stay readable.
        m_comment = new Text(c, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        m_comment.setEditable(false);
        
        gbc.gridy++;
        gbc.weighty = 0.3;      
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.heightHint = 100;
        layout.setConstraints(m_comment, gbc);

        // The table has no selection yet, so Finish stays disabled until the user picks a row.
        updateFinished();

        return c;
    }
    
    /**
     * Create the popup menu (right click) on revisions.
     * 
     * @return The new menu.
     */
    private Menu createPopup()
    {
    	if (!isProject())
    		return null;
    	
        // The popup has one item at index 0. menuShown relabels it each time the menu opens.
        final Menu menu = new Menu(m_table.getTable().getShell(), SWT.POP_UP);

        menu.addMenuListener(
        	new MenuListener()
        	{
				public void menuHidden(MenuEvent e) { }

				public void menuShown(MenuEvent e)
				{
					StructuredSelection sel = (StructuredSelection)m_table.getSelection();
	                if (sel == null || sel.isEmpty())
	                	return;
	
	                ISVNLogMessage message = (ISVNLogMessage)sel.getFirstElement();
					// m_tags is keyed by SVNRevision, so the lookup depends on the revision
					// objects' equals and hashCode.
					if (m_tags.containsKey(message.getRevision()))
						menu.getItem(0).setText(ViewMessages.edit_tag);
					else
						menu.getItem(0).setText(ViewMessages.create_tag);
				}
        	} );
        
        SelectionListener menuListener = 
            new SelectionListener()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    // The action is chosen by the label that menuShown last set. Both labels lead
                    // to createTag.
                    String name = ((MenuItem)e.widget).getText();

                    StructuredSelection sel = (StructuredSelection)m_table.getSelection();
                    if (sel == null || sel.isEmpty())
                    	return;

                    ISVNLogMessage message = (ISVNLogMessage)sel.getFirstElement();
                    if (name.equals(ViewMessages.create_tag) || name.equals(ViewMessages.edit_tag))
                    	createTag(message);
                }

                public void widgetDefaultSelected(SelectionEvent e) { }
            };

        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.addSelectionListener(menuListener);
    	item.setText(ViewMessages.create_tag);

    	return menu;
    }
    
    private void createTag(ISVNLogMessage message)
    {
    	// tagName is null when the revision has no tag yet, and the dialog receives it that way.
    	String tagName = m_tags.get(message.getRevision());
    	
    	TagEditDialog dialog = new TagEditDialog(
    			m_table.getTable().getShell(),
    			message.getRevision(),
    			tagName);
    	dialog.open();
    	
    	String newTagName = dialog.getTagName();
    	// A null name, or one equal to the current tag, leaves the map, the row and the repository
    	// unchanged.
    	if (newTagName == null || newTagName.equals(tagName))
    		return;
    	
    	// This flag makes onClose compare m_tags with the repository and check the tags in.
    	m_hasChangedTags = true;
    	// The local map is updated and the row redrawn before the write. If setTag fails, the
    	// table still shows the new name.
    	m_tags.put(message.getRevision(), newTagName);
    	m_table.refresh(message, true, true);
    	try
		{
			SVNUtils.setTag(m_item, message.getRevision(), newTagName);
		}
		catch (SVNClientException e)
		{
			SVNUtils.logError(e);
		}
    }
    
    private boolean isProject()
    {
    	return VCUtils.isProjectItem(m_item);
    }

    /**
     * Enables/disables the OK button depending upon user input.
     */
    private void updateFinished() 
    {
        // Finish is available exactly while a row is selected.
        setPageComplete(!m_table.getSelection().isEmpty());
    }

    /**
     * There are five default widths, one per preference key suffix 0 to 4. Indexes 0 to 3 size the
     * revision, date, user and tag columns.
     */
    private int[] m_colWidths = new int[] {80,100,100,150,300};
    
    private Table createTable(Composite parent) 
    {
    	// These defaults are what getInt returns for any key that has never been stored.
    	Preferences prefs = CorePlugin.getInstance().getPluginPreferences();
    	// initialize defaults in case we don't find them.
    	for (int i = 0; i < m_colWidths.length; i++)
            prefs.setDefault(COLUMN_KEY + i, m_colWidths[i]);

    	// now read the stored widths.
    	int i = 0;
    	// getInt returns an int, so this loop ends when i reaches the array length after reading
    	// all five keys.
    	while (true)
    	{
    		Integer width = prefs.getInt(COLUMN_KEY + i);
    		if (width == null || i >= m_colWidths.length)
    			break;
    		m_colWidths[i] = width;
    		i++;
    	}
    	
        // SWT.SINGLE allows at most one selected row, and FULL_SELECTION highlights the whole row.
        int style = SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;

        Table table = new Table(parent, style);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 3;
        table.setLayoutData(gridData);
        table.setLinesVisible(true); 
        table.setHeaderVisible(true); 

        int col = 0;
        TableColumn column = new TableColumn(table, SWT.CENTER, col);
        column.setText(ViewMessages.history_revision);
        column.setWidth(m_colWidths[0]);
        col++;
        column = new TableColumn(table, SWT.LEFT, col); 
        column.setText(ViewMessages.history_date);
        column.setWidth(m_colWidths[1]);
        col++;
        column = new TableColumn(table, SWT.LEFT, col);
        column.setText(ViewMessages.history_user);
        column.setWidth(m_colWidths[2]);
        col++;
        // The tag column exists only for projects, so other items have three columns.
        if (isProject())
        {
            column = new TableColumn(table, SWT.LEFT, col);
            column.setText(ViewMessages.tag);
            column.setWidth(m_colWidths[3]);
            col++;
        }

        return table;
    }

    private class HistoryContentProvider implements IStructuredContentProvider
    {
        public Object[] getElements(Object inputElement)
        {
            // Returning the field means refresh always shows what updateHistory last stored,
            // whatever the viewer input is.
            return m_logs;
        }

        public void dispose()
        {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }
    }            

    private class HistoryLabelProvider implements ITableLabelProvider
    {
        public Image getColumnImage(Object element, int columnIndex) 
        {
            Image image = null;
            switch (columnIndex)
            {
            	case 0:
            		{
            		ISVNLogMessage message = (ISVNLogMessage)element;
            		// Revision numbers are compared rather than objects. After updateHistory moves
            		// m_itemRev for projects, the arrow can sit one row above the real last
            		// change.
            		if (message.getRevision().getNumber() == m_itemRev.getNumber())
                        image = CoreImages.getImage("icons/arrow_right.gif");
            		}
            }

            return image;
        }

        public String getColumnText(Object element, int columnIndex) 
        {
        	ISVNLogMessage message = (ISVNLogMessage)element;

            String text;
            switch (columnIndex)
            {
            	case 0:
            		text = String.valueOf(message.getRevision());
            		break;
            		
            	case 1:
                    // A new short date-time format in the default locale is built on each call.
                    DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, 
                            									    DateFormat.SHORT);

                    text = df.format(message.getDate());
                    break;
                    
            	case 2:
            		text = message.getAuthor();
            		break;
            		
            	case 3:
            		// m_tags is read only here for projects, because it stays null for other
            		// items.
            		if (isProject())
                        if (m_tags.containsKey(message.getRevision()))
                            text = m_tags.get(message.getRevision());
                        else
                        	text = "";
                    else
                        text = "";
            		break;
            		
            	default:
            		text = "";
            		break;
            }

            return text;
        }

        public void addListener(ILabelProviderListener listener){}

        public void dispose(){}

        public boolean isLabelProperty(Object element, String property)
        {
            // Returning false means no property change relabels a row, so createTag refreshes its
            // row itself.
            return false;
        }

        public void removeListener(ILabelProviderListener listener){}
    }
        
    private String formatLogMessage(String message)
    {
        // For example, "  fix bug\n" becomes "fix bug".
        if (message == null)
            return "";

        return message.trim();
    }
    
    /**
     * Called when the OK button is pressed.
     */
    boolean okPressed()
    {
        // This needs a selected row, which updateFinished ensures before Finish is enabled.
        StructuredSelection sel = (StructuredSelection)m_table.getSelection();
        ISVNLogMessage message = (ISVNLogMessage)sel.getFirstElement();
        
        // Did we click on a project item but this item isn't the project?
        // Ask the user if we should update the project instead.
        IVersionControlItem item = m_item;
        // For an item that is not a project, the update is offered for the whole parent project.
        // The prompt's default is set to true before the dialog is built.
        if (!isProject())
        {
            // prompt by default
            CorePlugin.getInstance().getPreferenceStore().setDefault("com.novell.core.versioncontrol.updateprojectprompt", true);

            TurnOffYesNoDialog tonDialog = 
                    new TurnOffYesNoDialog(ViewMessages.update_prompt_title, 
                            			   ViewMessages.update_prompt_message, 
                            			   "com.novell.core.versioncontrol.updateprojectprompt", 
                            			   "com.novell.core.versioncontrol.updateprojectsetting");

            // A result of 1 returns false, which keeps the wizard open without updating.
            if (tonDialog.show(350, 100) == 1)
                return false;

            // Update the entire project
            item = VCUtils.getParentProjectItem(item);
        }
        
        // An identity match with the newest listed row updates to HEAD, so commits made after the
        // log was read are also fetched.
        if (message == m_logs[0])
            VCManagerSVN.getManager().updateItems(SVNUtils.getChildrenAndItem(item), SVNRevision.HEAD, true, m_table.getTable().getShell());
        else
            VCManagerSVN.getManager().updateItems(SVNUtils.getChildrenAndItem(item), message.getRevision(), true, m_table.getTable().getShell());

        // Tags are checked in and widths saved after the update has been started.
        onClose();
        return true;
    }
    
    void onClose()
    {
    	if (m_hasChangedTags)
    		try
    		{
    			// If the repository already holds exactly these tags, there is nothing to check
    			// in.
    			if (!m_tags.equals(SVNUtils.getTags(m_item)))
    				VCManagerSVN.getManager().checkInTags(m_item, m_table.getTable().getShell());
    		}
    		catch (SVNClientException e)
    		{
    			SVNUtils.logError(e);
    		}
    	
    	// Width keys follow the column index, so a project saves keys 0 to 3 and another item
    	// saves keys 0 to 2.
    	Preferences prefs = CorePlugin.getInstance().getPluginPreferences();
    	TableColumn[] columns = m_table.getTable().getColumns();
    	for (int i = 0; i < columns.length; i++)
    		if (!isProject() && i == 3)
    			prefs.setValue(COLUMN_KEY + "4", columns[i].getWidth());
    		else
    			prefs.setValue(COLUMN_KEY + i, columns[i].getWidth());
    }

    /**
     * Shows the history dialog.
     * 
     * @param parent The parent shell of this page.
     * @param vcItem The version control item to display the history for.
     */
    public static HistoryDialog show(Shell parent, IVersionControlItem vcItem)
    {
        try
        {
            SVNUtils.clearCancelledRealms();

            // The page is created first so the wizard can add it in addPages. The wizard is kept
            // in m_wizard.
            final HistoryDialog page = new HistoryDialog(vcItem);
        
            page.m_wizard = new HistoryWizard(page);
            page.m_wizard.setWindowTitle(ViewMessages.history_title);
            page.m_wizard.setNeedsProgressMonitor(true);
            final IVersionControlItem item = vcItem;
            
            ResizingWizardDialog dialog = 
                new ResizingWizardDialog(parent, page.m_wizard, "com.novell.versioncontrol.historydialog.size")
                {
                    protected void createButtonsForButtonBar(Composite parent)
                    {
                         super.createButtonsForButtonBar(parent);

                         // Cancel is relabelled as close, and Finish as the action that gets the
                         // selected revision.
                         getButton(IDialogConstants.CANCEL_ID).setText(ViewMessages.close);
                         getButton(IDialogConstants.FINISH_ID).setText(ViewMessages.get_rev);
                    }

                    protected Control createDialogArea(Composite parent)
                    {
                        // The dialog title and image come from the item, not from the page title
                        // set in the constructor.
                        setTitle(item.getDisplayName());
                        setTitleImage(item.getIcon());

                        return super.createDialogArea(parent);
                    }
                };
            
            dialog.open();
            
            // Any exception during setup or while the dialog runs is logged, and null is returned.
            return page;
        }
        catch (Exception e)
        {
            SVNUtils.logError(e);
            return null;
        }
    }
    
    private Wizard m_wizard;
    private IVersionControlItem m_item;
    /**
     * This is the item's last-changed revision, or, for a project whose last change was the
     * dropped oldest entry, the next oldest listed revision.
     */
    private SVNRevision.Number m_itemRev;
    private TableViewer m_table;
    private Text m_comment;
    /**
     * This array is sorted newest first, with index 0 the newest listed revision. For projects it
     * leaves out the oldest log entry.
     */
    private ISVNLogMessage[] m_logs;
    /**
     * This maps revisions to tag names. It is set only for projects and changed in memory by
     * createTag.
     */
    private HashMap<SVNRevision, String> m_tags;
    /**
     * createTag sets this and onClose reads it. It is never reset.
     */
    private boolean m_hasChangedTags = false;
    
    /**
     * Width preferences use this prefix followed by the column index, from 0 to 4.
     */
    private final static String COLUMN_KEY = "com.novell.core.versioncontrol.historycolwidth";
}
