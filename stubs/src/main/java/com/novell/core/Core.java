// Stand-in for the product's core utility plug-in: its static helpers (message dialogs, files of
// plug-ins, locale, platform, browser).
package com.novell.core;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.novell.core.providers.AbstractCorePlugin;
import com.novell.core.util.Log;

public class Core
{
    private static final Map<String, AbstractCorePlugin> s_plugins = new HashMap<String, AbstractCorePlugin>();

    public static void register(AbstractCorePlugin plugin)
    {
        s_plugins.put(plugin.getBundle().getSymbolicName(), plugin);
    }

    public static void unregister(AbstractCorePlugin plugin)
    {
        s_plugins.remove(plugin.getBundle().getSymbolicName());
    }

    /**
     * @return the started plug-in of the product with that id, or null
     */
    public static Plugin getPlugin(String pluginId)
    {
        return s_plugins.get(pluginId);
    }

    /**
     * @return the absolute path of a file in the plug-in, or null if the plug-in has no such file
     */
    public static String getAbsoluteFilePath(Plugin plugin, String relativePath)
    {
        URL url = FileLocator.find(plugin.getBundle(), new Path(relativePath), null);
        if (url == null)
            return null;
        try
        {
            return FileLocator.toFileURL(url).getPath();
        }
        catch (IOException e)
        {
            Log.error("Cannot extract " + relativePath, e);
            return null;
        }
    }

    public static Shell getActiveShell()
    {
        Display display = Display.getDefault();
        Shell[] shell = new Shell[1];
        display.syncExec(() -> {
            IWorkbenchWindow window = PlatformUI.isWorkbenchRunning()
                    ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
            shell[0] = window != null ? window.getShell() : display.getActiveShell();
        });
        return shell[0];
    }

    public static void errorDlg(String message)
    {
        errorDlg(message, null);
    }

    public static void errorDlg(String message, Throwable t)
    {
        Log.error(message, t);
        open(MessageDialog.ERROR, "Error", t != null && t.getMessage() != null ? message + "\n\n" + t.getMessage() : message);
    }

    public static void warningDlg(String message)
    {
        open(MessageDialog.WARNING, "Warning", message);
    }

    public static void infoDlg(String message)
    {
        open(MessageDialog.INFORMATION, "Information", message);
    }

    public static boolean questionDlg(String message)
    {
        return open(MessageDialog.QUESTION, "Question", message);
    }

    private static boolean open(int kind, String title, String message)
    {
        boolean[] result = new boolean[1];
        Display.getDefault().syncExec(() -> result[0] = MessageDialog.open(kind, getActiveShell(), title, message, SWT.NONE));
        return result[0];
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry()
    {
        return Locale.getDefault().getCountry();
    }

    public static boolean isWindows()
    {
        return Platform.OS_WIN32.equals(Platform.getOS());
    }

    public static boolean isLinux()
    {
        return Platform.OS_LINUX.equals(Platform.getOS());
    }

    public static boolean isMac()
    {
        return Platform.OS_MACOSX.equals(Platform.getOS());
    }

    /**
     * Opens a URL or a file in the system's browser.
     */
    public static void openBrowser(String urlOrPath)
    {
        Log.info("Opening " + urlOrPath);
        if (!Program.launch(urlOrPath))
            Log.warning("No program opens " + urlOrPath);
    }
}
