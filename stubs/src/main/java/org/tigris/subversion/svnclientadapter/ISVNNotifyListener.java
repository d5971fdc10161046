// Replacement for the svnClientAdapter library's ISVNNotifyListener, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.io.File;

/**
 * Receives the command lines, output lines and per-path notifications of the client adapter.
 */
public interface ISVNNotifyListener
{
    void setCommand(int command);

    void logCommandLine(String commandLine);

    void logMessage(String message);

    void logError(String message);

    void logRevision(long revision, String path);

    void logCompleted(String message);

    void onNotify(File path, SVNNodeKind kind);
}
