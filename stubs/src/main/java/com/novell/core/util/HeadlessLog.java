// Stand-in for the product's core utility plug-in: the headless application's log.
package com.novell.core.util;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints each line to the console and, once a {@link HeadlessLogger} is set up, to its log file.
 */
public class HeadlessLog
{
    static PrintWriter s_file;

    static boolean s_trace;

    public static void info(String message)
    {
        write("INFO", message);
    }

    public static void warning(String message)
    {
        write("WARNING", message);
    }

    public static void error(String message)
    {
        write("ERROR", message);
    }

    public static void debug(String message)
    {
        if (s_trace)
            write("DEBUG", message);
    }

    private static synchronized void write(String level, String message)
    {
        String line = level + ": " + message;
        System.out.println(line);
        if (s_file != null)
        {
            s_file.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date()) + line);
            s_file.flush();
        }
    }
}
