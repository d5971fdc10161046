// Stand-in for the product's core utility plug-in: logging to the platform log.
package com.novell.core.util;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the platform log, under the given plug-in or under this one.
 */
public class Log
{
    public static void info(String message)
    {
        log(null, IStatus.INFO, message, null);
    }

    public static void info(Plugin plugin, String message)
    {
        log(plugin, IStatus.INFO, message, null);
    }

    public static void warning(String message)
    {
        log(null, IStatus.WARNING, message, null);
    }

    public static void warning(Plugin plugin, String message, Throwable t)
    {
        log(plugin, IStatus.WARNING, message, t);
    }

    public static void error(String message)
    {
        log(null, IStatus.ERROR, message, null);
    }

    public static void error(String message, Throwable t)
    {
        log(null, IStatus.ERROR, message, t);
    }

    public static void error(Plugin plugin, String message, Throwable t)
    {
        log(plugin, IStatus.ERROR, message, t);
    }

    private static void log(Plugin plugin, int severity, String message, Throwable t)
    {
        ILog log = plugin != null ? plugin.getLog() : ILog.of(Log.class);
        String id = plugin != null ? plugin.getBundle().getSymbolicName() : "stubs";
        log.log(new Status(severity, id, String.valueOf(message), t));
    }
}
