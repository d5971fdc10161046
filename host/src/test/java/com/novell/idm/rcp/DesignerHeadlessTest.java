package com.novell.idm.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the headless application in the assembled host, as the README starts it, on a new workspace
 * and a package bundle built here.
 */
class DesignerHeadlessTest
{
    private static final Path START = Path.of("target/eclipse/start.sh").toAbsolutePath();

    @TempDir
    Path m_dir;

    private int m_exitCode;

    @Test
    void listContentsListsThePackagesOfTheDirectory() throws Exception
    {
        String out = run("-command", "listContents", "-LP", "-p", packages("8080"));
        assertTrue(out.contains("INFO: 0. UABASE , 4.0.0.5, User Application;"), out);
        assertTrue(out.contains("INFO: Exiting"), "the relaunch ran: " + out);
        assertEquals(0, m_exitCode);
    }

    @Test
    void listContentsPrintsTheProject() throws Exception
    {
        run("-command", "deployDriver", "-f", m_dir.resolve("export.xmi").toString(), "-p", packages("8080"), "-b", "UABASE");
        String out = run("-command", "listContents", "-LL");
        assertTrue(out.contains("INFO:   Driver Set Name: DriverSet\n"
                + "INFO:      Driver Name: UABASE\n"
                + "INFO:         Package Name: User App Base , ShortName: UABASE , Package Version: 4.0.0.5\n"), out);
    }

    @Test
    void validatePackageFindsAnInvalidPromptValue() throws Exception
    {
        run("-command", "deployDriver", "-f", m_dir.resolve("export.xmi").toString(), "-p", packages("80a"), "-b", "UABASE");
        String out = run("-command", "validatePackage");
        assertTrue(out.contains("Prompt Name: connection, Error: ua.port must be a whole number"), out);
        assertEquals(255, m_exitCode);
    }

    @Test
    void docGenOpensTheProjectAndCountsItsDocGenFiles() throws Exception
    {
        run("-command", "listContents", "-LL");
        Files.createFile(m_dir.resolve("ws/IDM4/style.docgen"));
        String out = run("-command", "docGen", "-n", m_dir.resolve("ws").toString(), "-p", "IDM4");
        assertTrue(out.contains("INFO: size --> 1"), out);
        assertEquals(0, m_exitCode);
    }

    @Test
    void createUAPackageBuildsAndPublishesTheNextBuild() throws Exception
    {
        run("-command", "createUAPackage", "-p", packages("8080"), "-c", "UABASE", "-a", "4.0.0",
                "-b", m_dir.resolve("build").toString(), "-o", m_dir.resolve("publish").toString());
        try (JarFile jar = new JarFile(m_dir.resolve("publish/test.ua_4.0.0.6.jar").toFile()))
        {
            assertEquals("4.0.0.6", jar.getManifest().getMainAttributes().getValue("Bundle-Version"));
            assertTrue(new String(jar.getInputStream(jar.getEntry("prompts/connection.xml")).readAllBytes(),
                    StandardCharsets.UTF_8).contains(">8080</gcv>"));
        }
    }

    /**
     * @return a package folder with the driver package UABASE 4.0.0.5, whose prompt has the port
     */
    private String packages(String port) throws IOException
    {
        Path folder = Files.createDirectories(m_dir.resolve("packages"));
        Manifest manifest = new Manifest(new ByteArrayInputStream(String.join("\n",
                "Manifest-Version: 1.0", "Bundle-ManifestVersion: 2", "Bundle-SymbolicName: test.ua",
                "Bundle-Version: 4.0.0.5", "Bundle-Name: User App Base", "Package-ShortName: UABASE",
                "Package-Type: 2", "Package-Drivers: User Application", "Package-Prompts: connection", "")
                .getBytes(StandardCharsets.UTF_8)));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve("test.ua_4.0.0.5.jar").toFile()), manifest))
        {
            jar.putNextEntry(new JarEntry("prompts/connection.xml"));
            jar.write(("<gcvs><gcv name=\"ua.port\" display-name=\"Port\" type=\"integer\">" + port + "</gcv></gcvs>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return folder.toString();
    }

    private String run(String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(List.of(START.toString(), "headless", "-clean", "-data", m_dir.resolve("ws").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(m_dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        m_exitCode = process.exitValue();
        return out;
    }
}
