package com.novell.core.versioncontrol.svn.impl;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNClientAdapterFactory;

/**
 * Creates the VCSvnKitClientAdapter instances and registers itself as the preferred client
 * adapter factory.
 */
class VCSvnKitClientAdapterFactory extends SVNClientAdapterFactory
{
	public static final String CLIENT_TYPE = "vcsvnkit"; //$NON-NLS-1$

	protected ISVNClientAdapter createSVNClientImpl()
	{
		return new VCSvnKitClientAdapter();
	}

	protected String getClientType()
	{
		return CLIENT_TYPE;
	}

	/**
	 * May be called any number of times: a second registration replaces the first.
	 */
	public static void setup()
	{
		registerAdapterFactory(new VCSvnKitClientAdapterFactory());
	}
}
