package com.novell.core.versioncontrol.svn.compare.tree;

import com.novell.core.CoreImages;
import com.novell.core.ui.layout.BorderLayout;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.remote.IVersionControlCompareviewerFactory;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.CompareMessages;
import com.novell.core.versioncontrol.svn.compare.LightItemProviderManager;
import com.novell.core.versioncontrol.svn.compare.LightItemWrapper;
import com.novell.core.versioncontrol.svn.compare.SVNCompareNavigator;
import com.novell.core.versioncontrol.svn.compare.SVNCompareViewer;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;

import java.awt.Insets;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.tigris.subversion.svnclientadapter.SVNRevision;

public class SVNCompareTree extends Composite implements IHyperlinkListener {
	
	private int [] m_colWidths = new int [] { 600 };
	private SVNCompareNavigator m_navigator;
	private CompareConfiguration m_config;
	private Tree m_tree;
	private SVNCompareTreeContentProvider m_provider;
	
	protected final static Image PULLDOWN = CoreImages.getImage("icons/version_control/Pull_Down_16.png"); //$NON-NLS-1$
	protected final static Image PULLDOWN_CONFLICT = CoreImages.getImage("icons/version_control/conflict_pop.gif"); //$NON-NLS-1$
	private final static int IMAGE_MARGIN = 2;
	private final static String TREE_ITEM_ITEM = "VC_TREE_ITEM_ITEM"; //$NON-NLS-1$
	private final static String TREE_ITEM_IMAGE = "VC_TREE_ITEM_IMAGE"; //$NON-NLS-1$
	private final static String TREE_ITEM_IMAGE_LOC = "VC_TREE_ITEM_IMAGE_LOC"; //$NON-NLS-1$
	
	private Shell m_compareShell;
	private Point m_compareShellSize;
	private Composite m_compareContainer;
	private Label m_popupTitle;
	private Label m_popupTitleImage;
	private ImageHyperlink m_maximize;
	private ImageHyperlink m_close;
	private Viewer m_viewer;
	private LightItemWrapper m_currentItem;
	
	public SVNCompareTree(Composite parent) {
		super(parent, SWT.NONE);
	}

	public void setCompareConfig(CompareConfiguration config) {
		m_config = config;
	}

	public void setCompareNavigator(SVNCompareNavigator nav) {
		m_navigator = nav;
	}

