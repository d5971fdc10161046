/*
 * Shows a modal, resizable check-in dialog that lists the modified items being checked in and
 * collects a comment. The constructor filters the item arrays and decides whether a recurse
 * checkbox can appear, and createDialogArea then builds the list, the comment box and the optional
 * checkbox. The content provider reads the checkbox when it is asked for rows, so toggling the box
 * switches the list between all modified items and only the modified top items. okPressed copies
 * the comment and the recurse choice into fields that callers read after the dialog closes.
 * Hovering over a row opens a small tool shell showing that item's full path.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * This class allows the user to get the checkin comment text.
 * 
 */
public class CheckInCommentDialog extends ResizingTitleAreaDialog {
	/**
	 * Single-selection, read-only table of the items; its selection listener clears every
	 * selection, so it only displays rows.
	 */
	private TableViewer m_list;

	private Text m_comment;

	/**
	 * Modified subset of the items passed in, shown when the recurse box is absent or checked.
	 */
	private IVersionControlItem[] m_items;
	
	/**
	 * Comment text copied in okPressed; stays null if the dialog is cancelled.
	 */
	private String m_commentText;

	/**
	 * Set true only by okPressed, so a cancelled or closed dialog reports false.
	 */
	private boolean m_returnValue = false;

	private boolean m_showRecurseCheckbox;

	/**
	 * Recurse choice captured in okPressed; true whenever no checkbox was shown.
	 */
	private boolean m_recurse;

	/**
	 * Item whose name and icon fill the title area: the given top item, or else the first listed
	 * item.
	 */
	private IVersionControlItem m_item;

	/**
	 * Modified subset of the top items, shown when the recurse box is unchecked.
	 */
	private IVersionControlItem[] m_topItems;
	
	/**
	 * The constructor to create the dialog.
	 * 
	 * @param parentShell
	 *          the parent shell
	 */
	public CheckInCommentDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Convenience form with no recurse checkbox and no separate top-item array.
	 */
	public CheckInCommentDialog(Shell parentShell,IVersionControlItem topItem, IVersionControlItem... items) {
		this(parentShell, topItem, false, items, null);
	}
	
