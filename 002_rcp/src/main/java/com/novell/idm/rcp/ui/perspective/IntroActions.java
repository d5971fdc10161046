/*
 * Handles commands from the Eclipse welcome page. run reads the "id" parameter and either opens a
 * documentation file in the system browser or closes the intro after switching to the IDM
 * perspective; a missing or unknown id only logs a warning. openBrowser resolves href against the
 * plugin named by pluginID, falling back to the Designer activator, and checks that the file
 * exists before opening it.
 */
package com.novell.idm.rcp.ui.perspective;

import com.novell.core.Core;
import com.novell.core.providers.AbstractCorePlugin;
import com.novell.core.util.Log;
import com.novell.core.util.NLS;
import com.novell.idm.IdmMessages;
import com.novell.idm.rcp.DesignerActivator;
import com.novell.idm.rcp.internal.actions.ViewReadmeAction;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

public final class IntroActions extends Action implements IIntroAction
{
	@Override
	public void run(IIntroSite site, Properties params)
	{

		String id = params.getProperty("id");

		if (id == null)
		{
			Log.warning("Missing ID in IntroActions usage in Welcome Page's introContent.xml");
			return;
		}
		if (id.equals("openBrowser"))
		{
			openBrowser(params);
		}
		else if (id.equals("closeIntro"))
		{
			closeIntro();
		}
		else
		{
			Log.warning("Unknown id for Designer Perpective IntroActions: " + id);
		}
	}

	private void openBrowser(Properties params)
	{
		// pick the plugin containing the documentation
		String pluginID = params.getProperty("pluginID");
		if (pluginID == null)
		{
			Log.warning("Missing pluginID in IntroActions usage in Welcome Page's introContent.xml on an openBrowser command.");
			return;
		}
		String href = params.getProperty("href");
		if (href == null)
		{
			Log.warning("Missing href in IntroActions usage in Welcome Page's introContent.xml on an openBrowser command.");
			return;
		}

		// Cuts at the first ".doc" found anywhere, so "com.x.doc" becomes "com.x" and "a.docs.b"
		// becomes "a".
		int pos = pluginID.indexOf(".doc");
		if (pos != -1)
			pluginID = pluginID.substring(0, pos); // strip the ".doc" suffix to look up the owning plugin

		// default to main plugin for help content
		Object plug = Core.getPlugin(pluginID) == null ? DesignerActivator.getDefault() : Core.getPlugin(pluginID);
		if (plug != null)
		{
			String file = Core.getAbsoluteFilePath((Plugin) plug, href);
			// Plugins of this kind replace the generic absolute path with their own getFilePath
			// result.
			if (plug instanceof AbstractCorePlugin)
			{
				file = ((AbstractCorePlugin) plug).getFilePath(href);
			}
			// the readme is shown by its own action instead of the browser
			if (href.equals("readme.html"))
			{
				ViewReadmeAction action = new ViewReadmeAction();
				action.run(null);
				return;
			}
			// strip a leading "file:" prefix to get a plain file path
			if (file.startsWith("file:"))
				file = file.substring(5);

			File test = new File(file);
			if (!test.exists())
			{
				// The dialog shows both the requested href and the path it resolved to.
				Core.errorDlg(NLS.bind(IdmMessages.TheFileDoesntExist, href, file));
				return;
			}
			Core.openBrowser("file://" + test.toString());
		}

	}

	private void closeIntro()
	{
		IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
		IPerspectiveDescriptor perspective = reg
				.findPerspectiveWithId("com.novell.idm.perspective.IDMPerspective");
		// The page is reached through the intro's own site, so the perspective is switched before
		// the intro is closed.
		PlatformUI.getWorkbench().getIntroManager().getIntro().getIntroSite().getPage()
				.setPerspective(perspective);
		PlatformUI.getWorkbench().getIntroManager()
				.closeIntro(PlatformUI.getWorkbench().getIntroManager().getIntro());
	}
}