	/*
	 * This shell is the popup that appears when a user hits the 'pull down'
	 * button to display the details of a comparison.
	 * 
	 */
	private void createCompareShell() {
		m_compareShell = new Shell(m_tree.getShell(), SWT.NO_FOCUS | SWT.APPLICATION_MODAL);
		// The popup goes with the tree, not with the window that owns it.
		m_tree.addListener(SWT.Dispose, e -> m_compareShell.dispose());

		CompareShellListener listener = new CompareShellListener();
		m_compareShell.addShellListener(listener);
		m_compareShell.addListener(SWT.FocusOut,listener);
		m_compareShell.addListener(SWT.KeyUp,listener);
		m_compareShell.addListener(SWT.Traverse,listener);
		m_compareShell.setBackground(m_tree.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		
		// Create a listener to allow the user to drag the dialog and to
		// let the user maximize the current dialog with a double click.
		Listener l = new Listener() {
			
			int m_startX;
			int m_startY;

			// Dragging keeps the point that was pressed under the pointer. For example, a press at
			// (30,10) with the pointer at display (500,300) moves the shell to (470,290).
			public void handleEvent(Event e) {
				switch (e.type) {
					case SWT.MouseDown:
						if (e.button == 1) {
							m_startX = e.x;
							m_startY = e.y;
						}
						break;
					case SWT.MouseMove:
						if ((e.stateMask & SWT.BUTTON1) != 0) {
							Point p = m_compareShell.toDisplay(e.x,e.y);
							p.x -= m_startX;
							p.y -= m_startY;
							m_compareShell.setLocation(p);
						}
						break;
					case SWT.MouseDoubleClick:
						// A double-click hides the popup and hands the item currently shown over
						// to the maximized viewer.
						if (e.button == 1) {
							m_compareShell.setVisible(false);
							m_navigator.setMaximizedViewer(m_currentItem);
						}
						break;
				}
			}
		};
		
		m_compareShell.addListener(SWT.MouseMove, l);
		m_compareShell.addListener(SWT.MouseDown, l);
		m_compareShell.addListener(SWT.MouseDoubleClick, l);
		
		// Create a general layout
		GridBagLayout layout = new GridBagLayout();
		m_compareShell.setLayout(layout);
		
		// Create the top title bar on the popup
		m_popupTitleImage = new Label(m_compareShell, SWT.NONE);
		m_popupTitleImage.setBackground(m_compareShell.getBackground());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5,5,5,5);
		gbc.weighty = 0.0001;
		gbc.weightx = 0.0001;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.heightHint = 16;
		layout.setConstraints(m_popupTitleImage, gbc);
		
		m_popupTitle = new Label(m_compareShell, SWT.NONE);
		m_popupTitle.setBackground(m_compareShell.getBackground());
		m_popupTitle.addListener(SWT.MouseMove, l);
		m_popupTitle.addListener(SWT.MouseDown, l);
		m_popupTitle.addListener(SWT.MouseDoubleClick, l);
		gbc.gridx++;
		gbc.weightx = 0.9;
		layout.setConstraints(m_popupTitle, gbc);
		
		m_maximize = new ImageHyperlink(m_compareShell, SWT.NONE);
		m_maximize.setBackground(m_compareShell.getBackground());
		m_maximize.setCursor(SVNCompareNavigator.ARROW_CURSOR);
		m_maximize.setImage(CoreImages.getImage("icons/maximize.png")); //$NON-NLS-1$
		m_maximize.addHyperlinkListener(this);
		gbc.gridx++;
		gbc.weightx = 0.0001;
		gbc.heightHint = SWT.DEFAULT;
		gbc.insets = new Insets(5,0,5,0);
		layout.setConstraints(m_maximize, gbc);
				
		m_close = new ImageHyperlink(m_compareShell, SWT.NONE);
		m_close.setBackground(m_compareShell.getBackground());
		m_close.setCursor(SVNCompareNavigator.ARROW_CURSOR);
		m_close.setImage(CoreImages.getImage("icons/close.png")); //$NON-NLS-1$
		m_close.addHyperlinkListener(this);
		gbc.gridx++;
		layout.setConstraints(m_close, gbc);
		
		// Create the compare container where the popup will show the compare information
		m_compareContainer = new Composite(m_compareShell, SWT.NONE);
		m_compareContainer.setLayout(new FillLayout());
		gbc.insets = new Insets(5,5,5,5);
		gbc.widthHint = 425;
		gbc.heightHint = 300;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weighty = 0.9;
		gbc.insets = new Insets(5,5,5,5);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(m_compareContainer, gbc);
		
		// Cached once here. doShowCompare relies on it for every placement.
		m_compareShellSize = m_compareShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	}

	public void linkActivated(HyperlinkEvent e) {
		// Closing clears the current item, while maximizing passes it to the navigator.
		if (e.getSource() == m_close) {
			m_currentItem = null;
			m_compareShell.setVisible(false);
			m_close.setCursor(SVNCompareNavigator.ARROW_CURSOR);
		}
		else if (e.getSource() == m_maximize) {
			m_compareShell.setVisible(false);
			m_navigator.setMaximizedViewer(m_currentItem);
			m_maximize.setCursor(SVNCompareNavigator.ARROW_CURSOR);
		}
		
	}

	public void linkEntered(HyperlinkEvent e) {
		if (e.getSource() == m_close) {
			m_close.setCursor(SVNCompareNavigator.ARROW_CURSOR);
		}
		else if (e.getSource() == m_maximize) {
			m_maximize.setCursor(SVNCompareNavigator.ARROW_CURSOR);
		}
	}

	public void linkExited(HyperlinkEvent e) {
	}
	
	/*
	 * Listen for events on the compare shell
	 */
	private class CompareShellListener implements ShellListener, Listener {
		public void shellActivated(ShellEvent e) {
			// Whenever the popup is activated, keyboard focus goes back to the tree.
			m_tree.setFocus();
		}
		public void shellClosed(ShellEvent e) {
		}
		public void shellDeactivated(ShellEvent e) {
		}
		public void shellDeiconified(ShellEvent e) {
		}
		public void shellIconified(ShellEvent e) {
		}
		/**
		 * This listener is registered for FocusOut, KeyUp and Traverse, but it acts only on Escape
		 * traversal. Clearing doit stops the default traversal after the popup is hidden.
		 */
		public void handleEvent(Event event) {
			if (event.detail == SWT.TRAVERSE_ESCAPE) {
				Shell shell = (Shell) event.widget;
				shell.setVisible(false);
				event.doit = false;
			}
		}
	}
	
