/*
 * Shows an editor that compares a left and a right revision of a version-controlled item, starting
 * with the working copy against HEAD. createPartControl builds a header from a message template
 * and a sash form that shows either a change tree (for items with children) or a compare viewer,
 * plus a hidden popup shell that lists revision history. History arrays are kept on the stack
 * m_logs: the bottom entry belongs to the editor's own item and each child opened in a viewer
 * pushes its own, so the stack depth decides whether the tree, the project tag column and the tree
 * toolbar buttons apply. Clicking a revision link in the header opens the popup, and picking a
 * table row sets m_leftRev or m_rightRev and redraws the tree or viewer through updateUI.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.Core;
import com.novell.core.CoreImages;
import com.novell.core.CorePlugin;
import com.novell.core.ui.layout.BorderLayout;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.api.remote.IVersionControlCompareviewerFactory;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItem;
import com.novell.core.versioncontrol.api.remote.VersionControlRemoteItemPair;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.tree.SVNCompareTree;
import com.novell.core.versioncontrol.svn.impl.SVNMessages;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;
import com.novell.core.versioncontrol.svn.view.ViewMessages;

import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import org.eclipse.compare.IPropertyChangeNotifier;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.SaveablesLifecycleEvent;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.part.EditorPart;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.ISVNLogMessageChangePath;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * The compare editor.
 */
