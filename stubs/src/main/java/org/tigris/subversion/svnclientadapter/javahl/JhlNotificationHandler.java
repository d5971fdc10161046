// Replacement for the svnClientAdapter library's JhlNotificationHandler, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter.javahl;

import org.tigris.subversion.javahl.Notify2;
import org.tigris.subversion.javahl.NotifyAction;
import org.tigris.subversion.javahl.NotifyInformation;
import org.tigris.subversion.javahl.NotifyStatus;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNNotificationHandler;

/**
 * Turns SVNKit's JavaHL notifications into svn-style output lines for the listeners.
 */
public class JhlNotificationHandler extends SVNNotificationHandler implements Notify2
{
    private static final int CHECKOUT = 2;
    private boolean m_sentData;

    public void logCommandLine(String commandLine)
    {
        m_sentData = false;
        super.logCommandLine(commandLine);
    }

    public void onNotify(NotifyInformation info)
    {
        String path = info.getPath() == null ? "" : relativePath(info.getPath());
        if (info.getPath() != null)
            notifyListenersOfChange(info.getPath(), SVNNodeKind.fromInt(info.getKind()));
        // Only the actions listed here produce output; any other action, such as a lock, unlock or
        // status notification, is passed over silently in this stub, whereas the library's handler
        // also writes lines for those.
        switch (info.getAction())
        {
            case NotifyAction.add:
            case NotifyAction.copy:
                logMessage("A         " + path);
                break;
            case NotifyAction.delete:
                logMessage("D         " + path);
                break;
            case NotifyAction.restore:
                logMessage("Restored '" + path + "'");
                break;
            case NotifyAction.revert:
                logMessage("Reverted '" + path + "'");
                break;
            case NotifyAction.failed_revert:
                logError("Failed to revert '" + path + "' -- try updating instead.");
                break;
            case NotifyAction.resolved:
                logMessage("Resolved conflicted state of '" + path + "'");
                break;
            case NotifyAction.skip:
                logMessage("Skipped '" + path + "'");
                break;
            case NotifyAction.update_add:
                logMessage("A  " + path);
                break;
            case NotifyAction.update_delete:
                logMessage("D  " + path);
                break;
            case NotifyAction.update_update:
                char content = stateChar(info.getContentState()), prop = stateChar(info.getPropState());
                if (content == 'C' || prop == 'C')
                    logError("" + content + prop + " " + path);
                else if (content != ' ' || prop != ' ')
                    logMessage("" + content + prop + " " + path);
                break;
            case NotifyAction.update_external:
                logMessage("Fetching external item into '" + path + "'");
                break;
            case NotifyAction.update_completed:
                if (info.getRevision() >= 0)
                    logCompleted((m_command == CHECKOUT ? "Checked out revision " : "Updated to revision ") + info.getRevision() + ".");
                break;
            case NotifyAction.commit_modified:
                logMessage("Sending        " + path);
                break;
            case NotifyAction.commit_added:
                logMessage("Adding         " + path);
                break;
            case NotifyAction.commit_deleted:
                logMessage("Deleting       " + path);
                break;
            case NotifyAction.commit_replaced:
                logMessage("Replacing      " + path);
                break;
            case NotifyAction.commit_postfix_txdelta:
                if (!m_sentData)
                    logMessage("Transmitting file data ...");
                m_sentData = true;
                break;
        }
        if (info.getErrMsg() != null)
            logError(info.getErrMsg());
    }

    private static char stateChar(int state)
    {
        switch (state)
        {
            case NotifyStatus.changed:
                return 'U';
            case NotifyStatus.merged:
                return 'G';
            case NotifyStatus.conflicted:
                return 'C';
            default:
                return ' ';
        }
    }
}