	/*
	 * Get the tree displayed on this panel
	 */
	public Tree getTree() {
		return m_tree;
	}
	
	/*
	 * Return the the currently selected item in the tree.  Note: this
	 * will return only the first selection
	 */
	public LightItemWrapper getSelection() {
		// Requires setInput to have run. Only the first selected item is considered, and the
		// result is null when nothing is selected or the item holds no wrapper.
		if (m_tree.getSelectionCount() == 0)
			return null;
		return (LightItemWrapper) m_tree.getSelection()[0].getData(TREE_ITEM_ITEM);
	}
	
	/*
	 * Add a listener for tree selection events
	 */
	public void addSelectionListener(SelectionListener listener) {
		m_tree.addSelectionListener(listener);
	}
	
	/*
	 * Initialize this view with the comparison information for the given revisions
	 */
	public void setInput(IVersionControlItem item, SVNRevision left, SVNRevision right) {
		// The first call creates the tree and the popup shell. The shell has to come after the
		// tree because the tree's shell is its parent. Later calls only clear the items and build
		// a new provider.
		if (m_tree != null)
			m_tree.removeAll();
		else {
			m_tree = createTree(this);
			createCompareShell();
		}
		
		BorderLayout layout = new BorderLayout();
		setLayout(layout);

		// get the differences for this item
		m_provider = new SVNCompareTreeContentProvider();
		m_provider.init(VCUtils.getProject(VCUtils.getRepresentativeResource(item)), item, left, right, m_tree.getShell());
		
		loadTreeData(m_tree);
		// Done after loading because setData expands each item before it has any children.
		expandTree();
			
		layout.addLayoutComponent(m_tree, "Center"); //$NON-NLS-1$
		layout();
	}
	
	/*
	 * Expand the entire tree
	 */
	private void expandTree() {
		TreeItem [] items = m_tree.getItems();
		for (TreeItem item : items)
			expandTreeItem(item);
	}

	/*
	 * Recursively expand all tree items relative to the given item
	 */
	private void expandTreeItem(TreeItem item) {
		item.setExpanded(true);
		for (TreeItem ti : item.getItems())
			expandTreeItem(ti);
	}
	
	/*
	 * Load the tree data
	 */
	private void loadTreeData(Tree tree) {
		// The "root" key asks the provider for the top-level items.
		LightItemWrapper [] items = m_provider.getChildren(SVNCompareTreeContentProvider.ROOT_ITEM);

		// create TreeItems
		for (LightItemWrapper item : items) {
			TreeItem tItem = new TreeItem(tree, SWT.NONE);
			setData(tItem, item);
			loadItemChildren(tItem);
		}		
	}
	
	/*
	 * Load the given TreeItem and its children.  If the item has children,
	 * call this method recursively for each child.
	 */
	private void loadItemChildren(TreeItem parentItem) {
		if (!m_provider.hasChildren(parentItem.getData(TREE_ITEM_ITEM)))
			return;
		
		LightItemWrapper [] items = m_provider.getChildren(parentItem.getData(TREE_ITEM_ITEM));

		// create TreeItems
		for (LightItemWrapper item : items) {
			TreeItem tItem = new TreeItem(parentItem, SWT.NONE);
			setData(tItem, item);

			if (m_provider.hasChildren(item))
				loadItemChildren(tItem);
		}
	}
	
