package com.novell.idm.rcp.internal.actions;

import com.novell.core.Core;
import com.novell.idm.IdmMessages;
import com.novell.idm.rcp.DesignerActivator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public final class WhatsNewAction implements IWorkbenchWindowActionDelegate
{
	
	public void dispose()
	{
		// nothing needed here
	}
	
	public void init(IWorkbenchWindow window)
	{
		// nothing needed here
	}
	
	/**
	 * A value starting with "http" (this also matches "https") is opened as is. Any other value is
	 * treated as a path relative to the Designer plug-in and resolved first. A null value does
	 * nothing.
	 */
	public void run(IAction action)
	{
		//If the HTML path is set, we will launch the browser for that path.
		String path = IdmMessages.WhatsNew_HtmlPath;
		if(path != null)
		{
			if(path.startsWith("http")) {
				//means we have got a URL
				Core.openBrowser(path);
			}
			else {
				path = Core.getAbsoluteFilePath(DesignerActivator.getDefault(), path);
				Core.openBrowser(path);
			}
		}
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
		// nothing needed here
	}
}
