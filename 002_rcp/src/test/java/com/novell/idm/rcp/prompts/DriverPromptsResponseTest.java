/*
 * Tests the reader of prompt answer files in the install location. The reader takes a driver name
 * and a file name and returns one Properties per package and prompt group. startPlatform runs once
 * for the class before any test and points the runtime's install area at the temporary folder.
 * Each test writes its own file name there, so the tests do not overwrite each other's answers.
 */
package com.novell.idm.rcp.prompts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.prefs.Preferences;

/**
 * The reader looks in the platform's install location, so the platform runtime is started here on
 * a temporary install folder, its classes shared with the test.
 */
class DriverPromptsResponseTest
{
    /**
     * Static, so all tests share one folder; it must exist before startPlatform because it becomes
     * the install area.
     */
    @TempDir
    static Path s_install;

    private static Framework s_framework;

    @BeforeAll
    static void startPlatform() throws Exception
    {
        // Uses the first FrameworkFactory on the test class path. Boot delegation "*" with the
        // application class loader as parent makes the bundles load classes through the test's
        // loader, so they see the same Platform class the test sees.
        s_framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                "osgi.install.area", s_install.toUri().toString(),
                Constants.FRAMEWORK_STORAGE, s_install.resolve("osgi").toString(),
                Constants.FRAMEWORK_BOOTDELEGATION, "*",
                Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP));
        s_framework.start();
        // The loop installs the jar that holds each listed class; runtime ends up as the bundle of
        // Platform's jar, the only one started.
        Bundle runtime = null;
        for (Class<?> c : new Class<?>[] { IProgressMonitor.class, Job.class, IExtensionRegistry.class,
                IEclipsePreferences.class, Preferences.class, IContentTypeManager.class, IApplication.class, Platform.class })
        {
            runtime = s_framework.getBundleContext().installBundle(
                    c.getProtectionDomain().getCodeSource().getLocation().toString());
        }
        runtime.start();
    }

    @AfterAll
    static void stopPlatform() throws Exception
    {
        s_framework.stop();
        // Waits at most 10 seconds for the framework to stop.
        s_framework.waitForStop(10000);
    }

    @Test
    void readsPromptsOfEachPackage() throws Exception
    {
        // Lines end in CRLF, so the reader must handle Windows line ends. Each answer row gives a
        // name, type and optional display name, then the prompt group and the value after '='. The
        // host answer is only blanks, "options=x=y" keeps everything after the first '=', and the
        // second header as spelled here must still start PKG2.
        Files.writeString(s_install.resolve("D1.properties"), String.join("\r\n",
                "# Prompts for Driver = D1",
                "# Prompts for Package = PKG1",
                "GCV Name : a.port;integer;Port; GCV Prompt : connection=8080",
                "GCV Name : a.host;string;Host; GCV Prompt : connection=  ",
                "GCV Name : a.mode;string; GCV Prompt : options=x=y",
                "# a comment",
                "# Prompts for Pacakge = PKG2",
                "GCV Name : b;boolean;B; GCV Prompt : connection=true"), StandardCharsets.UTF_8);
        DriverPromptsResponse response = new DriverPromptsResponse("D1", "D1.properties");
        Properties connection = new Properties();
        connection.put("a.port", "8080");
        // Comparing whole Properties proves the blank host answer was left out rather than kept as
        // an empty value.
        assertEquals(connection, response.getPrompts("PKG1", "connection"));
        assertEquals("x=y", response.getPrompts("PKG1", "options").get("a.mode"));
        assertEquals("true", response.getPrompts("PKG2", "connection").get("b"));
        // A package with no header gives null, not an empty Properties.
        assertNull(response.getPrompts("PKG3", "connection"));
    }

    @Test
    void answersBeforeTheFirstPackageHeaderAreSkipped() throws Exception
    {
        // The a.port row comes before any package header, so it belongs to no package and must not
        // appear under PKG1.
        Files.writeString(s_install.resolve("D3.properties"), String.join("\r\n",
                "# Prompts for Driver = D3",
                "GCV Name : a.port;integer;Port; GCV Prompt : connection=8080",
                "# Prompts for Package = PKG1",
                "GCV Name : a.host;string;Host; GCV Prompt : connection=h"), StandardCharsets.UTF_8);
        Properties connection = new Properties();
        connection.put("a.host", "h");
        assertEquals(connection, new DriverPromptsResponse("D3", "D3.properties").getPrompts("PKG1", "connection"));
    }

    @Test
    void missingFileGivesNoPrompts()
    {
        // No D2.properties is written, so the reader finds no file and gives null for any package.
        assertNull(new DriverPromptsResponse("D2", "D2.properties").getPrompts("PKG1", "connection"));
    }
}
