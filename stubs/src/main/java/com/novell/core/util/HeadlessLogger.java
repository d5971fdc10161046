// Stand-in for the product's core utility plug-in: sets up the headless log file.
package com.novell.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Makes {@link HeadlessLog} also append to headless.log in the given folder; trace turns on debug lines.
 */
public class HeadlessLogger
{
    public static final String LOG_FILE = "headless.log";

    public HeadlessLogger(File logDir, boolean trace)
    {
        HeadlessLog.s_trace = trace;
        if (logDir == null)
            return;
        try
        {
            logDir.mkdirs();
            HeadlessLog.s_file = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(logDir, LOG_FILE), true), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            Log.error("Cannot open the log file in " + logDir, e);
        }
    }
}
