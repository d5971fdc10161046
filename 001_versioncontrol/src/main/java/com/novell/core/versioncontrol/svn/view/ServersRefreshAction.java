/*
 * Action with a server icon and tooltip; when run, it asks the owning view to reconnect to its
 * servers through doServerReconnect.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CoreImages;

import org.eclipse.jface.action.Action;

class ServersRefreshAction extends Action {
    
    private VersionControlView m_view;
    
    public ServersRefreshAction(VersionControlView view) {
        m_view = view;
        setImageDescriptor(CoreImages.getImageDescriptor("icons/server.gif"));
        setToolTipText(ViewMessages.server_refresh_tooltip);
    }
    
    public void run() {
        m_view.doServerReconnect();
    }
}