public class SVNCompareNavigator extends EditorPart implements IReusableEditor, ISaveablesSource, IPropertyChangeListener,
		ISaveablesLifecycleListener, SelectionListener, IHyperlinkListener, MouseListener, MouseTrackListener
{

	/**
	 * Subversion error code for a path that is not found.
	 */
	public static final int		FILE_NOT_FOUND		= 160013;

	/**
	 * Class for comparing two SVN revisions.
	 */
	private static class RevCompare implements Comparator<ISVNLogMessage>, Serializable
	{

		private static final long	serialVersionUID	= 1L;

		/**
		 * Method for comparing to SVN revisions. See {@link java.util.Comparator}
		 */
		public int compare(ISVNLogMessage lm1, ISVNLogMessage lm2)
		{
			// Sorts newest first: the larger revision number comes earlier. For revisions 5 and 9,
			// l1=5 is less than l2=9, so the result is 1 and 9 is placed before 5.
			long l1 = lm1.getRevision().getNumber();
			long l2 = lm2.getRevision().getNumber();

			if (l1 < l2)
				return 1;
			if (l1 > l2)
				return -1;
			return 0;
		}
	}

	/**
	 * Method to show the compare editor for a given {@link IVersionControlItem}. The item's display name will be used to
	 * build the editor's title.
	 * 
	 * @param item The item to display.
	 * @param wp The workbench page the display the compare in.
	 */
	public static void showCompareEditor(IVersionControlItem item, IWorkbenchPage wp)
	{
		/*
		 * Create the input object and open the editor with the SVNCompareNavigator class. The SVNCompareNavigator will
		 * unwrap the input and use it when the editor is initialized.
		 */
		try
		{
			// The editor id makes the workbench create this class, which then reads the wrapped
			// item back from the input in doSetInput. A PartInitException is only logged, so the
			// user sees no dialog.
			wp.openEditor(new SVNCompareEditorInput(item), COMPARE_EDITOR);
		} catch (PartInitException e)
		{
			SVNUtils.logError(e);
		}
	}

	/**
	 * Compare editor id.
	 */
	private static final String								COMPARE_EDITOR		= "com.novell.core.versioncontrol.svn.compare.SVNCompareNavigator";

	/**
	 * Preference for the past versions popup's width.
	 */
	private static final String								POPUP_WIDTH			= "com.novell.core.versioncontrol.svn.historypopup_width";

	/**
	 * Preference for the past versions popup's height.
	 */
	private static final String								POPUP_HEIGHT		= "com.novell.core.versioncontrol.svn.historypopup_height";

	private Shell											m_historyShell;				// The popup shell for selecting a past version.
	/**
	 * Used as the bounds of every popup showing; it is seeded from the size preferences and saved
	 * back on each close.
	 */
	private Point											m_historyShellSize;			// The history shell's size.

	private TableViewer										m_table;					// The table for showing past versions.
	/**
	 * Set by mouseDown from the link that was clicked and read by widgetSelected to decide which
	 * revision a table pick replaces.
	 */
	private boolean											m_selectingRight;			// Whether the user is selecting the right
																						// version or the left version.

	// Labels for the history shell.
	private Label											m_historyTitle;				// The shell's title (contains the resource's name).
	private Label											m_historyTitleImage;		// The imaqe for the title.
	private Label											m_historyLeftLabel;			// Left version.
	private Label											m_historyRightLabel;		// Right version.
	private Label											m_historyMessage;			// Whether the user is selecting a left or right
																						// version.

	private ImageHyperlink									m_historyClose;				// The close hyperlink.

	/**
	 * Method to create the popup shell.
	 */
	private void createHistoryShell()
	{
		/*
		 * Create the popup shell as a resizable shell that takes no focus.
		 */
		m_historyShell = new Shell(m_comp.getShell(), SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.NO_FOCUS);
		// The popup belongs to the window's shell, so it goes with the editor's composite.
		final Shell historyShell = m_historyShell;
		m_comp.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event event)
			{
				historyShell.dispose();
			}
		});
		// One listener instance receives both the shell events and the raw FocusOut, KeyUp and
		// Traverse events; its handleEvent acts only when the event detail is TRAVERSE_ESCAPE.
		HistoryShellListener listener = new HistoryShellListener();
		m_historyShell.addShellListener(listener); // For activation and closing.
		m_historyShell.addListener(SWT.FocusOut, listener);
		m_historyShell.addListener(SWT.KeyUp, listener);
		m_historyShell.addListener(SWT.Traverse, listener); // For Esc key press.
		m_historyShell.setBackground(m_comp.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND)); // Use the standard tool tip
																										// colors.
		GridBagLayout layout = new GridBagLayout();
		m_historyShell.setLayout(layout);

		// Create the label that contains the resource's image.
		m_historyTitleImage = new Label(m_historyShell, SWT.NONE);
		m_historyTitleImage.setBackground(m_historyShell.getBackground());
		// The same constraints object is adjusted step by step for every later control, so a field
		// changed here carries over until it is set again.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 5, 5, 5);
		// The tiny weights give this cell almost none of the spare space, leaving it to the title
		// label, whose weight is 0.9.
		gbc.weighty = 0.0001;
		gbc.weightx = 0.0001;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		layout.setConstraints(m_historyTitleImage, gbc);

		// Create the label that contains the resource's name.
		m_historyTitle = new Label(m_historyShell, SWT.NONE);
		m_historyTitle.setBackground(m_historyShell.getBackground());
		gbc.gridx++;
		gbc.weightx = 0.9;
		layout.setConstraints(m_historyTitle, gbc);

		// Create the close button
		m_historyClose = new ImageHyperlink(m_historyShell, SWT.NONE);
		m_historyClose.setBackground(m_historyShell.getBackground());
		m_historyClose.setCursor(ARROW_CURSOR);
		m_historyClose.setImage(CoreImages.getImage("icons/close.png"));
		m_historyClose.addHyperlinkListener(this);
		gbc.gridx++;
		gbc.weightx = 0.0001;
		layout.setConstraints(m_historyClose, gbc);

		// Create the label that contains the selected left revision.
		m_historyLeftLabel = new Label(m_historyShell, SWT.NONE);
		m_historyLeftLabel.setBackground(m_historyShell.getBackground());
		// Both revision labels start hidden; updateHistoryTitle still refreshes their text every
		// time the popup opens.
		m_historyLeftLabel.setVisible(false);
		gbc.gridx = 0;
		gbc.gridy++;
		// REMAINDER makes this and the following rows span the whole width under the three-cell
		// title row.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(m_historyLeftLabel, gbc);

		// Create the label that contains the selected right revision.
		m_historyRightLabel = new Label(m_historyShell, SWT.NONE);
		m_historyRightLabel.setBackground(m_historyShell.getBackground());
		m_historyRightLabel.setVisible(false);
		gbc.gridy++;
		layout.setConstraints(m_historyRightLabel, gbc);

		// Create the label that contains instructions on what the user can select.
		m_historyMessage = new Label(m_historyShell, SWT.NONE);
		m_historyMessage.setBackground(m_historyShell.getBackground());
		gbc.gridy++;
		layout.setConstraints(m_historyMessage, gbc);

		// Create the table that contains the version history.
		m_table = new TableViewer(createTable(m_historyShell));
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weighty = 0.9;
		gbc.fill = GridBagConstraints.BOTH;
		// These hints give the table its preferred size of 450 by 200 pixels, which feeds the
		// computeSize call below.
		gbc.widthHint = 450;
		gbc.heightHint = 200;
		layout.setConstraints(m_table.getTable(), gbc);

		// Compute the shell's size. This size will be used each time to show the popup.
		m_historyShellSize = m_historyShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int width = CorePlugin.getInstance().getPluginPreferences().getInt(POPUP_WIDTH);
		if (width > 0)
			m_historyShellSize.x = width;
		int height = CorePlugin.getInstance().getPluginPreferences().getInt(POPUP_HEIGHT);
		if (height > 0)
			m_historyShellSize.y = height;
	}

	/**
	 * Adds the control's location to the location of each ancestor up to the top-level shell,
	 * whose location is in display coordinates. For example, a control at (10,20) inside a
	 * composite at (5,5) inside a shell at (100,200) yields (115,225). The control must have a
	 * parent, because the loop reads the parent before it tests for null.
	 */
	static public Point getControlLocation(Control c)
	{
		Point p = c.getLocation();
		Composite parent = c.getParent();
		do
		{
			p.x += parent.getLocation().x;
			p.y += parent.getLocation().y;
			parent = parent.getParent();
		} while (parent != null);
		return p;
	}

	/**
	 * Method to close the popup shell.
	 */
	private void closeHistoryShell()
	{
		// The current size is stored in the plug-in preferences, so createHistoryShell reuses it
		// the next time it runs. The shell is then hidden instead of disposed so it can be shown
		// again.
		m_historyShellSize = m_historyShell.getSize();
		CorePlugin.getInstance().getPluginPreferences().setValue(POPUP_WIDTH, m_historyShellSize.x);
		CorePlugin.getInstance().getPluginPreferences().setValue(POPUP_HEIGHT, m_historyShellSize.y);
		m_historyShell.setVisible(false);
	}

	/**
	 * Listener class to handle closing the history shell.
	 */
	private class HistoryShellListener implements ShellListener, Listener
	{

		/**
		 * Invoked when the history shell is activated.
		 */
		public void shellActivated(ShellEvent e)
		{
			// Puts keyboard focus on the revision list whenever the popup becomes active, so arrow
			// keys move through revisions at once.
			m_table.getTable().setFocus();
		}

		/**
		 * Invoked when the history shell is closed. Closes the history shell.
		 */
		public void shellClosed(ShellEvent e)
		{
			closeHistoryShell();
			// Cancels the real close so the shell is only hidden by closeHistoryShell and stays
			// usable for the next popup.
			e.doit = false;
		}

		/**
		 * Invoked when the history shell is deactivated.
		 */
		public void shellDeactivated(ShellEvent e)
		{}

		/**
		 * Invoked when the history shell is deiconified.
		 */
		public void shellDeiconified(ShellEvent e)
		{}

		/**
		 * Invoked when the history shell is iconified.
		 */
		public void shellIconified(ShellEvent e)
		{}

		/**
		 * Invoked when the history shell receives an event.
		 */
		public void handleEvent(Event event)
		{
			if (event.detail == SWT.TRAVERSE_ESCAPE) // Close the shell when escape is pressed.
			{
				closeHistoryShell();
				// Setting doit to false stops any further traversal handling of the Escape key
				// once the popup is hidden.
				event.doit = false;
			}
		}
	}

	/**
	 * Do save operation. Unsupported by this editor.
	 */
	public void doSave(IProgressMonitor monitor)
	{
		throw new UnsupportedOperationException("Save is not supported in this editor");
	}

	/**
	 * Do save operation. Unsupported by this editor.
	 */
	public void doSaveAs()
	{
		throw new UnsupportedOperationException("Save as is not supported in this editor");
	}

	public void setInput(IEditorInput input)
	{
		// Every input change, from the framework or from updateInput, goes through doSetInput.
		doSetInput(input);
	}

	/**
	 * Local method to actually do the <code>setInput</code> operation. The <code>setInput</code> method is used by the
	 * framework and is inherited from <code>EditorPart</code>.
	 * 
	 * @param input The new editor input.
	 */
	private void doSetInput(IEditorInput input)
	{
		// The superclass call comes first so that getEditorInput already returns the new input.
		// The cast requires an SVNCompareEditorInput; any other input type throws
		// ClassCastException.
		super.setInput(input);
		SVNCompareEditorInput cei = (SVNCompareEditorInput) input;
		setTitleImage(cei.getTitleImage());
		setPartName(NLS.bind(CompareMessages.tab_title, cei.getItem().getDisplayName()));
		setTitleToolTip(VCUtils.getFullPath(cei.getItem()));
		// Registers this editor for property changes when the input supports them; propertyChange
		// in this class does nothing with them.
		if (input instanceof IPropertyChangeNotifier)
			((IPropertyChangeNotifier) input).addPropertyChangeListener(this);
		firePropertyChange(IEditorPart.PROP_INPUT);
		try
		{
			// Runs the input's own work with a null monitor. Any exception is only logged, so the
			// editor still opens with whatever the input holds.
			cei.run(null); // No progress monitor is used.
		} catch (Exception e)
		{
			SVNUtils.logError(e);
		}
	}

	/**
	 * Initializes the editor part with a site and input.
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// The site is stored before the input, and input errors are already logged inside
		// doSetInput, so no PartInitException comes from this class.
		setSite(site);
		setInput(input);
	}

	/**
	 * Editor doesn't contain dirty resources. Everything is read-only.
	 */
	public boolean isDirty()
	{
		return false;
	}

	/**
	 * Save as is not allowed by this editor.
	 */
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	private SVNCompareEditorInput getCompareInput()
	{
		// Assumes the input set in doSetInput, which is always cast to SVNCompareEditorInput.
		return (SVNCompareEditorInput) getEditorInput();
	}

	/**
	 * Revision to tag name, filled by getLogMessages only while isProject holds, and read by the
	 * tag column of the history table.
	 */
	private HashMap<SVNRevision, String>	m_projectTags;
	private SVNCompareTree					m_tree;
	private Composite						m_comp;
	private Label							m_mainLabel;
	private Label							m_mainLabelIcon;
	private ImageHyperlink					m_selectAsLeft;
	private ImageHyperlink					m_selectAsRight;
	private ToolItem						m_showTreeItem;
	private ToolItem						m_showCompareItem;

	private ToolItem						m_expandTreeItem;

	private ToolItem						m_collapseTreeItem;
	private ToolItem						m_getFromHistoryItem;

	private Composite						m_viewerComp;
	private Viewer							m_viewer;

	/**
	 * The child item shown in the viewer; null while the tree or the editor's own item is in
	 * front. setMaximizedViewer compares it by reference to skip reopening the same item.
	 */
	private LightItemWrapper				m_currentItem;
	private SVNRevision						m_leftRev;
	private SVNRevision						m_rightRev;

	private IProject						m_project;

	/**
	 * Holds the tree composite m_comp and the viewer composite m_viewerComp; which one is
	 * maximized decides what the user sees.
	 */
	private SashForm						m_form;

	private Composite						m_top;

	/**
	 * Leaves only the main label and its icon visible in the header, so an error message replaces
	 * the header contents; the sash below is not touched.
	 */
	private void clearForError()
	{
		for (Control c : m_top.getChildren())
			if (c != m_mainLabel && c != m_mainLabelIcon)
				c.setVisible(false);
	}

	public void createPartControl(Composite parent)
	{
		// The comparison starts as working copy on the left against HEAD on the right.
		m_leftRev = SVNRevision.WORKING;
		m_rightRev = SVNRevision.HEAD;

		try
		{

			SVNCompareEditorInput input = getCompareInput();
			BorderLayout bl = new BorderLayout();
			parent.setLayout(bl);
			// Header goes in the north region and the sash in the center, so the header keeps its
			// natural height.
			m_top = createTop(parent);
			bl.addLayoutComponent(m_top, "North");
			m_form = new SashForm(parent, SWT.VERTICAL);
			m_form.setForeground(m_form.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			m_form.setLayout(new FillLayout());
			bl.addLayoutComponent(m_form, "Center");

			// m_comp must exist before createHistoryShell, which uses m_comp's shell as the
			// popup's parent and ties the popup's disposal to m_comp.
			m_comp = new Composite(m_form, SWT.NONE);
			m_project = VCUtils.getProject(VCUtils.getRepresentativeResource(input.getItem()));

			createHistoryShell();
			input.getCompareConfiguration().setProperty("LEFT_IS_LOCAL", true);
			input.getCompareConfiguration().setProperty("org.eclipse.compare.AncestorVisible", false);
			input.getCompareConfiguration().setProperty("IGNORE_WHITESPACE", true);
			input.getCompareConfiguration().setProperty("USE_OUTLINE_VIEW", true);
			m_comp.setLayout(new FillLayout());
			m_tree = new SVNCompareTree(m_comp);
			m_tree.setCompareConfig(input.getCompareConfiguration());
			m_tree.setCompareNavigator(this);

			// Only items with children get a tree input; its selection listener keeps the
			// show-compare button in step with the tree selection.
			if (VCUtils.hasChildren(input.getItem()))
			{
				m_tree.setInput(getCompareInput().getItem(), m_leftRev, m_rightRev);
				m_tree.addSelectionListener(new SelectionListener()
				{
					public void widgetDefaultSelected(SelectionEvent e)
					{
					}

					public void widgetSelected(SelectionEvent e)
					{
						enableToolbarButtons();
					}
				});
			}

			// Pushes the base history before updateTable, which peeks at m_logs. An
			// SVNClientException from this call is handled by the catch below.
			getHistory(getCompareInput().getItem());
			updateTable();

			m_viewerComp = new Composite(m_form, SWT.NONE);
			m_viewerComp.setLayout(new FillLayout());
			m_viewerComp.setBackground(parent.getBackground());
			// The tree composite starts in front; for items without children the viewer replaces
			// it just below.
			m_form.setMaximizedControl(m_comp);

			if (!VCUtils.hasChildren(input.getItem()))
			{
				// For a single item the first resource is loaded at the left revision and wrapped
				// with its project-relative path. The two-argument setMaximizedViewer then loads
				// the item's history again through getHistoryNE, pushing a second entry onto
				// m_logs.
				IVersionControlLightItem lightLeft = LightItemUtils.getItem(m_project, VCUtils
						.getRelativePath(m_project, getCompareInput().getItem().getResources()[0]), m_leftRev);
				LightItemWrapper wrapper = new LightItemWrapper(lightLeft, m_leftRev, VCUtils.getRelativePath(m_project,
						getCompareInput().getItem().getResources()[0]), null);
				setMaximizedViewer(wrapper, input.getItem());
			}
			enableToolbarButtons();

		} catch (SVNClientException e)
		{
			// The cause is cast to ClientException and its APR error code picks the message: one
			// code maps to error_refused_connect, a second to error_refused_cancel, and any other
			// code gets the generic message and is also logged.
			if (((ClientException) e.getCause()).getAprError() == 210015)
			{
				Core.errorDlg(CompareMessages.error_refused_connect);
				m_mainLabel.setText(CompareMessages.error_refused_connect);
			}
			else if (((ClientException) e.getCause()).getAprError() == 200003)
			{
				Core.errorDlg(CompareMessages.error_refused_cancel);
				m_mainLabel.setText(CompareMessages.error_refused_cancel);
			}
			else
			{
				Core.errorDlg(CompareMessages.error_generic_connect);
				m_mainLabel.setText(CompareMessages.error_generic_connect);
				SVNUtils.logError(e);
			}

			// The error icon replaces the item icon and clearForError hides the remaining header
			// widgets.
			m_mainLabelIcon.setImage(CoreImages.getImage("icons/error.gif"));
			clearForError();
		} catch (IOException e)
		{
			// IOException gets the generic error text, with the exception passed to the dialog and
			// also logged.
			SVNUtils.logError(e);
			Core.errorDlg(CompareMessages.error_generic, e);
			m_mainLabel.setText(CompareMessages.error_generic);
			m_mainLabelIcon.setImage(CoreImages.getImage("icons/error.gif"));
			clearForError();
		}
	}

	/**
	 * Returns from a child viewer to the tree: the child's history is popped so the base history
	 * is on top again. The stack must not be empty, since pop on an empty Stack throws;
	 * enableToolbarButtons allows this button only when more than one entry is stacked.
	 */
	private void maximizeTree()
	{
		m_currentItem = null;
		m_logs.pop();
		m_table.refresh();
		m_form.setMaximizedControl(m_comp);
		updateMainLabel();
		enableToolbarButtons();
	}

	public void setMaximizedViewer(LightItemWrapper item)
	{
		// Reopening the same wrapper object does nothing, so repeated requests for it do not push
		// extra history.
		if (m_currentItem == item)
			return;

		m_currentItem = item;
		if (m_viewer != null)
			m_viewer.getControl().dispose();

		// Pushes the child's history onto m_logs before the viewer is built, so the popup lists
		// the child's revisions.
		getHistory(item);
		m_viewer = null;

		// Factories are tried in the order LightItemProviderManager returns them; SVNCompareViewer
		// is the fallback when none supplies a viewer.
		for (IVersionControlCompareviewerFactory factory : LightItemProviderManager.getFactories())
		{
			m_viewer = factory.getViewer(item.getItem(), m_viewerComp, getCompareInput().getCompareConfiguration());
			if (m_viewer != null) // The first factory that supplies a viewer is used.
				break;
		}

		if (m_viewer == null)
			m_viewer = new SVNCompareViewer(m_viewerComp, getCompareInput().getCompareConfiguration(), false);

		Object input = getViewerInput(item);
		// Without a usable input, the viewer stays hidden, the history pushed for the item is
		// dropped and the header returns to the editor's own item.
		if (input == null)
		{
			// Pops only when more than the base history is stacked, so the editor's own history is
			// never removed here.
			if (m_logs.size() > 1)
				m_logs.pop();
			m_table.refresh();
			m_currentItem = null;
			updateMainLabel();
			return;
		}

		// On success the viewer comes to the front and the header switches to the child's name and
		// icon.
		m_viewer.setInput(input);
		m_form.setMaximizedControl(m_viewerComp);
		m_viewerComp.layout();
		updateMainLabel(item);
		enableToolbarButtons();
	}

	/**
	 * Used for items without children: the history comes from the editor's item rather than the
	 * wrapper, failures are only logged, and the header shows the editor's item. Unlike the
	 * one-argument version, a null viewer input is passed straight to the viewer.
	 */
	public void setMaximizedViewer(LightItemWrapper wrapper, IVersionControlItem item)
	{
		if (m_currentItem == wrapper)
			return;

		m_currentItem = wrapper;
		if (m_viewer != null)
			m_viewer.getControl().dispose();

		getHistoryNE(item);
		m_viewer = null;

		for (IVersionControlCompareviewerFactory factory : LightItemProviderManager.getFactories())
		{
			m_viewer = factory.getViewer(wrapper.getItem(), m_viewerComp, getCompareInput().getCompareConfiguration());
			if (m_viewer != null) // The first factory that supplies a viewer is used.
				break;
		}

		if (m_viewer == null)
			m_viewer = new SVNCompareViewer(m_viewerComp, getCompareInput().getCompareConfiguration(), false);

		m_viewer.setInput(getViewerInput(wrapper));
		m_form.setMaximizedControl(m_viewerComp);
		m_viewerComp.layout();
		updateMainLabel();
		enableToolbarButtons();
	}

	/**
	 * Reuses the open viewer with a pair built from the current revisions; m_viewer must already
	 * exist.
	 */
	public void updateViewer(LightItemWrapper item)
	{
		m_viewer.setInput(getViewerInput(item));
		updateMainLabel(item);
	}

	public void mouseDoubleClick(MouseEvent e)
	{
	}

	public void mouseDown(MouseEvent e)
	{
		// The clicked link decides which side the next table pick replaces, and the popup text is
		// set to match.
		if (e.getSource() == m_selectAsLeft)
		{
			m_selectingRight = false;
			updateHistoryTitle(true);
		}
		else if (e.getSource() == m_selectAsRight)
		{
			m_selectingRight = true;
			updateHistoryTitle(false);
		}

		// The popup opens at the click point in display coordinates: the link's absolute location
		// plus the mouse offset within it.
		Point pt = getControlLocation((ImageHyperlink) e.getSource());
		pt = new Point(pt.x + e.x, pt.y + e.y);

		// Correct the popup's location if it's off screen.
		Rectangle screen = m_comp.getDisplay().getClientArea();

		// Only the right edge is corrected. For a 1280-pixel-wide screen, a 500-pixel popup and a
		// click at x=900, 900+500 exceeds 1280, so x becomes 1280-500-10=770; the vertical
		// position is never adjusted.
		if ((pt.x + m_historyShellSize.x) > screen.width)
		{
			pt.x = screen.width - m_historyShellSize.x - 10;
		}

		m_historyShell.setBounds(pt.x, pt.y, m_historyShellSize.x, m_historyShellSize.y);
		m_historyShell.setVisible(true);
		m_table.getTable().setFocus();

	}

	/**
	 * Hover flags for the two revision links, set by mouseEnter and mouseExit and read by
	 * drawBorder when the link repaints.
	 */
	private boolean	m_borderRight	= false;
	private boolean	m_borderLeft	= false;

	public void mouseEnter(MouseEvent e)
	{
		if (e.getSource() == m_selectAsLeft)
		{
			m_borderLeft = true;
			m_selectAsLeft.redraw();
		}
		else if (e.getSource() == m_selectAsRight)
		{
			m_borderRight = true;
			m_selectAsRight.redraw();
		}
	}

	public void mouseExit(MouseEvent e)
	{
		if (e.getSource() == m_selectAsLeft)
		{
			m_borderLeft = false;
			m_selectAsLeft.redraw();
		}
		else if (e.getSource() == m_selectAsRight)
		{
			m_borderRight = false;
			m_selectAsRight.redraw();
		}

	}

	public void mouseHover(MouseEvent e)
	{
	}

	public void mouseUp(MouseEvent e)
	{
	}

	private void drawBorder(PaintEvent e, boolean right)
	{
		// Draws nothing unless the pointer is over the link being painted.
		if ((!right && !m_borderLeft) || (right && !m_borderRight))
			return;

		// The last pixel column and row of the paint area; the lines below form a bevel with
		// lighter top and left edges and darker bottom and right edges, with single corner pixels
		// for shading.
		final int width = e.width - 1;
		final int height = e.height - 1;

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xef, 0xeb, 0xe7)));
		e.gc.drawLine(0, 0, width, 0);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xe7, 0xdf, 0xde)));
		e.gc.drawPoint(width - 1, 0);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xce, 0xcb, 0xce)));
		e.gc.drawPoint(width, 0);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xde, 0xdb, 0xd6)));
		e.gc.drawLine(1, 1, width, 1);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xd6, 0xd3, 0xce)));
		e.gc.drawPoint(width - 1, 1);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xb5, 0xb2, 0xad)));
		e.gc.drawPoint(width - 2, 1);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xef, 0xeb, 0xe7)));
		e.gc.drawLine(0, 0, 0, height);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xce, 0xcf, 0xce)));
		e.gc.drawPoint(0, height);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xbd, 0xb6, 0xb5)));
		e.gc.drawPoint(1, height);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0xa5, 0xa2, 0x9c)));
		e.gc.drawPoint(2, height);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0x94, 0x8e, 0x8c)));
		e.gc.drawPoint(3, height);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0x8c, 0x8a, 0x8c)));
		e.gc.drawLine(4, height, width, height);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0x9c, 0x96, 0x94)));
		e.gc.drawPoint(width, 2);

		e.gc.setForeground(new Color(m_selectAsLeft.getDisplay(), new RGB(0x8c, 0x8a, 0x8c)));
		e.gc.drawLine(width, 3, width, height);
	}

	/**
	 * Builds the header row: the item icon, the template-driven labels and revision links, a
	 * stretching spacer and the toolbar, in grid columns from left to right.
	 */
	private Composite createTop(Composite parent)
	{
		Composite comp = new Composite(parent, SWT.NONE);
		GridBagLayout layout = new GridBagLayout();
		comp.setLayout(layout);

		GridBagConstraints gbc;

		// Create the label that contains the resource's image.
		m_mainLabelIcon = new Label(comp, SWT.NONE);
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weighty = 0.0001;
		gbc.weightx = 0.0001;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		layout.setConstraints(m_mainLabelIcon, gbc);

		// Build the header from the message: plain text becomes labels, {0}, {1} and {2} become the widgets.
		gbc.insets = new Insets(5, 0, 5, 0);
		// Walks the template one character at a time. For a template such as "Compare {0} from {1}
		// to {2}" it creates the label "Compare ", the main label, the label " from ", the left
		// link, the label " to " and the right link. A label is created at each opening brace even
		// if the text before it is empty.
		String historyLabel = CompareMessages.history_label;
		boolean inParam = false;
		StringBuffer sb = new StringBuffer();
		char[] c = historyLabel.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			if (inParam)
			{
				inParam = false;
				// Only the single character after an opening brace is read as the index; a
				// non-digit there throws NumberFormatException, and a digit other than 0, 1 or 2
				// falls through the switch and is kept as plain text.
				int param = Integer.parseInt(c[i] + "");
				switch (param)
				{
					case 0:
						gbc.gridx++;
						m_mainLabel = new Label(comp, SWT.NONE);
						layout.setConstraints(m_mainLabel, gbc);
						continue;
					case 1:
						m_selectAsLeft = new InternalImageHyperlink(comp, SWT.RIGHT);
						m_selectAsLeft.setToolTipText(CompareMessages.compare_select_left);
						m_selectAsLeft.setCursor(ARROW_CURSOR);
						m_selectAsLeft.setImage(CoreImages.getImage("icons/version_control/left_revision.png"));
						m_selectAsLeft.addMouseListener(this);
						m_selectAsLeft.addMouseTrackListener(this);
						m_selectAsLeft.addPaintListener(new PaintListener()
						{
							public void paintControl(PaintEvent e)
							{
								drawBorder(e, false);
							}
						});
						gbc.gridx++;
						gbc.insets = new Insets(5, 0, 5, 3);
						layout.setConstraints(m_selectAsLeft, gbc);
						continue;
					case 2:
						m_selectAsRight = new InternalImageHyperlink(comp, SWT.RIGHT);
						m_selectAsRight.setCursor(ARROW_CURSOR);
						m_selectAsRight.setToolTipText(CompareMessages.compare_select_right);
						m_selectAsRight.setImage(CoreImages.getImage("icons/version_control/right_revision.png"));
						m_selectAsRight.addMouseListener(this);
						m_selectAsRight.addMouseTrackListener(this);
						m_selectAsRight.addPaintListener(new PaintListener()
						{
							public void paintControl(PaintEvent e)
							{
								drawBorder(e, true);
							}
						});
						gbc.gridx++;
						gbc.insets = new Insets(5, 0, 5, 3);
						layout.setConstraints(m_selectAsRight, gbc);
						continue;
				}
			}
			else if (c[i] == '}')
			{
				continue;
			}
			else if (c[i] == '{')
			{
				inParam = true;
				Label label = new Label(comp, SWT.NONE);
				label.setText(sb.toString());
				gbc.gridx++;
				layout.setConstraints(label, gbc);
				sb.delete(0, sb.length());
				continue;
			}
			sb.append(c[i]);
		}
		if (sb.length() > 0)
		{
			Label label = new Label(comp, SWT.NONE);
			label.setText(sb.toString());
			gbc.gridx++;
			layout.setConstraints(label, gbc);
		}

		// The template must contain {1} and {2}, because the bold font is built from the left
		// link's font and applied to both links.
		FontData[] datas = m_selectAsLeft.getFont().getFontData();
		for (FontData data : datas)
		{
			data.setStyle(SWT.BOLD);
		}
		// This font is created here and released by the dispose listener below on the right link.
		Font boldFont = new Font(m_selectAsLeft.getFont().getDevice(), datas);
		m_selectAsLeft.setFont(boldFont);
		m_selectAsRight.setFont(boldFont);
		// Released with the links, when the editor closes.
		m_selectAsRight.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event e)
			{
				boldFont.dispose();
			}
		});

		// The spacer takes the spare width with weight 0.9, pushing the toolbar to the right end
		// of the header.
		Composite spacer = new Composite(comp, SWT.NONE);
		gbc.gridx++;
		gbc.weightx = 0.9;
		gbc.heightHint = 5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(spacer, gbc);

		// Toolbar buttons
		ToolBar toolbar = new ToolBar(comp, SWT.FLAT | SWT.LEFT | SWT.HORIZONTAL);
		gbc.gridx++;
		gbc.weightx = 0.0001;
		gbc.heightHint = SWT.DEFAULT;
		gbc.fill = GridBagConstraints.NONE;
		layout.setConstraints(toolbar, gbc);

		// Every toolbar item reports to widgetSelected, which tells them apart by event source.
		m_showCompareItem = new ToolItem(toolbar, SWT.NONE);
		m_showCompareItem.setToolTipText(CompareMessages.show_compare_compare);
		m_showCompareItem.setImage(CoreImages.getImage("icons/version_control/show_compare.gif"));
		m_showCompareItem.addSelectionListener(this);

		m_showTreeItem = new ToolItem(toolbar, SWT.NONE);
		m_showTreeItem.setToolTipText(CompareMessages.show_compare_tree);
		m_showTreeItem.setImage(CoreImages.getImage("icons/version_control/show_tree.gif"));
		m_showTreeItem.addSelectionListener(this);

		m_expandTreeItem = new ToolItem(toolbar, SWT.NONE);
		m_expandTreeItem.setToolTipText(CompareMessages.expand_tooltip);
		m_expandTreeItem.setImage(CoreImages.getImage("icons/expand_all.gif"));
		m_expandTreeItem.addSelectionListener(this);
		m_collapseTreeItem = new ToolItem(toolbar, SWT.NONE);
		m_collapseTreeItem.setToolTipText(CompareMessages.collapse_tooltip);
		m_collapseTreeItem.setImage(CoreImages.getImage("icons/collapse_all.gif"));
		m_collapseTreeItem.addSelectionListener(this);


		toolbar.layout();

		return comp;
	}

	private void updateHistoryTitle(boolean left)
	{
		// With no child open, the popup title and image come from the editor's own item; otherwise
		// from the open child.
		if (m_currentItem == null)
		{
			m_historyTitle.setText(NLS.bind(CompareMessages.history_pop_title, getCompareInput().getItem().getDisplayName()));
			m_historyTitleImage.setImage(getCompareInput().getItem().getIcon());
		}
		else
		{
			m_historyTitle.setText(NLS.bind(CompareMessages.history_pop_title, m_currentItem.toString()));
			m_historyTitleImage.setImage(m_currentItem.getIcon());
		}
		m_historyLeftLabel.setText(NLS.bind(CompareMessages.left_rev, SVNUtils.toString(m_leftRev)));
		m_historyRightLabel.setText(NLS.bind(CompareMessages.right_rev, SVNUtils.toString(m_rightRev)));

		// The flag only selects the instruction text; the side itself is held in m_selectingRight.
		if (left)
			m_historyMessage.setText(CompareMessages.select_left_title);
		else
			m_historyMessage.setText(CompareMessages.select_right_title);
	}

	/**
	 * Resets the header to the editor's own item and shows the current revisions on the two links.
	 * The layout call is needed because the new texts can change the widths in the header row.
	 */
	private void updateMainLabel()
	{
		m_mainLabel.setText(getCompareInput().getItem().getDisplayName());
		m_mainLabel.setToolTipText(VCUtils.getFullPath(getCompareInput().getItem()));
		m_mainLabelIcon.setImage(getCompareInput().getItem().getIcon());
		m_selectAsLeft.setText(SVNUtils.toString(m_leftRev));
		m_selectAsRight.setText(SVNUtils.toString(m_rightRev));
		m_mainLabel.getParent().layout();
	}

	private void updateMainLabel(LightItemWrapper item)
	{
		m_mainLabel.setText(item.toString());
		// A child item gets no tooltip, unlike the editor item, whose tooltip is its full path.
		m_mainLabel.setToolTipText(""); //$NON-NLS-1$
		m_mainLabelIcon.setImage(item.getIcon());
		m_selectAsLeft.setText(SVNUtils.toString(m_leftRev));
		m_selectAsRight.setText(SVNUtils.toString(m_rightRev));
		m_mainLabel.getParent().layout();
	}

	private void setTreeInput()
	{
		updateMainLabel();
		// LightItemUtils.reset() runs before the tree is reloaded with the new revision pair.
		LightItemUtils.reset();
		m_tree.setInput(getCompareInput().getItem(), m_leftRev, m_rightRev);
	}

	/**
	 * Loads the item at both revisions and pairs them. An IllegalArgumentException is raised when
	 * neither side has loaded paths, and any exception is logged and turns into null, which only
	 * setMaximizedViewer(LightItemWrapper) checks.
	 */
	public VersionControlRemoteItemPair getViewerInput(LightItemWrapper wrapper)
	{
		try
		{
			IVersionControlLightItem lightLeft = LightItemUtils.getItem(m_project, wrapper.getPath(), m_leftRev);
			SVNRemoteItem leftItem = new SVNRemoteItem(m_project, lightLeft, m_leftRev, wrapper.getPath());
			SVNRemoteItem rightItem = new SVNRemoteItem(m_project, LightItemUtils.getItem(m_project, wrapper.getPath(), m_rightRev), m_rightRev,
					wrapper.getPath());
			if (leftItem.getPaths() == null && rightItem.getPaths() == null)
				throw new IllegalArgumentException("The item " + lightLeft + "loaded with the path " + wrapper.getPath()
						+ " returned null for the loaded paths");
			return new VersionControlRemoteItemPair(leftItem, rightItem, m_project);
		} catch (Exception e)
		{
			SVNUtils.logError(e);
		}
		return null;
	}

	/**
	 * Reuses this editor for a new input and reloads that input's history into the table, in place
	 * of the old input's history and columns.
	 */
	public void updateInput(IEditorInput input)
	{
		// The stack is cleared after the new input is set, so the new history becomes the only
		// entry. The old columns are disposed because updateTable adds new ones, and whether it
		// adds the tag column depends on isProject for the new input.
		doSetInput(input);
		m_logs.clear();
		for (TableColumn column : m_table.getTable().getColumns())
			column.dispose();
		getHistoryNE(getCompareInput().getItem());
		updateTable();
	}

	/**
	 * Maps the selected row to a revision: the placeholder row numbered -1 becomes WORKING, and no
	 * selection falls back to HEAD.
	 */
	private SVNRevision getSelectedRevision()
	{
		StructuredSelection selection = (StructuredSelection) m_table.getSelection();
		ISVNLogMessage message = (ISVNLogMessage) selection.getFirstElement();
		if (message != null)
		{
			if (message.getRevision().getNumber() == -1)
				return SVNRevision.WORKING;
			return message.getRevision();
		}
		else
			return SVNRevision.HEAD;
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * The tree is in front only for items with children while just the base history is stacked; a
	 * second entry means a child viewer is open.
	 */
	private boolean isShowingTree()
	{
		if (VCUtils.hasChildren(getCompareInput().getItem()) && m_logs.size() < 2)
			return true;
		return false;
	}

	/**
	 * Applies a changed revision: reload the tree, refresh the open viewer with the new pair, or
	 * try to open the viewer for m_currentItem. The table refresh moves the left and right markers
	 * to the new rows.
	 */
	private void updateUI()
	{
		if (isShowingTree())
		{
			setTreeInput();
		}
		else if (m_viewer != null)
		{
			updateViewer(m_currentItem);
		}
		else
			setMaximizedViewer(m_currentItem);
		m_table.refresh();
	}

	private void selectAsRightRev()
	{
		m_rightRev = getSelectedRevision();
		updateUI();
	}

	private void selectAsLeftRev()
	{
		m_leftRev = getSelectedRevision();
		updateUI();
	}

	public void widgetSelected(SelectionEvent e)
	{
		// Programmatic setSelection from the hover listener sends no selection event, so only a
		// user click or keyboard change reaches here; an arrow key therefore picks a revision at
		// once.
		if (e.getSource() == m_table.getTable())
		{
			// The popup is closed first, which also saves its size, and then the pick replaces the
			// side chosen in mouseDown.
			closeHistoryShell();
			if (m_selectingRight)
			{
				selectAsRightRev();
			}
			else
			{
				selectAsLeftRev();
			}
		}
		else if (e.getSource() == m_showTreeItem)
		{
			maximizeTree();
		}
		else if (e.getSource() == m_expandTreeItem)
		{
			doExpandAction();
		}
		else if (e.getSource() == m_collapseTreeItem)
		{
			doCollapseAction();
		}
		else if (e.getSource() == m_showCompareItem)
		{
			// Opens the tree's current selection; enableToolbarButtons enables this button only in
			// tree view with a selection.
			m_tree.openSelectedItem();
		}
		else if (e.getSource() == m_getFromHistoryItem)
		{
		}
	}

	public void doCollapseAction()
	{
		TreeItem[] selection = m_tree.getTree().getSelection();
		// With no selection the whole tree is collapsed; otherwise only the subtree under the
		// first selected item.
		if (selection == null || selection.length == 0)
		{
			collapseTree(m_tree.getTree().getItems());
		}
		else
		{
			collapseTree(selection[0]);
		}
	}

	public void doExpandAction()
	{
		TreeItem[] selection = m_tree.getTree().getSelection();
		if (selection == null || selection.length == 0)
		{
			expandTree(m_tree.getTree().getItems());
		}
		else
		{
			expandTree(selection[0]);
		}
		// expandTree may move the selection on Linux and Mac, so the selection from before the
		// expansion is restored.
		if (selection != null)
			m_tree.getTree().setSelection(selection);
		else
			m_tree.getTree().setSelection((TreeItem) null);
	}

	/**
	 * Walks every descendant depth-first, collapsing each item that has children; recursion depth
	 * equals tree depth.
	 */
	private void collapseTree(TreeItem... items)
	{
		for (TreeItem item : items)
		{
			if (item.getItemCount() > 0)
			{
				item.setExpanded(false);
			}
			collapseTree(item.getItems());
		}
	}

	/**
	 * Each item with children is expanded before its children are visited, so nested levels open
	 * from the top down.
	 */
	private void expandTree(TreeItem... items)
	{
		for (TreeItem item : items)
		{
			if (item.getItemCount() > 0)
			{
				// On Linux and Mac the first child is selected before expanding.
				if (Core.isLinux() || Core.isMac())
				{
					m_tree.getTree().setSelection(item.getItem(0));
				}
				item.setExpanded(true);
			}
			expandTree(item.getItems());
		}
	}

	public void linkActivated(HyperlinkEvent e)
	{
		// Only the popup's close link is handled; it hides the popup and saves its size.
		if (e.getSource() == m_historyClose)
		{
			closeHistoryShell();
		}
	}

	public void linkEntered(HyperlinkEvent e)
	{
		((ImageHyperlink) e.getSource()).setCursor(ARROW_CURSOR);
	}

	public void linkExited(HyperlinkEvent e)
	{
	}

	private void enableToolbarButtons()
	{
		// A single item has no tree, so both tree buttons stay disabled. Otherwise show-tree is
		// enabled only while a child viewer is stacked, and show-compare only in tree view with a
		// tree selection; the expand and collapse buttons are never changed here.
		if (!VCUtils.hasChildren(getCompareInput().getItem()))
		{
			m_showTreeItem.setEnabled(false);
			m_showCompareItem.setEnabled(false);
		}
		else
		{
			m_showTreeItem.setEnabled(m_logs.size() > 1);
			m_showCompareItem.setEnabled(m_logs.size() > 1 ? false : m_tree.hasSelection());
		}
	}

	/**
	 * Shared by all instances and created once when the class is first loaded, using the display
	 * of the thread that loads it.
	 */
	public static final Cursor	ARROW_CURSOR		= new Cursor(Display.getCurrent(), SWT.CURSOR_ARROW);
	public static final Cursor	WAIT_CURSOR			= new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);

	/**
	 * Each entry is one history array with the working-copy placeholder at index 0; the bottom
	 * entry is the editor item's history and the top is the one the table shows.
	 */
	private Stack<ISVNLogMessage[]>				m_logs	 = new Stack<ISVNLogMessage[]>();

	private class CompareHistoryLabelProvider implements ITableLabelProvider
	{
		/**
		 * Marks the rows of the current left and right revisions in the first column. WORKING maps
		 * to row 0 (the placeholder) and HEAD to row 1 (the newest real revision); other revisions
		 * match by equality. Left is tested before right, so when both sides point to the same row
		 * only the left icon appears. Example: left WORKING and right HEAD put the left icon on
		 * row 0 and the right icon on row 1.
		 */
		public Image getColumnImage(Object element, int columnIndex)
		{
			if (columnIndex == 0)
			{
				ISVNLogMessage log = (ISVNLogMessage) element;

				if (m_leftRev.equals(SVNRevision.WORKING) && (log == m_logs.peek()[0]))
					return CoreImages.getImage("icons/version_control/left_revision.png");
				else if (m_rightRev.equals(SVNRevision.WORKING) && (log == m_logs.peek()[0]))
					return CoreImages.getImage("icons/version_control/right_revision.png");

				else if (m_leftRev.equals(SVNRevision.HEAD) && (log == m_logs.peek()[1]))
					return CoreImages.getImage("icons/version_control/left_revision.png");
				else if (m_rightRev.equals(SVNRevision.HEAD) && (log == m_logs.peek()[1]))
					return CoreImages.getImage("icons/version_control/right_revision.png");

				else if (log.getRevision().equals(m_leftRev))
					return CoreImages.getImage("icons/version_control/left_revision.png");
				else if (log.getRevision().equals(m_rightRev))
					return CoreImages.getImage("icons/version_control/right_revision.png");
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex)
		{
			ISVNLogMessage log = (ISVNLogMessage) element;
			switch (columnIndex)
			{
				case 0:
					// The placeholder's -1 is shown with the working-copy text; real revisions use
					// their string form.
					if (log.getRevision().getNumber() == -1)
						return SVNMessages.revision_working;
					else
						return "" + log.getRevision();
				case 1:
					// The placeholder has no date, so its date cell is empty.
					if (log.getDate() == null)
						return "";
					return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(log.getDate());
				case 2:
					return log.getAuthor();
				// Column indexes follow updateTable: with the tag column present, column 3 is the
				// tag and column 4 the comment; without it, column 3 is already the comment.
				case 3:
					if (isProject())
					{
						if (m_projectTags.containsKey(log.getRevision()))
							return m_projectTags.get(log.getRevision());
						else
							return "";
					}
					else
					{
						return log.getMessage();
					}
				case 4:
					return log.getMessage();
				default:
					return ""; //$NON-NLS-1$
			}
		}

		public void removeListener(ILabelProviderListener listener)
		{
		}

		public void addListener(ILabelProviderListener listener)
		{
		}

		public void dispose()
		{
		}

		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}
	}

	private class CompareHistoryContentProvider implements IStructuredContentProvider
	{

		public Object[] getElements(Object inputElement)
		{
			// Ignores the viewer input and always returns the top of the stack, so a push or pop
			// followed by refresh is enough to switch histories.
			return m_logs.peek();
		}

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

	}

	/**
	 * Returns the log messages of the given files, newest revision first, with each revision listed once.
	 * 
	 * @param files the files.
	 * @return an array of changes
	 * @throws SVNClientException in case of any problem
	 */
	private ISVNLogMessage[] getLogMessages(File ... files) throws SVNClientException
	{
		// Merges the logs of all files: files not under version control are skipped, a not-found
		// error counts as an empty log, and a revision already collected from an earlier file is
		// skipped. For file A with revisions 3 and 7 and file B with 7 and 9, the result is 9, 7,
		// 3.
		ArrayList<ISVNLogMessage> logs = new ArrayList<ISVNLogMessage>();
		ArrayList<SVNRevision.Number> revs = new ArrayList<SVNRevision.Number>();

		if (isProject())
		{
			// Tags are loaded before the loop, while isProject still holds for the editor's item.
			m_projectTags = SVNUtils.getTags(getCompareInput().getItem());
		}

		for (File f : files)
		{
			if (!VCManager.isUnderVersionControl(f))
				continue;
			ISVNLogMessage[] ms = new ISVNLogMessage[0];
			try
			{
				ms = VCManagerSVN.getClientAdapter().getLogMessages(f, SVNRevision.START, SVNRevision.HEAD, false, false);
			} catch (SVNClientException e)
			{
				// Any error code other than FILE_NOT_FOUND is rethrown to the caller.
				if (((ClientException) e.getCause()).getAprError() != FILE_NOT_FOUND)
					throw e;
			}
			for (ISVNLogMessage m : ms)
			{
				if (!revs.contains(m.getRevision()))
				{
					revs.add(m.getRevision());
					logs.add(m);
				}
			}
		}
		ISVNLogMessage[] retLogs = new ISVNLogMessage[logs.size()];
		logs.toArray(retLogs);
		Arrays.sort(retLogs, new RevCompare());
		return retLogs;
	}

	/**
	 * Same as getHistory but only logs a client failure; nothing is pushed in that case.
	 */
	private void getHistoryNE(IVersionControlItem item)
	{
		try
		{
			getHistory(item);
		} catch (SVNClientException e)
		{
			SVNUtils.logError(e);
		}
	}

	private void getHistory(IVersionControlItem item) throws SVNClientException
	{
		ISVNLogMessage[] logs = new ISVNLogMessage[0];
		try
		{
			logs = getLogMessages(VCUtils.getFiles(item));
		} catch (SVNClientException e)
		{
			// A not-found error leaves the log empty, so the pushed array holds just the
			// placeholder.
			if (((ClientException) e.getCause()).getAprError() != FILE_NOT_FOUND)
				throw e;
		}

		ISVNLogMessage[] fLogs;
		// For a project's base history the last and therefore oldest revision is left out: 10, 8,
		// 5, 1 becomes 10, 8, 5.
		if (isProject() && logs.length > 0)
		{
			fLogs = new ISVNLogMessage[logs.length - 1];
			for (int i = 0; i < logs.length - 1; i++)
				fLogs[i] = logs[i];
		}
		else
		{
			fLogs = logs;
		}
		// The placeholder is prepended, so index 0 is always the working copy and the real
		// revisions start at index 1.
		logs = new ISVNLogMessage[fLogs.length + 1];
		logs[0] = new WorkingLogMessage();
		System.arraycopy(fLogs, 0, logs, 1, fLogs.length);

		// The new array becomes the top of the stack; the refresh shows it and the header returns
		// to the editor's item.
		m_logs.push(logs);
		m_table.refresh();
		updateMainLabel();
	}

	private void getHistory(LightItemWrapper item)
	{
		// The item's loaded paths are resolved against the project's directory, and their merged
		// log becomes the child's history.
		String[] paths = item.getItem().getLoadedPaths();
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; i++)
			files[i] = new File(VCUtils.getFile(m_project), paths[i]);
		try
		{
			ISVNLogMessage[] logs = getLogMessages(files);
			ISVNLogMessage[] fLogs = logs;
			logs = new ISVNLogMessage[fLogs.length + 1];
			logs[0] = new WorkingLogMessage();
			System.arraycopy(fLogs, 0, logs, 1, fLogs.length);
			m_logs.push(logs);
		} catch (SVNClientException e)
		{
			// On failure nothing is pushed, yet the table is refreshed and the header still
			// switches to the child.
			SVNUtils.logError(e);
		}
		m_table.refresh();
		updateMainLabel(item);
	}

	/**
	 * Placeholder entry for the working copy: empty author and message, no date or changed paths.
	 * getSelectedRevision and the label provider recognize it by its revision number of -1.
	 */
	private static class WorkingLogMessage implements ISVNLogMessage
	{

		public String getAuthor()
		{
			return "";
		}

		public ISVNLogMessageChangePath[] getChangedPaths()
		{
			return null;
		}

		public Date getDate()
		{
			return null;
		}

		public String getMessage()
		{
			return "";
		}

		public SVNRevision.Number getRevision()
		{
			return new SVNRevision.Number(-1);
		}

	}

	private boolean isProject()
	{
		// True only while at most the base history is stacked and the editor's item is a project
		// item; once a child viewer pushes its history, tags are no longer shown.
		if (m_logs.size() < 2 && VCUtils.isProjectItem(getCompareInput().getItem()))
			return true;
		return false;
	}

	private void updateTable()
	{
		// Columns are added in display order; the tag column is inserted before the comment only
		// for projects, which matches the indexes used in getColumnText.
		int col = 0;
		Table table = m_table.getTable();
		TableColumn column = new TableColumn(table, SWT.CENTER, col++);
		column.setText(ViewMessages.history_revision);
		column.setWidth(80);

		column = new TableColumn(table, SWT.LEFT, col++);
		column.setText(ViewMessages.history_date);
		column.setWidth(100);

		column = new TableColumn(table, SWT.LEFT, col++);
		column.setText(ViewMessages.history_user);
		column.setWidth(100);

		if (isProject())
		{
			column = new TableColumn(table, SWT.LEFT, col++);
			column.setText(ViewMessages.tag);
			column.setWidth(150);
		}

		column = new TableColumn(table, SWT.LEFT, col++);
		column.setText(ViewMessages.history_comment);
		column.setWidth(300);

		// Always four property names, even when the extra tag column is present.
		String[] columnNames = new String[] { ViewMessages.history_revision, ViewMessages.history_date, ViewMessages.history_user,
				ViewMessages.history_comment };

		m_table.setColumnProperties(columnNames);

		m_table.setContentProvider(new CompareHistoryContentProvider());
		m_table.setLabelProvider(new CompareHistoryLabelProvider());
		// The input is set only when a history exists, but the preselection below peeks at the
		// stack regardless and picks the placeholder row.
		if (m_logs.size() > 0)
			m_table.setInput(m_logs.peek());

		table.setHeaderVisible(true);
		table.setLinesVisible(false);

		m_table.setSelection(new StructuredSelection(m_logs.peek()[0]));
	}

	private Table createTable(Composite parent)
	{
		final Table table;
		// SINGLE selection keeps one revision per pick, and FULL_SELECTION highlights whole rows.
		int style = SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION;

		table = new Table(parent, style);
		GridData gridData;
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 3;
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.addSelectionListener(this);

		table.addMouseMoveListener(new MouseMoveListener()
		{
			public void mouseMove(MouseEvent e)
			{
				// Hovering moves the selection to the row under the pointer; this programmatic
				// selection sends no event, so it only highlights and does not pick a revision.
				TableItem item = table.getItem(new Point(e.x, e.y));
				if (item != null)
				{
					table.setSelection(item);
				}
			}
		});
		return table;
	}

	public void setFocus()
	{
		// Focus goes to the history table even when the popup is hidden.
		m_table.getTable().setFocus();
	}

	public Saveable[] getActiveSaveables()
	{
		// The editor is read-only, so it reports no saveables to the workbench.
		return new Saveable[0];
	}

	public Saveable[] getSaveables()
	{
		return new Saveable[0];
	}

	public void propertyChange(PropertyChangeEvent event)
	{
	}

	public void handleLifecycleEvent(SaveablesLifecycleEvent event)
	{
	}
}