	/*
	 * Set the given TreeItem's data to an object appropriate to this providers
	 */
	private void setData(TreeItem item, LightItemWrapper wrapper) {
		item.setExpanded(true);
		String [] text = new String [1];
		// A null wrapper produces a cancel row with no TREE_ITEM_ITEM data, so selection and open
		// actions ignore it.
		if (wrapper == null) {
			text[0] = CompareMessages.diff_cancel;
			item.setText(text);
			Image[] image = new Image[1];
			image[0] = CoreImages.getImage("icons/invalid.gif"); //$NON-NLS-1$
			item.setImage(image);
			return;
		}
		text[0] = wrapper.toString();
		// When the provider reports no differences, the row shows the no-difference message and no
		// icon.
		if (m_provider.hasDifferences()) {
			item.setText(text);
			Image[] image = new Image[1];
			image[0] = wrapper.getIcon();
			item.setImage(image);
		}
		else
			item.setText(CompareMessages.no_diff_item);
		
		// Only items with comparable contents get a pull-down icon. Conflicted ones also get red
		// text and the conflict icon.
		if (wrapper.getItem() != null && wrapper.getItem().hasComparableContents()) {
			if (wrapper.isConflicted()) {
				item.setForeground(item.getDisplay().getSystemColor(SWT.COLOR_RED));
				item.setData(TREE_ITEM_IMAGE, PULLDOWN_CONFLICT);
			}
			else
				item.setData(TREE_ITEM_IMAGE, PULLDOWN);
		}
		item.setData(TREE_ITEM_ITEM, wrapper);
	}

