// Replacement for the svnClientAdapter library's SVNNotificationHandler, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes command lines, output lines and per-path notifications on to the registered listeners.
 * Paths under the base directory are logged relative to it.
 */
public class SVNNotificationHandler
{
    private final List<ISVNNotifyListener> m_listeners = new CopyOnWriteArrayList<ISVNNotifyListener>();
    private File m_baseDir;
    /** The svnClientAdapter command number of the running command (e.g. 2 checkout, 11 list, 18 cat). */
    protected int m_command;

    public void add(ISVNNotifyListener listener) { m_listeners.add(listener); }

    public void setCommand(int command)
    {
        m_command = command;
        for (ISVNNotifyListener listener : m_listeners)
            listener.setCommand(command);
    }

    public void logCommandLine(String commandLine)
    {
        for (ISVNNotifyListener listener : m_listeners)
            listener.logCommandLine(commandLine);
    }

    public void logMessage(String message)
    {
        for (ISVNNotifyListener listener : m_listeners)
            listener.logMessage(message);
    }

    public void logError(String message)
    {
        for (ISVNNotifyListener listener : m_listeners)
            listener.logError(message);
    }

    public void logCompleted(String message)
    {
        for (ISVNNotifyListener listener : m_listeners)
            listener.logCompleted(message);
    }

    protected void notifyListenersOfChange(String path, SVNNodeKind kind)
    {
        for (ISVNNotifyListener listener : m_listeners)
            listener.onNotify(new File(path), kind);
    }

    /** Logs each line of the exception's message as an error. */
    public void logException(Exception e)
    {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        for (String line : message.split("\r?\n"))
            logError(line);
    }

    public void setBaseDir(File baseDir) { m_baseDir = baseDir == null ? null : baseDir.getAbsoluteFile(); }

    /** Paths are logged as they are. */
    public void setBaseDir() { setBaseDir(null); }

    protected String relativePath(String path)
    {
        if (m_baseDir != null && path.equals(m_baseDir.getPath()))
            return ".";
        String base = m_baseDir == null ? null : m_baseDir.getPath() + File.separator;
        return base != null && path.startsWith(base) ? path.substring(base.length()) : path;
    }
}
