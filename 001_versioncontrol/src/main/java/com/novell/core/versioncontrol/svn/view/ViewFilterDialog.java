package com.novell.core.versioncontrol.svn.view;

import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.versioncontrol.api.IVersionControlItem;

import java.awt.Insets;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog that lets the user select which top level items are shown in the tree associated with the view.
 * The list contains top level entries in the tree.  This can be branches, trunks, tags, projects, or any type of item.
 * When an item is de-selected, it will not be viewable in the view.
 */
class ViewFilterDialog extends ResizingTitleAreaDialog
{
	/** the list showing the items that may be shown */
	private CheckboxTreeViewer m_projectsList;
	/** the items that may be shown in the view */
	private IVersionControlItem[] m_projectItems;

	/** The filtered items */
	private IVersionControlItem[] m_filterItems;

	/** The return value. */
	private boolean m_returnValue = false;
	
		/**
	 * Creates a new dialog showing the given items, with the given filter items checked
	 * 
	 * @param parentShell  the shell that will be the parent of this form
	 * @param projectItems  the items the user may choose from
	 * @param filterItems  the items that are initially checked
	 */
	public ViewFilterDialog(final Shell parentShell, final IVersionControlItem[] projectItems, final IVersionControlItem[] filterItems)
	{
		super(parentShell);
		// The dialog is resizable and maximizable, and blocks input to the rest of the application
		// while open.
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.BORDER | SWT.APPLICATION_MODAL | getDefaultOrientation() | SWT.RESIZE);
		setPreferedMessageWidth(335);
		m_projectItems = projectItems;
		m_filterItems = filterItems;
	}

	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp(
		"com.novell.core.versioncontrol.ViewFilterDialog");
	}

	/**
	 * Create the page presented to the user that lets them choose which resources are shown in the view.
	 */
	@Override
	protected Control createDialogArea(final Composite parent)
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.ViewFilterDialog");
		final Composite composite = (Composite) super.createDialogArea(parent);
		final Control pageContainer = buildGUI(composite);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		return composite;
	}

	@Override
	protected void configureShell(final Shell shell)
	{
		super.configureShell(shell);
		shell.setText(ViewMessages.filter_dialog_title);
	}

	/**
	 * Create a viewer to hold the items to filter
	 * 
	 * @param parent the parent of the viewer
	 */
	private void createViewer(final Composite parent)
	{
		m_projectsList = new CheckboxTreeViewer(parent, SWT.BORDER);
		final GridData listData = new GridData(GridData.FILL_BOTH);
		m_projectsList.getControl().setLayoutData(listData);
		m_projectsList.setContentProvider(new ITreeContentProvider()
		{
			public Object[] getChildren(Object parentElement)
			{
				return null;
			}

			public Object[] getElements(Object inputElement)
			{
				return m_projectItems;
			}

			public boolean hasChildren(Object element)
			{
				// The list is flat. Since no element has children, getChildren() and getParent()
				// are never needed.
				return false;
			}

			public Object getParent(Object element)
			{
				return null;
			}

			public void dispose()
			{

			}
			
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			}
		});

		m_projectsList.setLabelProvider(new LabelProvider()
		{
			public String getText(final Object element)
			{
				return ((IVersionControlItem) element).getDisplayName();
			}

		});

		// The input is only a non-null token; the content provider ignores it and always returns
		// m_projectItems. The sorter then orders entries by their label text.
		m_projectsList.setInput(this);
		m_projectsList.setSorter(new ViewerSorter());

		// check the values
		for (IVersionControlItem item : m_filterItems)
		{
			m_projectsList.setChecked(item, true);
		}
	}
	
	/**
	 * Build the GUI with the list of items and buttons to select all or none of them.
	 * 
	 * @param parent composite in which to place the GUI elements
	 * @return the composite created in this GUI
	 */
	private Composite buildGUI(final Composite parent)
	{
		setMessage(ViewMessages.filter_message);
		final Composite c = new Composite(parent, SWT.NONE);
		GridBagLayout gbl = new GridBagLayout();
		c.setLayout(gbl);
		c.setBackground(parent.getBackground());

		createViewer(c);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = 12;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 0.9;
		gbc.weightx = 0.9;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.gridwidth = 1;
		gbc.heightHint = 150;
		gbc.widthHint = 150;
		gbc.insets = new Insets(5, 5, 5, 5);

		gbl.setConstraints(m_projectsList.getControl(), gbc);

		// a button to let the user select all the items
		final Button selectAll = new Button(c, SWT.PUSH);
		selectAll.setText(ViewMessages.filter_select_all);
		selectAll.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Checks every item, including ones unchecked at open.
				m_projectsList.setCheckedElements(m_projectItems);
			}
		});

		// gbc is reused. Fields set for the list carry over unless reset here, and SWT.DEFAULT
		// clears its 150-pixel size hints.
		gbc.widthHint = SWT.DEFAULT;
		gbc.heightHint = SWT.DEFAULT;
		// These tiny weights next to the list's 0.9 leave nearly all extra space to the list.
		gbc.weightx = 0.001;
		gbc.weighty = 0.0001;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridx++;
		gbl.setConstraints(selectAll, gbc);

		// a button to let the user de-select all the items
		final Button selectNone = new Button(c, SWT.PUSH);
		selectNone.setText(ViewMessages.filter_select_none);
		gbc.gridy++;
		gbl.setConstraints(selectNone, gbc);
		selectNone.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				m_projectsList.setCheckedElements(new Object[0]);
			}
		});

		final Composite spacer = new Composite(c, SWT.NONE);
		spacer.setBackground(parent.getBackground());
		gbc.weighty = 0.9;
		gbl.setConstraints(spacer, gbc);

		return c;
	}

	@Override
	protected void okPressed()
	{
		// Set only on OK. After cancel getReturnValue() stays false and getFilteredItems() returns
		// the array passed to the constructor.
		m_returnValue  = true;
		
		// build a list of all the elements
		Object[] checked = this.m_projectsList.getCheckedElements();
		m_filterItems = new IVersionControlItem[checked.length];
		for (int i=0; i<checked.length; i++)
		{
			// Every element comes from m_projectItems, so the cast holds.
			m_filterItems[i] = (IVersionControlItem)checked[i]; 
		}
		super.okPressed();
	}


	/**
	 * Get the list of items that should be shown in the view
	 * @return array of the checked IVersionControlItems
	 */
	public IVersionControlItem[] getFilteredItems()
	{
		return m_filterItems;
	}

	/**
	 * Return whether the user chose OK.
	 * @return the return value
	 */
	public boolean getReturnValue()
	{
		return m_returnValue;
	}
}
