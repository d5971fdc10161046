// Replacement for the svnClientAdapter library's SvnKitClientAdapter, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter.svnkit;

import org.tigris.subversion.svnclientadapter.javahl.AbstractJhlClientAdapter;
import org.tigris.subversion.svnclientadapter.javahl.JhlNotificationHandler;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;

/**
 * The client adapter on SVNKit's JavaHL client.
 */
public class SvnKitClientAdapter extends AbstractJhlClientAdapter
{
    public SvnKitClientAdapter()
    {
        svnClient = SVNClientImpl.newInstance();
        notificationHandler = new JhlNotificationHandler();
        svnClient.notification2(notificationHandler);
        svnClient.setPrompt(new DefaultPromptUserPassword());
    }
}
