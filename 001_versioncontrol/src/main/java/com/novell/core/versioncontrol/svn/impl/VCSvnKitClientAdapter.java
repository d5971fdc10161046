/*
 * Builds an SVNKit-backed client adapter whose javahl client reports notifications through
 * VCNotificationHandler and prompts with the default username and password prompt.
 */
package com.novell.core.versioncontrol.svn.impl;

import org.tigris.subversion.svnclientadapter.javahl.AbstractJhlClientAdapter;
import org.tigris.subversion.svnclientadapter.svnkit.SvnKitClientAdapter;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;

class VCSvnKitClientAdapter extends SvnKitClientAdapter
{
	public VCSvnKitClientAdapter()
	{
		super();
		// Assigned before the handler and prompt are registered, so both attach to this instance.
		this.svnClient = SVNClientImpl.newInstance();
		notificationHandler =  new VCNotificationHandler();
		this.svnClient.notification2(notificationHandler);
		this.svnClient.setPrompt(new AbstractJhlClientAdapter.DefaultPromptUserPassword());	
	}
}