	/*
	 * Create the tree widget to show the differences
	 */
	private Tree createTree(Composite parent) {
		Tree tree = new Tree(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		tree.setHeaderVisible(true);
		
		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setText(CompareMessages.differences);
		column.setWidth(m_colWidths[0]);
		
		// Add the ability to draw an icon on the compare tree
		tree.addListener(SWT.MeasureItem, new Listener() {
			// Widens the measured item by the icon plus the margin, so that the painted icon is
			// counted in the item's width.
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem)event.item;
				Image image = (Image) item.getData(TREE_ITEM_IMAGE);
				if (image != null)
					event.width += image.getBounds().width + IMAGE_MARGIN;
			}
		});
		tree.addListener(SWT.PaintItem, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem)event.item;
				Image image = (Image) item.getData(TREE_ITEM_IMAGE);
				if (image != null) {
					// Draws the icon just after the item's content, with IMAGE_MARGIN pixels of
					// gap, and centres it vertically. For example, a row 20 high and an icon 16
					// high give y = event.y + 2.
					int x = event.x + event.width + IMAGE_MARGIN;
					int itemHeight = tree.getItemHeight();
					int imageHeight = image.getBounds().height;
					
					int y = event.y + (itemHeight - imageHeight) / 2;
					event.gc.drawImage(image, x, y);
					// The stored location is what showCompare later hit-tests mouse clicks
					// against.
					item.setData(TREE_ITEM_IMAGE_LOC, new Point(x,y));
				}
			}
		});

		tree.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
				doDoubleClick(e);
			}
			public void mouseDown(MouseEvent e) {
			}
			public void mouseUp(MouseEvent e) {
				showCompare(e);
			}
		});

		return tree;
	}

	/*
	 * Set the viewer for the given node
	 */
	private boolean setViewer(LightItemWrapper item) {
		// Any viewer from an earlier popup is disposed first. A failure while disposing is logged
		// and does not stop the new viewer from being built.
		if (m_viewer != null) {
			try {
				m_viewer.getControl().dispose();
			}
			catch (Exception e){
				SVNUtils.logError(e);
			}
		}
		m_viewer = null;
		
		// Set even when this method returns false, so the maximize actions use the most recently
		// clicked item.
		m_currentItem = item;
		
		// give any custom provider extenders an opportunity
		// to provide their own viewer
		for (IVersionControlCompareviewerFactory factory : LightItemProviderManager.getFactories()) {
			m_viewer = factory.getSmallViewer(item.getItem(), m_compareContainer, m_config);
			if (m_viewer != null)
				break;
		}
		if (m_viewer == null)
			m_viewer = new SVNCompareViewer(m_compareContainer, m_config, true);
		
		Object input = m_navigator.getViewerInput(item);
		// When the navigator gives no input, the popup is not shown and its title is left as it
		// was.
		if (input != null) {
			m_viewer.setInput(input);
			m_popupTitle.setText(item.getItem().getDisplayName());
			m_popupTitleImage.setImage(item.getItem().getIcon());
			m_compareContainer.layout();
			return true;
		}
		return false;
	}

	/*
	 * Return whether any selected item has a compare pull down icon
	 */
	public boolean hasSelection() {
		// Unlike the other selection methods, this one is safe to call before setInput.
		if (m_tree == null)
			return false;
		
		for (TreeItem item : m_tree.getSelection()) {
			Image image = (Image) item.getData(TREE_ITEM_IMAGE);
			if (image != null)
				return true;
		}
		return false;
	}
	
	/*
	 * Open the selected item from the tree in the compare editor
	 */
	public void openSelectedItem() {
		TreeItem [] item = m_tree.getSelection();
		if (item == null || item.length == 0)
			return;
		
		// if the selected item has comparable contents, show it in the maximized viewer
		LightItemWrapper wrapper = (LightItemWrapper)item[0].getData(TREE_ITEM_ITEM);
		if (wrapper != null && wrapper.getItem() != null && wrapper.getItem().hasComparableContents())
			m_navigator.setMaximizedViewer(wrapper);
	}

	/*
	 * Perform a two pane comparison if the given mouse event occurred on a
	 * selected file.
	 */
	public void doDoubleClick(MouseEvent e) {
		TreeItem [] item = m_tree.getSelection();
		if (item == null || item.length == 0)
			return;
		
		// Acts only when the double-click lands on the first selected item. Clicks on empty space
		// or on other rows are ignored.
		TreeItem clickedItem = m_tree.getItem(new Point(e.x,e.y));
		if (clickedItem == null || clickedItem != item[0])
			return;

		// if the selected item has comparable contents, show it in the maximized viewer
		LightItemWrapper wrapper = (LightItemWrapper)item[0].getData(TREE_ITEM_ITEM);
		if (wrapper != null && wrapper.getItem() != null && wrapper.getItem().hasComparableContents())
			m_navigator.setMaximizedViewer(wrapper);
	}

	/*
	 * Show the compare pane.  This will only work if the cell being 
	 * clicked has an icon in it.
	 */
	private void showCompare(MouseEvent event) {
		Point pt = new Point(event.x,event.y);
		Point treeSize = m_tree.getSize(); 
		// Scans across the row under the click in 25-pixel steps, starting at x=50, to find a tree
		// item at the click's height even when the click itself is outside the item's bounds. Only
		// the first item found is tested, then the loop stops.
		for (pt.x = 50; pt.x < treeSize.x; pt.x += 25) {
			TreeItem item = m_tree.getItem(pt);
			if (item == null)
				continue;
			
			Image image = (Image) item.getData(TREE_ITEM_IMAGE);
			Point imagePt = (Point) item.getData(TREE_ITEM_IMAGE_LOC);
			// The location is stored only when an item's pull-down icon has been painted, so items
			// with no icon, or not yet painted, never open the popup.
			if (imagePt == null)
				return;
			
			int colStart = imagePt.x + m_tree.getGridLineWidth();
			int colEnd = colStart + image.getBounds().width;
			// The click must fall strictly inside the icon's horizontal span. For example, an icon
			// drawn at x=300 that is 16 wide, with a grid line width of 1, accepts clicks at x=302
			// to 316.
			if (event.x > colStart && event.x < colEnd) {
				setCursor(SVNCompareNavigator.WAIT_CURSOR);
				// The finally block puts the arrow cursor back even if building the viewer throws.
				try {
					if (setViewer((LightItemWrapper)item.getData(TREE_ITEM_ITEM)))
						doShowCompare(event);
				}
				finally {
					setCursor(SVNCompareNavigator.ARROW_CURSOR);	
				}
			}
			break;
		}
	}
	
	/*
	 * Position the compare popup near the click, keeping it on screen, and show it
	 */
	private void doShowCompare(MouseEvent e) {
		// The popup is placed at the click in display coordinates. It is then moved back only
		// where it would run past the right or bottom edge of the client area, leaving a 10-pixel
		// gap. For example, with a width of 1280, a shell 437 wide and pt.x=1000, pt.x becomes
		// 833.
		Point pt = SVNCompareNavigator.getControlLocation((Tree) e.getSource());
		pt = new Point(pt.x + e.x, pt.y + e.y);
			
		Rectangle screen = m_tree.getDisplay().getClientArea(); 
		if (pt.x + m_compareShellSize.x > screen.width)
			pt.x = screen.width - m_compareShellSize.x - 10;
		if (pt.y + m_compareShellSize.y > screen.height)
			pt.y = screen.height - m_compareShellSize.y - 10;
			
		// Always uses the size computed once when the shell was created.
		m_compareShell.setBounds(pt.x, pt.y, m_compareShellSize.x, m_compareShellSize.y);
		m_compareShell.setVisible(true);
		m_compareShell.setFocus();

	}
}