	public CheckInCommentDialog(Shell parentShell,IVersionControlItem topItem,
			boolean showRecurseCheckbox, IVersionControlItem[] items, IVersionControlItem[] topItems) {
		super(parentShell, "com.novell.versioncontrol.CheckInCommentDialog");

		setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.MAX | SWT.CLOSE | SWT.TITLE | SWT.RESIZE | getDefaultOrientation());
		// When topItem is null, items must hold at least one element, or reading its first entry
		// throws.
		if(topItem != null) {
			m_item = topItem;
		}
		else {
			m_item = items[0];
		}
		// Both arrays are narrowed to modified items once, here, so the content provider can
		// return them directly.
		m_items = VCUtils.onlyModifiedItems(items);
		m_topItems = VCUtils.onlyModifiedItems(topItems);
		m_showRecurseCheckbox = showRecurseCheckbox;
		// The checkbox is offered only when the top item has children, whatever
		// showRecurseCheckbox asked for.
		if(!VCUtils.hasChildren(topItem)) {
			m_showRecurseCheckbox = false;
		}
	}

	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp( "com.novell.core.versioncontrol.CheckInCommentDialog" );
	}	

	
	protected Control createDialogArea(Composite parent) {
		IWorkbench w = PlatformUI.getWorkbench();
		w.getHelpSystem().setHelp( parent, "com.novell.core.versioncontrol.CheckInCommentDialog" );

		
		// The base dialog area must exist before buildGUI adds the list, comment and checkbox into
		// it.
		Composite composite = (Composite) super.createDialogArea(parent);
		Control pageContainer = buildGUI(composite);
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());

		return composite;
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(VersionControlMessages.checkin);
	}
	
	/**
	 * Shared layout data that fills and grabs space in both directions with a 5-pixel indent;
	 * callers then override the height hint or the vertical indent.
	 */
	private GridData getGD() {
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessVerticalSpace = true;
		data.verticalIndent = 5;
		data.horizontalIndent = 5;
		return data;
	}

	/**
	 * Renders every column of a row the same way, with the item's icon and display name.
	 */
	private static class ItemLabelProvider
	extends
	LabelProvider
	implements
	ITableLabelProvider {
		public void addListener(ILabelProviderListener listener) {
			// No action needs to be taken.
		}
		
		public void dispose() {
			// No action needs to be taken.
		}
		
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}
		
		public void removeListener(ILabelProviderListener listener) {
			// No action needs to be taken.
		}
	
		public Image getImage(Object element) {
			return ((IVersionControlItem)element).getIcon();
		}
	
		public String getText(Object element) {
			IVersionControlItem item = (IVersionControlItem) element;
			return item.getDisplayName();
		}

		public final Image getColumnImage(Object element, int columnIndex) {
			return getImage(element);
		}

		public final String getColumnText(Object element, int columnIndex) {
			return getText(element);
		}
	}

	private class ItemContentProvider 
	implements
	IStructuredContentProvider {
		public void dispose() {
			// No action needs to be taken.
		}

		/**
		 * Ignores the viewer input and chooses the array from the checkbox state at call time:
		 * with no checkbox (field null) or a checked box it returns all modified items, and with
		 * an unchecked box only the top items.
		 */
		public Object[] getElements(Object element) {
			if(m_includeChildren != null && !m_includeChildren.getSelection()) {
				return m_topItems;
			}
			return m_items;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// No action needs to be taken.
		}
		
	}
	
	private void createViewer(Composite parent) {
		m_list = new TableViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		m_list.getTable().setFont(parent.getFont());
		// Any selection, by click or by default selection, is cleared at once, so rows never stay
		// highlighted.
		m_list.getTable().addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
				m_list.getTable().deselectAll();
			}

			public void widgetSelected(SelectionEvent e) {
				m_list.getTable().deselectAll();
			}
		});
		m_list.setLabelProvider(new ItemLabelProvider());
		m_list.setContentProvider(new ItemContentProvider());
		// The input value is never read; setting a non-null input makes the viewer ask getElements
		// for its rows.
		m_list.setInput("root");

		initTooltip();
	}

	/**
	 * Recurse checkbox; stays null when the checkbox is not shown, which both the content provider
	 * and okPressed test.
	 */
	private Button m_includeChildren;
	
	private Composite buildGUI(Composite parent) {
		setMessage(VersionControlMessages.checkin_sub);
		// m_item is null only with the shell-only constructor, and then no title or image is set.
		if(m_item != null) {
			setTitle(m_item.getDisplayName());
			setTitleImage(m_item.getIcon());
		}
		
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(1, false));		
	
		createViewer(c);
		GridData gd = getGD();
		gd.heightHint = 150;
		m_list.getTable().setLayoutData(gd);
	
		Label lComment = new Label(c, SWT.NONE);
		lComment.setText(VersionControlMessages.comment);
		gd = getGD();
		gd.verticalIndent = 20;
		lComment.setLayoutData(gd);
	
		m_comment = new Text(c, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		gd = getGD();
		gd.heightHint = 100;
		m_comment.setLayoutData(gd);
		// Takes focus on the first paint and then removes itself, so focus moves to the comment
		// once, when the dialog becomes visible, not on every repaint.
		m_comment.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				m_comment.setFocus();
				m_comment.removePaintListener(this);
			}
		});

		if(m_showRecurseCheckbox) {
			m_includeChildren = new Button(c, SWT.CHECK);
			// Starts checked, so the list first shows all modified items.
			m_includeChildren.setSelection(true);
			m_includeChildren.setText(VersionControlMessages.recurse);
			m_includeChildren.setLayoutData(getGD());
			m_includeChildren.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					// do nothing.
				}
	
				public void widgetSelected(SelectionEvent e) {
					// refresh calls getElements again, which reads the new checkbox state.
					m_list.refresh();
				}
			});
		}
		return c;
	}
	
	protected void okPressed() {
		// Values are copied out before super.okPressed closes the dialog and disposes the widgets.
		m_commentText = m_comment.getText();
		m_returnValue = true;
		if(m_includeChildren != null) {
			m_recurse = m_includeChildren.getSelection();
		}
		else {
			m_recurse = true;
		}
		
		super.okPressed();
	}
	/**
	 * Gets the text of the comment.
	 * 
	 * @return the comment text.
	 */
	public String getComment() {
		return m_commentText;
	}

	/**
	 * Gets the return value of the dialog.
	 * 
	 * @return returnValue
	 */
	public boolean getReturnValue() {
		return m_returnValue;
	}
	
	public boolean shouldRecurse() {
		return m_recurse;
	}
	
	private void initTooltip(){
		final Table table = m_list.getTable();
		// An empty tooltip string keeps the table's own tooltip from appearing, so only the custom
		// hover shell shows.
		table.setToolTipText ("");
		
		// Handles events on the tip label: a click selects the table row stored under the
		// _TABLEITEM key, sends a Selection event to the table's listeners, closes the tip and
		// gives focus back to the table; leaving the label only closes the tip.
		Listener labelListener = new Listener () {
			public void handleEvent (Event event) {
				Label label = (Label)event.widget;
				Shell shell = label.getShell ();
				switch (event.type) {
					case SWT.MouseDown:
						Event e = new Event ();
						e.item = (TableItem) label.getData ("_TABLEITEM");
						table.setSelection (new TableItem[] {(TableItem) e.item});
						table.notifyListeners (SWT.Selection, e);
						shell.dispose ();
						table.setFocus();
						break;
					case SWT.MouseExit:
						shell.dispose ();
						break;
				}
			}
		};
		
		// Keeps at most one tip shell open at a time in m_tip. Dispose, key presses and mouse
		// movement close it, and a hover over a row builds a new tip anchored at that row's first
		// cell.
		Listener tableListener = new Listener () {
			Shell m_tip = null;
			Label m_label = null;
			public void handleEvent (Event event) {
				switch (event.type) {
					case SWT.Dispose:
					case SWT.KeyDown:
					case SWT.MouseMove: {
						if (m_tip == null) break;
						m_tip.dispose ();
						m_tip = null;
						m_label = null;
						break;
					}
					case SWT.MouseHover: {
						TableItem item = table.getItem (new Point (event.x, event.y));
						if (item != null) {
							// Closes any earlier tip that is still open before replacing it.
							if (m_tip != null  && !m_tip.isDisposed ()) m_tip.dispose ();
							m_tip = new Shell (table.getShell (), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
							m_tip.setBackground (table.getDisplay ().getSystemColor (SWT.COLOR_INFO_BACKGROUND));
							FillLayout layout = new FillLayout ();
							layout.marginWidth = 2;
							m_tip.setLayout (layout);
							m_label = new Label (m_tip, SWT.NONE);
							m_label.setForeground (table.getDisplay ().getSystemColor (SWT.COLOR_INFO_FOREGROUND));
							m_label.setBackground (table.getDisplay ().getSystemColor (SWT.COLOR_INFO_BACKGROUND));
							m_label.setData ("_TABLEITEM", item);
							// the row's element, which may come from m_items or m_topItems
							m_label.setText (NLS.bind(VersionControlMessages.full_path, VCUtils.getFullPath((IVersionControlItem) item.getData())));
							m_label.addListener (SWT.MouseExit, labelListener);
							m_label.addListener (SWT.MouseDown, labelListener);
							// The size comes from the label text; the tip's top-left corner is put
							// on the first cell's top-left corner, converted to screen
							// coordinates.
							Point size = m_tip.computeSize (SWT.DEFAULT, SWT.DEFAULT);
							Rectangle rect = item.getBounds (0);
							Point pt = table.toDisplay (rect.x, rect.y);
							m_tip.setBounds (pt.x, pt.y, size.x, size.y);
							m_tip.setVisible (true);
						}
					}
				}
			}
		};
		// Listening for Dispose closes an open tip together with the table.
		table.addListener (SWT.Dispose, tableListener);
		table.addListener (SWT.KeyDown, tableListener);
		table.addListener (SWT.MouseMove, tableListener);
		table.addListener (SWT.MouseHover, tableListener);
	}
}
