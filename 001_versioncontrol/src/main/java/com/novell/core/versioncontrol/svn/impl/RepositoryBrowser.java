/*
 * Lets the user pick a Subversion repository URL, either by typing it into a history combo or by
 * browsing a tree of repository folders that loads one level at a time. The picker is a single
 * wizard page inside a resizing dialog. show builds the page and its wizard, opens the dialog, and
 * returns getURL once the dialog closes. The tree's content provider lists each level on demand
 * through getList. getList runs the remote listing in a forked progress runnable and passes the
 * entries and any error text back through the m_entryTmp and m_errorMessage fields. Selecting a
 * folder copies its URL into the combo and marks the page complete, while a project node turns
 * completion off.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.CoreImages;
import com.novell.core.ui.dialogs.ResizingWizardDialog;
import com.novell.core.ui.layout.BorderLayout;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.ui.widgets.HistoryTextField;
import com.novell.core.util.NLS;

import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

class RepositoryBrowser extends WizardPage
{
	/**
	 * ID handed to HistoryTextField for its list of earlier URLs; okPressed calls saveToHistory on
	 * that field.
	 */
	private static final String URL_HISTORY_ID = "com.novell.core.versioncontrol.repositorybrowserurl";

	//controls to be refreshed or read from
	private HistoryTextField m_urlText;

	//the result
	private String m_url;
	
	private TreeViewer m_tree;

	/**
	 * Assigned only by show, not by the constructor.
	 */
	private Wizard m_wizard;

	/**
	 * Written by the forked runnable in getList. It is reset to an empty array before each
	 * listing, so a failed listing yields no entries rather than the previous level's entries.
	 */
	private ISVNDirEntry[] m_entryTmp;

	/**
	 * Set inside the runnable and applied by getList after run returns; null means no recognised
	 * listing error occurred.
	 */
	private String m_errorMessage;

	/**
	 * url may be null or empty, in which case buildGUI leaves the page incomplete.
	 */
	public RepositoryBrowser(String url) {
		super("repo_browser");
		m_url = url;
	}

	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.RepositoryBrowser");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.RepositoryBrowser");
		initializeDialogUnits(parent);

		Composite composite = new Composite(parent, SWT.NULL);
		// The composite is registered as the page control before buildGUI fills it.
		setControl(composite);

		Control pageContainer = buildGUI(composite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
	}

	/**
	 * Reloads the tree from the combo text. It removes all items and resets the input so
	 * getChildren reads the text field again, then records the text as the result and marks the
	 * page complete.
	 */
	private void refreshTree()
	{
		setMessage(SVNMessages.repo_message);
		m_tree.getTree().removeAll();
		// Any String input is treated by getChildren as the top level, which takes its URL from
		// the text field rather than from the input.
		m_tree.setInput("root");
		m_url = m_urlText.getText();
		setPageComplete(true);		
	}

	/**
	 * Lays out three grid-bag rows: the label in row 0, the URL combo in row 1 and the tree in row
	 * 2. One GridBagConstraints object is reused and only gridy, weighty and heightHint change, so
	 * each row inherits the settings of the rows above.
	 */
	private Composite buildGUI(Composite parent)
	{
		setMessage(SVNMessages.repo_message);

		BorderLayout bl = new BorderLayout();
		parent.setLayout(bl);

		Composite c = new Composite(parent, SWT.NONE);
		GridBagLayout layout = new GridBagLayout();
		c.setLayout(layout);
		bl.addLayoutComponent(c, "Center");

		Label lUrl = new Label(c, SWT.NONE);
		lUrl.setText(SVNMessages.server_url);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);
		// The tiny weights keep the label and combo rows near their natural size; the tree row
		// later gets weighty 0.9, so it takes almost all the extra height.
		gbc.weighty = 0.0001;
		gbc.weightx = 0.0001;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		layout.setConstraints(lUrl, gbc);

		//URL text
		m_urlText = new HistoryTextField(c, URL_HISTORY_ID);
		if (m_url != null)
		{
			m_urlText.setText(m_url);
		}
		m_urlText.getComboControl().addSelectionListener(new SelectionListener()
		{

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e)
			{
				refreshTree();
			}
			
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetDefaultSelected(SelectionEvent e)
			{
				refreshTree();
			}
			
		});
		
		m_urlText.getComboControl().addTraverseListener(new TraverseListener()
		{

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.TraverseListener#keyTraversed(org.eclipse.swt.events.TraverseEvent)
			 */
			public void keyTraversed(TraverseEvent e)
			{
				// Return in the combo reloads the tree, and setting doit to false stops the
				// traversal so Return does not also press the dialog's default button.
				if (e.detail == SWT.TRAVERSE_RETURN)
				{
					e.doit = false;
					refreshTree();
				}
			}
			
		});
		
		gbc.gridy++;
		layout.setConstraints(m_urlText, gbc);

		//UI for repository database
		m_tree = new TreeViewer(c, SWT.BORDER | SWT.H_SCROLL | SWT.SINGLE | SWT.V_SCROLL);
		m_tree.setContentProvider(new RepositoryTreeContentProvider());
		m_tree.setLabelProvider(new RepositoryTreeLabelProvider());
		// Setting the input makes the viewer ask for the top level at once, so with a starting URL
		// the first listing happens while the page is being built.
		m_tree.setInput("root");
		m_tree.addSelectionChangedListener(new ISelectionChangedListener()
		{
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged
			 * (org.eclipse.jface.viewers.SelectionChangedEvent)
			 */
			public void selectionChanged(SelectionChangedEvent event)
			{
				TreeSelection selection = (TreeSelection) event.getSelection();

				// The tree is SWT.SINGLE, so the first element is the only selected node; it is
				// null when the selection is cleared.
				DirEntryStruct struct = (DirEntryStruct) selection.getFirstElement();
				if (struct == null)
				{
					return;
				}
				// A project node stands for a .project file, not a folder, so it cannot become the
				// chosen URL.
				if (struct instanceof ProjectEntryStruct)
				{
					setPageComplete(false);
				}
				else
				{
					m_urlText.setText(struct.getUrl().toString());
					setPageComplete(true);
				}
			}
		});

		// Repeats the selection handling, so a double click has the same effect on the combo and
		// on completion.
		m_tree.addDoubleClickListener(new IDoubleClickListener()
		{
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.IDoubleClickListener#doubleClick
			 * (org.eclipse.jface.viewers.DoubleClickEvent)
			 */
			public void doubleClick(DoubleClickEvent event)
			{
				TreeSelection selection = (TreeSelection) event.getSelection();

				DirEntryStruct struct = (DirEntryStruct) selection.getFirstElement();
				if (struct == null)
				{
					return;
				}
				if (struct instanceof ProjectEntryStruct)
				{
					setPageComplete(false);
				}
				else
				{
					m_urlText.setText(struct.getUrl().toString());
					setPageComplete(true);
				}
			}
		});

		gbc.gridy++;
		gbc.weighty = 0.9;
		gbc.heightHint = 200;
		layout.setConstraints(m_tree.getTree(), gbc);

		// With no starting URL the page starts incomplete; refreshTree or selecting a folder makes
		// it complete.
		if (m_url == null || m_url.length() == 0)
		{
			setPageComplete(false);
		}

		return c;
	}

	private boolean isDir(ISVNDirEntry entry)
	{
		if (entry.getNodeKind() == SVNNodeKind.DIR)
		{
			return true;
		}
		return false;
	}

	/**
	 * Lists the entries directly under url at HEAD; false is the recursion flag. The listing runs
	 * through the wizard container, which blocks this call until the runnable ends. Because the
	 * anonymous runnable cannot return a value, its results come back through fields. On any
	 * failure the result is an empty array, and an error message is shown only for the recognised
	 * codes.
	 */
	private ISVNDirEntry[] getList(final SVNUrl url)
	{
		m_entryTmp = new ISVNDirEntry[0];
		m_errorMessage = null;
		try
		{
			IRunnableWithProgress runnable = new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					// UNKNOWN gives an indeterminate progress bar, since the number of entries is
					// not known before the call.
					monitor.beginTask(SVNMessages.searching, IProgressMonitor.UNKNOWN);
					try
					{
						m_entryTmp = VCManagerSVN.getClientAdapter().getList(url, SVNRevision.HEAD, false);
					}
					catch (SVNClientException e)
					{
						//URL does not exist in the repository
						if (((ClientException) e.getCause()).getAprError() == 175007 ||
							((ClientException) e.getCause()).getAprError() == 160013)
						{
							// Joins the path segments with slashes; for example, the segments repo
							// and trunk give repo/trunk, which the message shows together with the
							// host.
							StringBuffer sb = new StringBuffer();
							for (String path : url.getPathSegments())
							{
								if (sb.length() > 0)
								{
									sb.append("/");
								}
								sb.append(path);
							}
							m_errorMessage = NLS.bind(SVNMessages.url_not_exist_error, sb, url.getHost());
						}
						//server cannot be contacted
						else if (((ClientException) e.getCause()).getAprError() == 175002)
						{
							m_errorMessage = NLS.bind(SVNMessages.server_no_contact, url.getHost());
						}
						else
						{
							SVNUtils.logError(e);
						}
					}
					catch (Exception e)
					{
						SVNUtils.logError(e);
					}
					monitor.done();
				}
			};
			// fork true runs the runnable off the UI thread and cancelable true enables Cancel;
			// the call returns only after the runnable has finished.
			getContainer().run(true, true, runnable);
			// The message is stored by the forked runnable and applied here, after run() has
			// returned to the UI thread. A listing without one clears an earlier error.
			if (m_errorMessage != null)
			{
				setErrorMessage(m_errorMessage);
				m_entryTmp = new ISVNDirEntry[0];
			}
			else
			{
				setErrorMessage(null);
			}
		}
		catch (Exception e)
		{
			// Exceptions thrown by run itself, such as an interruption, are logged, and the method
			// returns whatever m_entryTmp holds.
			SVNUtils.logError(e);
		}
		return m_entryTmp;
	}

	/**
	 * Sorts nodes by their lower-cased toString text. For example, Trunk sorts after branches
	 * because trunk is greater than branches, and Trunk and trunk compare equal.
	 */
	private static class DirStructComparator<T> implements Comparator<Object>
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
		}

	}

	/**
	 * Supplies tree levels lazily: every request for the children of a node makes a blocking
	 * remote listing through getList.
	 */
	private class RepositoryTreeContentProvider implements ITreeContentProvider
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose()
		{
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.
		 * jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements
		 * (java.lang.Object)
		 */
		public Object[] getElements(Object inputElement)
		{
			// The top level takes the same path as child levels, with the String input acting as
			// the root marker.
			return getChildren(inputElement);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang
		 * .Object)
		 */
		public Object[] getChildren(Object parentElement)
		{
			try
			{
				SVNUrl url = null;
				DirEntryStruct parent = null;
				if (parentElement instanceof String)
				{
					//root
					if (m_urlText.getText() == null || m_urlText.getText().length() == 0)
					{
						setMessage(SVNMessages.repo_enter_url);
						return new Object[0];
					}
					url = new SVNUrl(m_urlText.getText());
				}
				else
				{
					parent = (DirEntryStruct) parentElement;
					url = parent.getUrl();
				}
				ISVNDirEntry[] entries = getList(url);
				//look for folders and project files

				ArrayList<DirEntryStruct> structs = new ArrayList<DirEntryStruct>();
				// Only folders and a file named exactly .project become nodes; other files are
				// skipped. Each child URL is the parent URL plus a slash plus the entry path, so a
				// parent ending in /repo with entry trunk gives .../repo/trunk.
				for (ISVNDirEntry entry : entries)
				{
					if (isDir(entry))
					{
						structs.add(new DirEntryStruct(entry, new SVNUrl(url + "/" + entry.getPath()), parent));
					}
					else if (".project".equals(entry.getPath()))
					{
						//stop here, we found a project
						structs.clear();
						structs.add(new ProjectEntryStruct(entry, new SVNUrl(url + "/" + entry.getPath()), parent));
						break;
					}
				}

				
				// Sorting matters only with two or more nodes; an empty or single-node list is
				// returned as it is.
				if (structs.size() > 1)
				{
					DirEntryStruct[] o = new DirEntryStruct[structs.size()];
					structs.toArray(o);
					Arrays.sort(o, new DirStructComparator<Object>());
					return o;
				}
				return structs.toArray();
			}
			catch (MalformedURLException e)
			{
				// The level then shows no nodes, and the error text names the current URL field
				// text.
				setErrorMessage(NLS.bind(SVNMessages.malformed_url_error, m_urlText.getText()));
			}
			return new Object[0];
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang
		 * .Object)
		 */
		public Object getParent(Object element)
		{
			// Top-level nodes carry a null parent, because getChildren passes null when it expands
			// the root marker.
			DirEntryStruct entryStruct = (DirEntryStruct) element;
			return entryStruct.getParent();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang
		 * .Object)
		 */
		public boolean hasChildren(Object element)
		{
			//if we are a project, we don't have children
			if (element instanceof ProjectEntryStruct)
			{
				return false;
			}
			return true;
		}

	}

	/**
	 * Takes the image and text from each node itself. Listener registration is ignored, so no
	 * label-change events are ever sent.
	 */
	private class RepositoryTreeLabelProvider implements ILabelProvider
	{
		
		public void removeListener(ILabelProviderListener listener)
		{
		}
		
		public void addListener(ILabelProviderListener listener)
		{
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java
		 * .lang.Object, java.lang.String)
		 */
		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
		 */
		public void dispose()
		{
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
		 */
		public Image getImage(Object element)
		{
			// The cast holds because every element comes from getChildren, which builds only
			// DirEntryStruct nodes.
			return ((DirEntryStruct) element).getImage();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
		 */
		public String getText(Object element)
		{
			return ((DirEntryStruct) element).getLabel();
		}
	}

	/**
	 * Adds the combo text to its history and makes that text the result.
	 */
	protected void okPressed()
	{
		m_urlText.saveToHistory();
		m_url = m_urlText.getText();
	}

	/**
	 * Clears the result, so getURL and show return null.
	 */
	protected void cancelPressed()
	{
		m_url = null;
	}

	public String getURL()
	{
		return m_url;
	}

	/**
	 * Builds the page and its wizard and opens the dialog. A JFace dialog blocks on open by
	 * default, so getURL is read only after the dialog has closed.
	 */
	public static String show(Shell shell, String startingURL)
	{
		RepositoryBrowser page = new RepositoryBrowser(startingURL);
		page.m_wizard = new RepositoryBrowseWizard(page);
		page.m_wizard.setWindowTitle(SVNMessages.repo_title);
		// Gives the dialog a progress area, which the getContainer().run calls in getList and
		// getLabel report to.
		page.m_wizard.setNeedsProgressMonitor(true);
		ResizingWizardDialog dialog = new ResizingWizardDialog(shell, page.m_wizard)
		{	
			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				super.createButtonsForButtonBar(parent);
				// The Finish button is relabelled OK because the dialog has a single page.
				Button okButton = this.getButton(IDialogConstants.FINISH_ID);
				okButton.setText(IDialogConstants.OK_LABEL);
			}
		};
		dialog.open();
		return page.getURL();
	}
	
	/**
	 * Tree node for a .project entry. Its icon is fixed, and its label is read from the repository
	 * on first request and kept in m_label.
	 */
	private class ProjectEntryStruct extends DirEntryStruct
	{
		private String m_label;

		public ProjectEntryStruct(ISVNDirEntry entry, SVNUrl url, DirEntryStruct parent)
		{
			super(entry, url, parent);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see DirEntryStruct#getImage()
		 */
		@Override
		public Image getImage()
		{
			return CoreImages.getImage("icons/project.gif");
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see DirEntryStruct#getLabel()
		 */
		@Override
		public String getLabel()
		{
			// The first call runs a blocking progress runnable to read the project name. If that
			// fails, m_label stays null and the next call tries again.
			if (m_label == null)
			{
				try
				{
				    getContainer().run(true, true, new IRunnableWithProgress()
				        {
				            @Override
				            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				            {
				                monitor.beginTask(SVNMessages.searching, IProgressMonitor.UNKNOWN);
				                try
				                {
				                    m_label = SVNUtils.getProjectName(m_url, null);
				                }
				                catch (Exception e)
				                {
				                    SVNUtils.logError(e);
				                }
				                monitor.done();
				            }
				        });
				}
				catch (InvocationTargetException e)
				{
					SVNUtils.logError(e);
				}
				catch (InterruptedException e)
				{
					SVNUtils.logError(e);
				}
			}
			return m_label;
		}

	}

}
