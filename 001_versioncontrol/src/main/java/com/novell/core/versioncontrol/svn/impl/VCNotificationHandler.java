/*
 * Extends the javahl notification handler so that, after the base handling, add, update, delete,
 * restore and revert notifications are forwarded by path to the VCManagerSVN manager. Every other
 * action gets only the base handling.
 */
package com.novell.core.versioncontrol.svn.impl;

import org.tigris.subversion.javahl.NotifyAction;
import org.tigris.subversion.javahl.NotifyInformation;
import org.tigris.subversion.javahl.NotifyStatus;
import org.tigris.subversion.svnclientadapter.javahl.JhlNotificationHandler;

class VCNotificationHandler extends JhlNotificationHandler
{
	public VCNotificationHandler() 
	{
		super();
	}

	@Override
	public void onNotify(NotifyInformation info) 
	{
		super.onNotify(info);
		// Each handled case ends the method, because nothing follows the switch.
		switch (info.getAction()) 
		{
			case NotifyAction.update_add: 
			{
				VCManagerSVN.getManager().notifyAdd(info.getPath());
				return;
			}
			case NotifyAction.update_update: 
			{
				// Conflicted content is reported both as an update and as a conflict, while merged
				// content is reported only as a merge.
				if (info.getContentState() == NotifyStatus.conflicted)
				{
					VCManagerSVN.getManager().notifyUpdate(info.getPath());
					VCManagerSVN.getManager().addConflict(info.getPath());
				}
				else if (info.getContentState() == NotifyStatus.merged)
				{
					VCManagerSVN.getManager().notifyMerge(info.getPath());
				}
				else
				{
					VCManagerSVN.getManager().notifyUpdate(info.getPath());
				}
				return;
			}
			case NotifyAction.update_delete: 
			{
				VCManagerSVN.getManager().notifyDelete(info.getPath());
				break;
			}
			case NotifyAction.restore:
			{
				VCManagerSVN.getManager().notifyRestore(info.getPath());
				return;
			}
			case NotifyAction.revert: 
			{
				VCManagerSVN.getManager().notifyRevert(info.getPath());
				return;
			}
		}
	}

	@Override
	public void logException(Exception e) 
	{
		// Defers entirely to the base handler.
		super.logException(e);
	}
}
