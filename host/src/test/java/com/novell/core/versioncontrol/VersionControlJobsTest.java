/*
 * Launches the assembled GUI program once for the whole class and keeps its merged output and exit
 * code in static fields. Each test only searches s_out or checks s_exitCode, so every assertion
 * depends on runJobs having finished. A failed or killed launch therefore fails every test.
 */
package com.novell.core.versioncontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Starts the GUI program in the assembled host (under the X display of the environment) with the
 * version-control test fragment, whose startup runs each job against its own file:// repository and
 * prints the outcome.
 */
class VersionControlJobsTest
{
    private static String s_out;

    private static int s_exitCode;

    @BeforeAll
    static void runJobs(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception
    {
        // Relative to the working directory, so the host must be assembled and the version-control
        // test jar built before this runs.
        Path eclipse = Path.of("target/eclipse").toAbsolutePath();
        Path fragment = Path.of("../001_versioncontrol/target/com.novell.core.versioncontrol-1.0.0-tests.jar").toAbsolutePath();
        Path conf = Files.createDirectories(dir.resolve("configuration"));
        // (?m) lets ^ and $ match the osgi.bundles line itself; $1 keeps that line and appends the
        // fragment as a reference:file: entry, loaded from its jar where it lies.
        String ini = Files.readString(eclipse.resolve("configuration-gui/config.ini"))
                .replaceFirst("(?m)^(osgi.bundles=.*)$", "$1,reference:file:" + fragment);
        Files.writeString(conf.resolve("config.ini"), ini);
        Path log = dir.resolve("out.txt");
        try (var launcher = Files.newDirectoryStream(eclipse.resolve("plugins"), "org.eclipse.equinox.launcher-*.jar"))
        {
            // -Dvc.dir hands the program the temporary folder. -consoleLog sends the log to the
            // console, which is merged with standard error into out.txt.
            Process p = new ProcessBuilder(List.of("java", "-Dvc.jobs=", "-Dvc.dir=" + dir,
                    "-jar", launcher.iterator().next().toString(), "-configuration", conf.toString(),
                    "-data", dir.resolve("ws").toString(), "-consoleLog"))
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // After a forced kill, the second waitFor returns the killed process's exit code,
            // which fails closingTheWindowAsksAndExits.
            if (!p.waitFor(30, TimeUnit.MINUTES))
                p.destroyForcibly();
            s_exitCode = p.waitFor();
        }
        s_out = Files.readString(log);
    }

    /** R8: closing the last window asks, and the program ends. */
    @Test
    void closingTheWindowAsksAndExits()
    {
        assertTrue(s_out.contains("EXIT PROMPT Confirm Exit"), s_out);
        assertEquals(0, s_exitCode);
    }

    @ParameterizedTest
    @ValueSource(strings = { "R8", "R9", "V1", "V1E", "V2", "V3", "V3E", "V4", "V4-outofdate", "V5", "V6", "V7", "V8", "V9",
            "V10", "V11", "V12", "V13", "V14", "V15", "V16", "V17", "V18", "V19", "V20", "V21" })
    void job(String name) throws IOException
    {
        // Each job passes only if the program printed its "JOB <name> OK" line.
        assertTrue(s_out.contains("JOB " + name + " OK"), s_out);
    }
}
