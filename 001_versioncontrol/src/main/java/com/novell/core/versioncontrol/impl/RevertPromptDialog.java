/*
 * Shows a read-only list of the items about to be reverted and asks the user to confirm. The title
 * area and window text come from the top item, while the table's content provider returns the
 * items array as given, labelled with each item's icon and display name. A row selection is undone
 * at once, so the table only displays. Hovering a row opens a small tooltip shell with the item's
 * full path from VCUtils. getReturnValue turns true only when OK is pressed.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.svn.impl.SVNMessages;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog which prompts the user before reverting all of the selected versioned items. 
 */
public class RevertPromptDialog extends ResizingTitleAreaDialog
{
	private TableViewer m_list;
	private IVersionControlItem[] m_items;
	
	/**
	 * Stays false when the dialog is cancelled or closed any other way than OK.
	 */
	private boolean m_returnValue = false;
	
	private IVersionControlItem m_topItem;
	
	public RevertPromptDialog(Shell parentShell, IVersionControlItem topItem, IVersionControlItem[] items)
	{
		super(parentShell);
		
		setPreferedMessageWidth(335);
		
		m_topItem = topItem;
		
		m_items = items;
	}
	
	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.RevertPromptDialog");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.RevertPromptDialog");
		
		Composite composite = (Composite) super.createDialogArea(parent);
		
		/*
		 * Build the page.
		 */
		Control pageContainer = buildGUI(composite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		
		return composite;
	}
	
	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		
		// Binds the top item's display name into the revert title message for the window text.
		shell.setText(NLS.bind(SVNMessages.revert_title, m_topItem.getDisplayName()));
	}
	
	/**
	 * Gives every column the same icon and display name, so the single implicit column shows each
	 * item.
	 */
	private static class ItemLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public void addListener(ILabelProviderListener listener) 
		{
			// Ignore
		}

		public void dispose() 
		{
			// Ignore
		}

		/**
		 * Returning false means no property change ever causes a row to be relabelled.
		 */
		public boolean isLabelProperty(Object element, String property) 
		{
			return false;
		}

		public void removeListener(ILabelProviderListener listener) 
		{
			// Ignore
		}
		
		public Image getImage(Object element)
		{
			return ((IVersionControlItem) element).getIcon();
		}

		public String getText(Object element)
		{
			return ((IVersionControlItem) element).getDisplayName();
		}

		public final Image getColumnImage(Object element, int columnIndex) 
		{
			return getImage(element);
		}

		public final String getColumnText(Object element, int columnIndex) 
		{
	        return getText(element);
		}
	}
	
	private class ItemContentProvider implements IStructuredContentProvider
	{
		public void dispose() 
		{
			// Ignore
		}

		public Object[] getElements(Object inputElement) 
		{
			// Row order equals array order, which initTooltip relies on when it maps a table row
			// back to m_items by index.
			return m_items;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
		{
			// Ignore
		}
	}
	
	private void createViewer(Composite parent)
	{
		m_list = new TableViewer(parent, SWT.SINGLE | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		m_list.getTable().setFont(parent.getFont());
		
		// Both plain and default selection (double-click or Enter) are cleared straight away, so
		// the list never keeps a selection.
		m_list.getTable().addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				m_list.getTable().deselectAll();
			}

			public void widgetSelected(SelectionEvent e) 
			{
				m_list.getTable().deselectAll();
			}
		});
		
        m_list.setLabelProvider(new ItemLabelProvider());
        m_list.setContentProvider(new ItemContentProvider());
        // The input is only a non-null placeholder; getElements ignores it and returns m_items.
        m_list.setInput("root"); //$NON-NLS-1$
        
        initTooltip();
	}
	
	private GridData getGD()
	{
		// Fills the cell horizontally and indents 5 pixels from the top and left; buildGUI adds
		// the height hint.
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalIndent = 5;
		data.horizontalIndent = 5;
		return data;
	}
	
	private Composite buildGUI(Composite parent)
	{
		setMessage(VersionControlMessages.revert_warning);
		setTitle(m_topItem.getDisplayName());
		setTitleImage(m_topItem.getIcon());
		
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(1, false));
		
		createViewer(c);
		GridData gd = getGD();
		// A fixed 150-pixel height keeps the dialog from growing with the number of items; longer
		// lists scroll.
		gd.heightHint = 150;
		m_list.getTable().setLayoutData(gd);
		
		return c;
	}
	
	@Override
	protected void okPressed() 
	{
		m_returnValue = true;
		super.okPressed();
	}
	
	public boolean getReturnValue()
	{
		return m_returnValue;
	}
	
	private void initTooltip()
	{
		final Table table = m_list.getTable();
		// An empty tooltip text keeps the native tooltip from showing, so only the custom shell
		// appears.
		table.setToolTipText(""); //$NON-NLS-1$
		
		// Attached to the tooltip label: leaving it closes the tooltip, and a click forwards the
		// press to the table as a selection of the hovered row.
		Listener labelListener = new Listener () 
		{
			public void handleEvent(Event event) 
			{
				Label label = (Label) event.widget;
				Shell shell = label.getShell();
				
				switch (event.type) 
				{
					case SWT.MouseExit: 
					{
						shell.dispose();
						break;
					}
					case SWT.MouseDown: 
					{
						Event e = new Event();
						// The row was stored on the label under this key when the tooltip was
						// built.
						e.item = (TableItem) label.getData("_TABLEITEM"); //$NON-NLS-1$
						table.setSelection(new TableItem[] { (TableItem) e.item });
						// The forwarded event reaches the selection listener from createViewer,
						// which clears the selection again, so the visible effect is that the
						// tooltip closes and the table takes focus.
						table.notifyListeners(SWT.Selection, e);
						shell.dispose();
						table.setFocus();
						break;
					}
				}
			}
		};
		// Keeps at most one tooltip shell alive; m_tip and m_label refer to the one currently
		// open.
		Listener tableListener = new Listener () 
		{
			Shell m_tip = null;
			Label m_label = null;
			
			public void handleEvent (Event event) 
			{
				switch (event.type) 
				{
					case SWT.Dispose:
					case SWT.KeyDown:
					// Moving the mouse, pressing a key or disposing the table closes an open
					// tooltip; with none open these events do nothing.
					case SWT.MouseMove: 
					{
						if (m_tip == null)
						{
							break;
						}
						
						m_tip.dispose();
						m_tip = null;
						m_label = null;
						break;
					}
					case SWT.MouseHover: 
					{
						TableItem item = table.getItem(new Point(event.x, event.y));

						if (item != null) 
						{
							// A tooltip still showing from an earlier hover is closed before the
							// new one is made.
							if(m_tip != null && ! m_tip.isDisposed())
							{
								m_tip.dispose();
							}
							
							// A tool-style shell kept on top and without focus, so the tooltip
							// never takes keyboard focus from the dialog.
							m_tip = new Shell(table.getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
							m_tip.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
							
							FillLayout layout = new FillLayout();
							layout.marginWidth = 2;
							m_tip.setLayout(layout);
							
							m_label = new Label (m_tip, SWT.NONE);
							m_label.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
							m_label.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
							m_label.setData("_TABLEITEM", item); //$NON-NLS-1$
							// indexOf gives the row index, and rows follow m_items order, so
							// hovering row 2 shows the full path of m_items[2].
							m_label.setText(NLS.bind(VersionControlMessages.full_path, VCUtils.getFullPath(m_items[table.indexOf(item)]))); 
							m_label.addListener(SWT.MouseExit, labelListener);
							m_label.addListener(SWT.MouseDown, labelListener);
							Point size = m_tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
							Rectangle rect = item.getBounds(0);
							// Places the tip at the screen position of the row's first cell,
							// covering it at the tip's preferred size.
							Point pt = table.toDisplay(rect.x, rect.y);

							m_tip.setBounds(pt.x, pt.y, size.x, size.y);
							m_tip.setVisible(true);
						}
						break;
					}
				}
			}
		};
		
		table.addListener (SWT.Dispose, tableListener);
		table.addListener (SWT.KeyDown, tableListener);
		table.addListener (SWT.MouseMove, tableListener);
		table.addListener (SWT.MouseHover, tableListener);
	}
}
