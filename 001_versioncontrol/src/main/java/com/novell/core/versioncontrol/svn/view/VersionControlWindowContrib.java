/*
 * Shows a small status icon in a workbench window toolbar that reflects the version control state
 * reported by the SVN manager. createControl registers this contribution with the manager, builds
 * a hidden label and attaches a double-click handler and a popup menu to it. The manager then
 * calls updateStatus, which stores the status in m_status and swaps the icon. The popup reads
 * m_status each time it opens, so updateStatus must have run for compare entries to appear.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CoreImages;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.IVersionControlWindowContrib;
import com.novell.core.versioncontrol.svn.compare.SVNCompareNavigator;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * The contribution class that is added to Eclipse that displays the status of projects.
 */
public class VersionControlWindowContrib extends WorkbenchWindowControlContribution implements IVersionControlWindowContrib
{
	/** the label that displayed the status icon */
	private Label m_label;
	/** the current status */
	private int m_status;

	/** key of data stored in menu item that indicates what project it represents */
	private final static String PROJECT_DATA = "novell.versioncontrol.projectdata";
	
	@Override
	protected Control createControl(final Composite parent) 
	{
		// save a reference to this version control manager contribution
		VCManagerSVN.getManager().setVersionControlWindowContribution(this);
		
		// The label starts hidden with the up-to-date image and stays hidden until updateStatus
		// reports a status other than NO_VERSION_CONTROL.
		m_label = new Label(parent, SWT.NONE);
		m_label.setImage(CoreImages.getImage("icons/version_control/status_up_to_date_16.png"));
		m_label.setVisible(false);
		
		m_label.addMouseListener(
				new MouseListener()
				{
					public void mouseDoubleClick(MouseEvent e)
					{
						// Double-clicking the icon opens and activates the version control view.
						VCManagerSVN.showVersionControlView(IWorkbenchPage.VIEW_ACTIVATE);						
					}

					public void mouseDown(MouseEvent e) {}

					public void mouseUp(MouseEvent e) {}			
				}
				);
			m_label.setMenu(createPopup());

		return m_label;
	}
	
	@Override
	public void updateStatus(final int status, final String message)
	{
		m_label.setToolTipText(message);
		// a status of -1 hides the icon
		m_label.setVisible(status != NO_VERSION_CONTROL);
		m_status = status;
	
		// A status that matches none of these cases keeps the previous image but is still recorded
		// in m_status.
		switch (status)
		{
			case UP_TO_DATE:
				m_label.setImage(CoreImages.getImage("icons/version_control/status_up_to_date_16.png"));
				break;
			case OUT_OF_DATE:
				m_label.setImage(CoreImages.getImage("icons/version_control/status_updates_16.png"));
				break;
			case CONFLICTS:
				m_label.setImage(CoreImages.getImage("icons/version_control/status_conflicts_16.png"));
				break;
			case SRV_ERR:
				m_label.setImage(CoreImages.getImage("icons/version_control/status_no_server_16.png"));
				break;
		}
		
	}

	/**
	 * Generate the menu for this resource
	 * @return the menu for this resource
	 */
	private Menu createPopup()
	{
		// The menu belongs to the label's shell and is attached to the label, so it opens on the
		// platform's context-menu gesture over the icon.
		Menu menu = new Menu(m_label.getShell(), SWT.POP_UP);
		
		// create the listener for the menu items
		SelectionListener menuListener = new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				try
				{
					MenuItem item = (MenuItem)e.widget;
					// The project was stored under PROJECT_DATA when menuShown built this item.
					// Exceptions are printed rather than thrown so the SWT event loop keeps
					// running.
					IProject project = (IProject)item.getData(PROJECT_DATA);
					IVersionControlItem projectItem = VCManagerSVN.getManager().getProjectItem(project);
					IWorkbench workbench = PlatformUI.getWorkbench();
			
					IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
					
					SVNCompareNavigator.showCompareEditor(projectItem, window.getActivePage());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};
		
		menu.addMenuListener(
			new MenuListener() 
			{
				public void menuHidden(MenuEvent e)
				{
				}
		
				// The items are rebuilt on every show so the list follows the current status;
				// without disposing the old items, entries would pile up on each opening.
				public void menuShown(MenuEvent e)
				{
					// clear all the items
					for (MenuItem menuItem : menu.getItems())
					{
						menuItem.dispose();
					}
					
					// only offer compare items when there are updates or conflicts
					if (m_status == OUT_OF_DATE || m_status == CONFLICTS)
					{
						// Each returned project gets one entry; if there are none, the menu opens
						// empty.
						IProject[] conflictAndOutOfDateProjects = VCManagerSVN.getManager().getConflictAndOutOfDateProjects();
						for (IProject project : conflictAndOutOfDateProjects)
						{
							MenuItem item = new MenuItem(menu, SWT.PUSH);							
							// A single listener serves every item because each item carries its
							// own project under PROJECT_DATA.
							item.addSelectionListener(menuListener);
							item.setText(NLS.bind(ViewMessages.project_diff, project.getName()));
							item.setImage(CoreImages.getImage("icons/version_control/Compare_Revisions_16.png"));
							item.setData(PROJECT_DATA, project);
						}
					}

				}
				}
			);
			return menu;
	}


	

}
