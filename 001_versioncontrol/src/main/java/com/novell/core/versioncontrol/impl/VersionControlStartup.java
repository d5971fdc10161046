package com.novell.core.versioncontrol.impl;

import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Code that is started when the plugin is started.
 * 
 */
public class VersionControlStartup implements IStartup, IResourceChangeListener {
	/**
	 * Hook up the project listener and create the version control manager.
	 */
	public void earlyStartup () {
		// Listen for project change events.
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Only POST_BUILD events reach this listener. Each one carries the workspace delta checked
		// in resourceChanged.
		workspace.addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);	
		
		// Initialize the manager early.
		VCManagerSVN.getManager();
	}

	/**
	 * Handles the event when projects have been added or deleted.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		// Events whose source is not the workspace are ignored.
		if (!(event.getSource() instanceof IWorkspace))
			return;
		
		// Refreshes when projects were added or removed, or the delta involves a project under version control.
		IResourceDelta delta = event.getDelta();
		if (delta != null && delta.getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.REMOVED).length > 0
				|| VCManagerSVN.isAnyProjectUnderVersionControl(delta)) {
			// An IllegalStateException from refreshing or showing the view is ignored, so the
			// listener stays registered and quiet.
			try {
				// Refresh the project roots for this manager.
				VCManagerSVN.getManager().refreshProjectRoots();
				
				// Show the version control view.
				showView();
			}
			catch (IllegalStateException e) {}
		}
	}	

	/**
	 * Shows the version control view asynchronously on the UI thread,
	 * if there is an active workbench window.
	 */
	private void showView() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// getActiveWorkbenchWindow() is null off the UI thread, where resource listeners run.
		IWorkbenchWindow window = workbench.getWorkbenchWindowCount() > 0 ? workbench.getWorkbenchWindows()[0] : null;
		if (window != null) {
			// Resource listeners may run off the UI thread, so showing the view is posted to the
			// display thread.
			window.getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					doShowView();
				}
			});
		}
	}

	/**
	 * Shows the version control view for each open project that is under
	 * version control.
	 */
	private void doShowView() {
		for (IProject p : VCManagerSVN.getManager().getProjectList()) {
			if (p.isOpen() && VCManagerSVN.isUnderVersionControl(p)) {
				// Called once for each open project under version control.
				VCManagerSVN.showVersionControlView(IWorkbenchPage.VIEW_CREATE);
			}
		}
	}
}
