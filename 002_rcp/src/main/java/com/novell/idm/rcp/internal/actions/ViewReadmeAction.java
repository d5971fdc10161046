package com.novell.idm.rcp.internal.actions;

import com.novell.core.Core;
import com.novell.idm.rcp.DesignerActivator;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action which opens the release notes in a browser.
 * 
 */
public final class ViewReadmeAction implements IWorkbenchWindowActionDelegate
{
	
	public void dispose()
	{
		// nothing needed here
	}
	
	public void init(IWorkbenchWindow window)
	{
		// nothing needed here
	}
	
	public void run(IAction action)
	{		
		// resolve the language and country of the Eclipse environment
		String language = Core.getLanguage();
		String country = Core.getCountry();
		
		// For "en" no "readme/" prefix is added. Example: "de" with "AT" gives
		// readme/de_AT/designer_releasenotes.html, while "en" with "US" gives
		// en_US/designer_releasenotes.html.
		String readmePath = "";
		String languageOnlyReadmePath = "";
		// set the path according to "en" or non-"en" readme file
		if (!"en".equals(language))  // non English default
			readmePath = "readme/";
		
		// looking for file with language AND country first
		readmePath += language;
		// Captured before the country suffix is appended, so the second lookup can fall back to
		// the language-only folder.
		languageOnlyReadmePath = readmePath;
		
		if (country != null && country.length() > 0)
			readmePath += "_" + country;
		
		// readmePath = relative path readme/<language>_<country>/designer_releasenotes.html
		readmePath += "/designer_releasenotes.html";
		languageOnlyReadmePath += "/designer_releasenotes.html";
		
		String path = null;
		try
		{
			// Lookup order: language_country, then language only, then the root-level
			// designer_releasenotes.html.
			path = Core.getAbsoluteFilePath(DesignerActivator.getDefault(),
									readmePath);
			
			if (path == null)
			{
				// now looking for file with language only
				path = Core.getAbsoluteFilePath(DesignerActivator.getDefault(),
													   languageOnlyReadmePath);
				if (path == null)
				{
					// if still not found, try english html
					path = Core.getAbsoluteFilePath(DesignerActivator.getDefault(),
														   "designer_releasenotes.html");
				}
			}
		}
		catch (Exception e)
		{
			// try english html
		    path = Core.getAbsoluteFilePath(DesignerActivator.getDefault(),
							   "designer_releasenotes.html");
		}
		
		// No candidate could be resolved, so there is nothing to open.
		if (path == null)
			return;
		
		// The browser is opened only for a path that exists on disk. Otherwise the action does
		// nothing.
		if (new File(path).exists())
		{
			// open the ReadMe file in the file system.
		    Core.openBrowser(path);
		}
		else
		{
		    if (path.startsWith("file:"))
		    {
		        // The path may come back as a "file:" URL, so strip the scheme and, on Windows,
		        // the leading slash, then check the existence of the remaining string.
		        path = path.substring(5);
		        if (Core.isWindows() && path.startsWith("/"))
		            path = path.substring(1);
		        
		        if (new File(path).exists())
		            Core.openBrowser(path);
		    }
		}		
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
		// nothing needed here
	}

}
